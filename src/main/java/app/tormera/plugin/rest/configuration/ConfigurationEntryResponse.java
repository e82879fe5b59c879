/*
 * One configuration entry as returned to the interface: key, title, current and default value,
 * value type, restart flag, constraints and an optional help tag.
 */
package app.tormera.plugin.rest.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Carries one configuration entry out to JSON as an immutable AutoValue that is built only through
 * create, which passes its eight arguments in declared order to the generated class. Each getter's
 * JsonProperty sets its snake_case key. Value, default value, constraints and help tag may be
 * null, while AutoValue rejects null for the other non-primitive properties.
 */
@AutoValue
public abstract class ConfigurationEntryResponse {

    @JsonProperty("key")
    public abstract String key();

    @JsonProperty("title")
    public abstract String title();

    /**
     * Declared as Object, so the JSON type of value follows whatever was passed in, and value_type
     * tells the reader how to read it.
     */
    @JsonProperty("value")
    @Nullable
    public abstract Object value();

    @JsonProperty("value_type")
    public abstract ConfigurationEntryValueType valueType();

    @JsonProperty("default_value")
    @Nullable
    public abstract Object defaultValue();

    @JsonProperty("requires_restart")
    public abstract boolean requiresRestart();

    @JsonProperty("constraints")
    @Nullable
    public abstract List<ConfigurationEntryConstraint> constraints();

    @JsonProperty("help_tag")
    @Nullable
    public abstract String helpTag();

    /**
     * Arguments are positional, and value and defaultValue are both Object, so swapping them still
     * compiles.
     */
    public static ConfigurationEntryResponse create(String key, String title, @Nullable Object value,
                                                    ConfigurationEntryValueType valueType, @Nullable Object defaultValue,
                                                    boolean requiresRestart,
                                                    @Nullable List<ConfigurationEntryConstraint> constraints,
                                                    @Nullable String helpTag) {
        return new AutoValue_ConfigurationEntryResponse(key, title, value, valueType, defaultValue, requiresRestart,
                constraints, helpTag);
    }

}
