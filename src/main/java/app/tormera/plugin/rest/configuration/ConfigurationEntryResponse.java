/*
 * One configuration entry as returned to the interface: key, title, current and default value,
 * value type, restart flag, constraints and an optional help tag.
 */
package app.tormera.plugin.rest.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record ConfigurationEntryResponse(@JsonProperty("key") String key,
                                         @JsonProperty("title") String title,
                                         @JsonProperty("value") Object value,
                                         @JsonProperty("value_type") ConfigurationEntryValueType valueType,
                                         @JsonProperty("default_value") Object defaultValue,
                                         @JsonProperty("requires_restart") boolean requiresRestart,
                                         @JsonProperty("constraints") List<ConfigurationEntryConstraint> constraints,
                                         @JsonProperty("help_tag") String helpTag) {

    public static ConfigurationEntryResponse create(String key, String title, Object value,
                                                    ConfigurationEntryValueType valueType, Object defaultValue,
                                                    boolean requiresRestart,
                                                    List<ConfigurationEntryConstraint> constraints,
                                                    String helpTag) {
        return new ConfigurationEntryResponse(key, title, value, valueType, defaultValue, requiresRestart,
                constraints, helpTag);
    }

}
