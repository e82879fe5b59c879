/*
 * The name and activity of a tap, for lists of taps.
 */
package app.tormera.core.rest.responses.taps;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Immutable AutoValue type, used for the tap lists of LocationSummaryResponse and
 * NoLocationSummaryResponse.
 */
@AutoValue
public abstract class TapHighLevelInformationDetailsResponse {

    /**
     * Serialized as "uuid", not "id" as in the location responses.
     */
    @JsonProperty("uuid")
    public abstract UUID uuid();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("version")
    @Nullable
    public abstract String version();

    /**
     * Null when no clock value is known for the tap. It is then written as null.
     */
    @JsonProperty("clock")
    @Nullable
    public abstract DateTime clock();

    /**
     * Primitive, so it is always present in the JSON.
     */
    @JsonProperty("active")
    public abstract boolean active();

    public static TapHighLevelInformationDetailsResponse create(
            UUID uuid,
            String name,
            @Nullable String version,
            @Nullable DateTime clock,
            boolean active) {
        // The generated constructor takes the arguments in declaration order and rejects null for
        // uuid and name.
        return new AutoValue_TapHighLevelInformationDetailsResponse(uuid, name, version, clock, active);
    }

}
