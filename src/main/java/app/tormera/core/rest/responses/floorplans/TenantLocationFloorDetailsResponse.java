/*
 * One floor of a location with the taps that are placed on it.
 */
package app.tormera.core.rest.responses.floorplans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Immutable floor value with no nullable property, so every reference value must be present.
 */
@AutoValue
public abstract class TenantLocationFloorDetailsResponse {

    @JsonProperty("uuid")
    public abstract UUID uuid();

    @JsonProperty("location_id")
    public abstract UUID locationId();

    @JsonProperty("number")
    public abstract long number();

    @JsonProperty("name")
    public abstract String name();

    /**
     * ceilingHeight and pathLossExponent are single-precision floats, which Jackson writes as
     * plain JSON numbers.
     */
    @JsonProperty("ceiling_height")
    public abstract float ceilingHeight();

    @JsonProperty("path_loss_exponent")
    public abstract float pathLossExponent();

    @JsonProperty("has_layout")
    public abstract boolean hasLayout();

    /**
     * tapCount is its own int and is neither derived from nor checked against the size of taps.
     */
    @JsonProperty("tap_count")
    public abstract int tapCount();

    @JsonProperty("taps")
    public abstract List<TapPositionResponse> taps();

    @JsonProperty("created_at")
    public abstract DateTime createdAt();

    @JsonProperty("updated_at")
    public abstract DateTime updatedAt();

    /**
     * Arguments follow the declared property order. The generated constructor throws
     * NullPointerException on a null uuid, locationId, name, taps, createdAt or updatedAt, and
     * accepts an empty taps list.
     */
    public static TenantLocationFloorDetailsResponse create(
            UUID uuid,
            UUID locationId,
            long number,
            String name,
            float ceilingHeight,
            float pathLossExponent,
            boolean hasLayout,
            int tapCount,
            List<TapPositionResponse> taps,
            DateTime createdAt,
            DateTime updatedAt) {
        return new AutoValue_TenantLocationFloorDetailsResponse(uuid, locationId, number, name, ceilingHeight, pathLossExponent, hasLayout, tapCount, taps, createdAt, updatedAt);
    }

}
