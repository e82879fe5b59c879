/*
 * The current weather condition at a location.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

/**
 * Immutable value with a required displayName and an optional severity.
 */
@AutoValue
public abstract class LocationEnvironmentConditionDetailsResponse {

    @JsonProperty("display_name")
    public abstract String displayName();

    @JsonProperty("severity")
    @Nullable
    public abstract String severity();

    /**
     * A null displayName makes the generated constructor throw NullPointerException; severity may
     * be null.
     */
    public static LocationEnvironmentConditionDetailsResponse create(
            String displayName,
            @Nullable String severity) {
        return new AutoValue_LocationEnvironmentConditionDetailsResponse(displayName, severity);
    }

}
