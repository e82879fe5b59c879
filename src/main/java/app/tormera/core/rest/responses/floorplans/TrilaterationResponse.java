/*
 * Describes the JSON reply for locating one source within a location. It holds the location and
 * most likely floor, one overall position plus one per time bucket, floor likelihoods and the taps
 * used. It also holds a direction and distance estimate seen from the center of the taps,
 * signal-strength calibration details, the assigned access point and a timeline. Jackson writes
 * each accessor under its JsonProperty key, and Swagger documents it from its Schema description.
 * Callers get a builder from builder(), set the properties and call build. Accessors without
 * @Nullable are required and must be non-null.
 */
package app.tormera.core.rest.responses.floorplans;

import app.tormera.core.rest.responses.locations.BssidAccessPointResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Immutable value type whose accessors, equals, hashCode and toString AutoValue implements.
 * Properties of primitive type (int, double, boolean) always carry a value, so the ones that can
 * be absent are declared as boxed Double or nullable references.
 */
@AutoValue
public abstract class TrilaterationResponse {

    /**
     * Required and non-null, like locationName, generatedAt and targetDescription, none of which
     * carries a Schema description.
     */
    @JsonProperty("location_id")
    public abstract UUID locationId();

    @JsonProperty("location_name")
    public abstract String locationName();

    @Schema(
            description = "The floor the source is most likely on. Null if the location has no floor that a tap recorded the source on.",
            nullable = true
    )
    @Nullable
    @JsonProperty("floor_id")
    public abstract UUID floorId();

    /**
     * When this is null, floorId may still be set. The floor only needs a tap that recorded the
     * source, while a position needs a bucket with recordings of at least three taps at different
     * spots.
     */
    @Schema(
            description = "One position for the whole time range: the middle of the positions on the floor most of them are on. Null if no time bucket has recordings of at least three taps at different spots.",
            nullable = true
    )
    @Nullable
    @JsonProperty("position")
    public abstract TrilaterationPositionResponse position();

    /**
     * Required, so a reply without any position carries an empty map rather than null. buckets can
     * exceed the number of entries here, since it also counts buckets whose recordings came from
     * fewer taps.
     */
    @Schema(description = "The position per time bucket, for buckets with recordings of at least three taps at different spots.")
    @JsonProperty("positions")
    public abstract Map<DateTime, TrilaterationPositionResponse> positions();

    @Schema(description = "Where the source was likely in the time range, per floor that was considered. Also calculated from the recordings of fewer than three taps.")
    @JsonProperty("likelihood")
    public abstract List<TrilaterationFloorLikelihoodResponse> likelihood();

    @Schema(description = "The placed taps of the location that recorded the source, strongest first. Only taps the calling user can access.")
    @JsonProperty("taps")
    public abstract List<TrilaterationTapResponse> taps();

    @Schema(description = "Number of taps at different spots a time bucket needs for a position.")
    @JsonProperty("taps_required")
    public abstract int tapsRequired();

    @Schema(description = "Number of time buckets with a recording of a placed tap.")
    @JsonProperty("buckets")
    public abstract int buckets();

    @Schema(
            description = "Estimated signal strength of the source at a distance of one meter, in dBm. Null without a position.",
            nullable = true
    )
    @Nullable
    @JsonProperty("reference_signal_strength")
    public abstract Double referenceSignalStrength();

    /**
     * A percentage from 0 to 100 over the per-bucket positions, and isOutsideOfPlan is true when
     * it is above 66. For example, 3 of 4 positions outside gives 75 and true, while 2 of 3 gives
     * about 66.7 and also true.
     */
    @Schema(description = "Share of the positions per time bucket that are outside of what is drawn of their floor, in percent.")
    @JsonProperty("outside_of_plan_percentage")
    public abstract double outsideOfPlanPercentage();

    @Schema(description = "True if more than 66 percent of the positions are outside of what is drawn.")
    @JsonProperty("is_outside_of_plan")
    public abstract boolean isOutsideOfPlan();

    /**
     * This and the other direction and directionDistance values are boxed so they can be null,
     * which happens without a position or when no single direction is found. directionOnPlan is
     * the same bearing measured from the plan's upper edge instead of the building's north.
     */
    @Schema(
            description = "The direction the source is in, seen from the center of the area between the taps that recorded it, in degrees clockwise from north as set for the building. Unlike the position, it also holds for a source outside of that area. Null without a position, if the taps are in one line, or if the positions the source may be at lie in directions too far apart.",
            nullable = true
    )
    @Nullable
    @JsonProperty("direction")
    public abstract Double direction();

    @Schema(description = "The same direction in degrees clockwise from the upper edge of the floor plans.", nullable = true)
    @Nullable
    @JsonProperty("direction_on_plan")
    public abstract Double directionOnPlan();

    @Schema(description = "How far the directions of the positions the source may be at are apart, in degrees.", nullable = true)
    @Nullable
    @JsonProperty("direction_deviation")
    public abstract Double directionDeviation();

    /**
     * directionDistanceMinimum, this value and directionDistanceMaximum are one distance under a
     * weaker, a usual and a stronger sender strength, so together they form a range along the
     * direction.
     */
    @Schema(
            description = "How far from the center of the area between the taps the source is in that direction if it is as strong as senders of its kind usually are, in meters. The readings do not tell the strength of a sender, so this is an assumption, and it is what a position outside of that area is replaced by.",
            nullable = true
    )
    @Nullable
    @JsonProperty("direction_distance")
    public abstract Double directionDistance();

    @Schema(description = "The same distance for a sender that is weaker than usual.", nullable = true)
    @Nullable
    @JsonProperty("direction_distance_minimum")
    public abstract Double directionDistanceMinimum();

    @Schema(description = "The same distance for a sender that is stronger than usual.", nullable = true)
    @Nullable
    @JsonProperty("direction_distance_maximum")
    public abstract Double directionDistanceMaximum();

    @Schema(
            description = "True if the position is outside of the smallest circle around the taps that recorded the source. Positions are not reliable there. A source outside of the circle is mostly calculated to be inside of it, so false does not mean that the source is inside."
    )
    @JsonProperty("is_position_outside_of_taps")
    public abstract boolean isPositionOutsideOfTaps();

    /**
     * tapsOmitted counts the recording taps dropped because of this limit, which are the weakest
     * ones. For example, a limit of 8 with 11 recording taps leaves 8 in use and 3 omitted.
     */
    @Schema(
            description = "The largest number of taps that is used. If more taps recorded the source, the ones with the strongest signal are used."
    )
    @JsonProperty("taps_limit")
    public abstract int tapsLimit();

    @Schema(description = "Number of taps that recorded the source and were left out because of the limit.")
    @JsonProperty("taps_omitted")
    public abstract int tapsOmitted();

    @Schema(
            description = "What the taps recorded of the source in every time bucket of the time range. Together with the positions, this is what a timeline of the source is drawn from."
    )
    @JsonProperty("timeline")
    public abstract TrilaterationTimelineResponse timeline();

    /**
     * When senderStrengthOffset is present, it shifts the threshold this flag is judged by, and
     * calibrationAccessPoints tells how many placed access points that offset was derived from.
     */
    @Schema(
            description = "True if an access point at the position would have to send much weaker than access points usually do to be recorded with these signal strengths. The source is then likely further away in the same direction, on a floor without taps or behind thick walls, and the position is not reliable. Always false for clients, which differ too much in signal strength to tell."
    )
    @JsonProperty("is_sender_weaker_than_usual")
    public abstract boolean isSenderWeakerThanUsual();

    @Schema(
            description = "By how many dB the access points that are placed in the building with BSSIDs appeared stronger or weaker to the taps than access points usually are, in the last hour of the time range. What counts as a sender weaker than usual is moved by this much. Null for clients and Bluetooth devices, and if no such access point was recorded.",
            nullable = true
    )
    @JsonProperty("sender_strength_offset")
    @Nullable
    public abstract Double senderStrengthOffset();

    @Schema(description = "Number of placed access points that the sender strength offset was told from.")
    @JsonProperty("calibration_access_points")
    public abstract int calibrationAccessPoints();

    @Schema(
            description = "The access point of a building that the located BSSID is assigned to. Null for clients and for BSSIDs that are not assigned.",
            nullable = true
    )
    @Nullable
    @JsonProperty("access_point")
    public abstract BssidAccessPointResponse accessPoint();

    @Schema(
            description = "Distance in meters between the position and where the access point is drawn. Null if there is no position, no access point, or if the two are not on the same floor.",
            nullable = true
    )
    @Nullable
    @JsonProperty("access_point_distance")
    public abstract Double accessPointDistance();

    @JsonProperty("generated_at")
    public abstract DateTime generatedAt();

    @JsonProperty("target_description")
    public abstract String targetDescription();

    /**
     * The only way to create an instance. The returned builder starts with nothing set, so build
     * fails until every required property has been given.
     */
    public static TrilaterationResponse.Builder builder() {
        return new AutoValue_TrilaterationResponse.Builder();
    }

    /**
     * Each setter stores one property and returns the same builder for chaining. build checks that
     * all required properties were set and throws IllegalStateException naming any that are
     * missing, as AutoValue builders do.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract TrilaterationResponse.Builder locationId(UUID locationId);

        public abstract TrilaterationResponse.Builder locationName(String locationName);

        public abstract TrilaterationResponse.Builder floorId(UUID floorId);

        public abstract TrilaterationResponse.Builder position(TrilaterationPositionResponse position);

        public abstract TrilaterationResponse.Builder positions(Map<DateTime, TrilaterationPositionResponse> positions);

        public abstract TrilaterationResponse.Builder likelihood(List<TrilaterationFloorLikelihoodResponse> likelihood);

        public abstract TrilaterationResponse.Builder taps(List<TrilaterationTapResponse> taps);

        public abstract TrilaterationResponse.Builder tapsRequired(int tapsRequired);

        public abstract TrilaterationResponse.Builder buckets(int buckets);

        public abstract TrilaterationResponse.Builder referenceSignalStrength(Double referenceSignalStrength);

        public abstract TrilaterationResponse.Builder outsideOfPlanPercentage(double outsideOfPlanPercentage);

        public abstract TrilaterationResponse.Builder isOutsideOfPlan(boolean isOutsideOfPlan);

        public abstract TrilaterationResponse.Builder direction(Double direction);

        public abstract TrilaterationResponse.Builder directionOnPlan(Double directionOnPlan);

        public abstract TrilaterationResponse.Builder directionDeviation(Double directionDeviation);

        public abstract TrilaterationResponse.Builder directionDistance(Double directionDistance);

        public abstract TrilaterationResponse.Builder directionDistanceMinimum(Double directionDistanceMinimum);

        public abstract TrilaterationResponse.Builder directionDistanceMaximum(Double directionDistanceMaximum);

        public abstract TrilaterationResponse.Builder isPositionOutsideOfTaps(boolean isPositionOutsideOfTaps);

        public abstract TrilaterationResponse.Builder tapsLimit(int tapsLimit);

        public abstract TrilaterationResponse.Builder tapsOmitted(int tapsOmitted);

        public abstract TrilaterationResponse.Builder timeline(TrilaterationTimelineResponse timeline);

        public abstract TrilaterationResponse.Builder isSenderWeakerThanUsual(boolean isSenderWeakerThanUsual);

        /**
         * Accepts null, since the offset is absent for clients, for Bluetooth devices and when no
         * placed access point was recorded.
         */
        public abstract TrilaterationResponse.Builder senderStrengthOffset(@Nullable Double senderStrengthOffset);

        public abstract TrilaterationResponse.Builder calibrationAccessPoints(int calibrationAccessPoints);

        public abstract TrilaterationResponse.Builder accessPoint(BssidAccessPointResponse accessPoint);

        public abstract TrilaterationResponse.Builder accessPointDistance(Double accessPointDistance);

        public abstract TrilaterationResponse.Builder generatedAt(DateTime generatedAt);

        public abstract TrilaterationResponse.Builder targetDescription(String targetDescription);

        /**
         * For example, leaving timeline or tapsLimit unset makes this throw, while leaving
         * direction unset yields a null direction.
         */
        public abstract TrilaterationResponse build();
    }

}
