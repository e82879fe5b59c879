/*
 * A constraint on the value of a configuration entry: either a plain boolean or an integer range
 * (inclusive). Serialized as its type plus the range bounds in data.
 */
package app.tormera.plugin.rest.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
public abstract class ConfigurationEntryConstraint {

    @JsonProperty("type")
    public abstract Type type();

    @JsonProperty("data")
    public abstract Map<String, Object> data();

    public enum Type {
        SIMPLE_BOOLEAN,
        NUMBER_RANGE
    }

    public static ConfigurationEntryConstraint createSimpleBooleanConstraint() {
        return new AutoValue_ConfigurationEntryConstraint(Type.SIMPLE_BOOLEAN, Map.of());
    }

    public static ConfigurationEntryConstraint createNumberRangeConstraint(int min, int max) {
        return new AutoValue_ConfigurationEntryConstraint(Type.NUMBER_RANGE, Map.of("min", min, "max", max));
    }

    /**
     * True when the given text satisfies this constraint. Booleans must be "true" or "false",
     * ranges need an integer between min and max.
     */
    public boolean accepts(String value) {
        if (value == null) {
            return false;
        }
        return switch (type()) {
            case SIMPLE_BOOLEAN -> value.equals("true") || value.equals("false");
            case NUMBER_RANGE -> {
                try {
                    int v = Integer.parseInt(value);
                    yield v >= (int) data().get("min") && v <= (int) data().get("max");
                } catch (NumberFormatException e) {
                    yield false;
                }
            }
        };
    }

}
