/*
 * A tap that recorded the located source, with its mean signal strength.
 */
package app.tormera.core.rest.responses.floorplans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.UUID;

/**
 * Immutable value in which uuid and name must be non-null.
 */
@AutoValue
public abstract class TrilaterationTapResponse {

    @JsonProperty("uuid")
    public abstract UUID uuid();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("signal_strength")
    public abstract double signalStrength();

    /**
     * buckets is a count held as an int.
     */
    @JsonProperty("buckets")
    public abstract int buckets();

    /**
     * A null uuid or name makes the generated constructor throw NullPointerException;
     * signalStrength and buckets are stored unchecked.
     */
    public static TrilaterationTapResponse create(
            UUID uuid,
            String name,
            double signalStrength,
            int buckets) {
        return new AutoValue_TrilaterationTapResponse(uuid, name, signalStrength, buckets);
    }

}
