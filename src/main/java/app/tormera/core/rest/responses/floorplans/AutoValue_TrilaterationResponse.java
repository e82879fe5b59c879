/*
 * Holds one immutable trilateration result for a location and serializes it to JSON under the
 * snake_case names in each accessor's JsonProperty annotation. Values enter only through the
 * nested Builder. Its setters reject null at once for required references, and each primitive
 * setter sets its own bit in a mask. build() checks that mask and the required references, then
 * calls the private constructor, or throws an exception naming every missing property. Accessors
 * return the stored fields, while equals, hashCode and toString walk all 29 properties in one
 * fixed order.
 */
package app.tormera.core.rest.responses.floorplans;

import app.tormera.core.rest.responses.locations.BssidAccessPointResponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Final with a private constructor, so the only way to create an instance in this file is the
 * nested Builder's build(). equals still matches other TrilaterationResponse implementations,
 * because it reads them through their accessors.
 */
final class AutoValue_TrilaterationResponse extends TrilaterationResponse {

  /**
   * Required. A built instance never holds null here, because the Builder's setter throws on null
   * and build() will not construct without it. equals and hashCode dereference it without a null
   * check because of that.
   */
  private final UUID locationId;

  private final String locationName;

  /**
   * May be null. equals, hashCode and toString each handle the null case, and hashCode folds a
   * null in as 0.
   */
  private final @Nullable UUID floorId;

  /**
   * May be null even when the positions map has entries. Nothing in this class ties the single
   * position to the per-bucket map.
   */
  private final @Nullable TrilaterationPositionResponse position;

  /**
   * Required map keyed by bucket time. Under the Map contract its equality and hash depend on
   * entries, not on iteration order. Joda DateTime keys compare by instant and chronology, so a
   * key in another time zone does not match.
   */
  private final Map<DateTime, TrilaterationPositionResponse> positions;

  /**
   * Required list. List equality depends on order, so the same floors in a different order make
   * two results unequal.
   */
  private final List<TrilaterationFloorLikelihoodResponse> likelihood;

  /**
   * Required list. As with likelihood, the order of the taps counts for equals and hashCode.
   */
  private final List<TrilaterationTapResponse> taps;

  /**
   * Primitive, so 0 is both the Builder's starting value and a legal value. Only the Builder's
   * set-mask tells whether it was supplied.
   */
  private final int tapsRequired;

  private final int buckets;

  /**
   * Boxed so that null can mean no value, unlike the primitive percentage two fields below.
   */
  private final @Nullable Double referenceSignalStrength;

  /**
   * Compared in equals by bit pattern, so NaN equals NaN while 0.0 and -0.0 count as different.
   */
  private final double outsideOfPlanPercentage;

  /**
   * Stored as given. This class never derives it from outsideOfPlanPercentage, so the two values
   * come straight from whatever the caller set.
   */
  private final boolean isOutsideOfPlan;

  /**
   * The six direction values are independent nullable Doubles. None is checked against another
   * here, so any mix of null and non-null values can be built.
   */
  private final @Nullable Double direction;

  private final @Nullable Double directionOnPlan;

  private final @Nullable Double directionDeviation;

  private final @Nullable Double directionDistance;

  private final @Nullable Double directionDistanceMinimum;

  private final @Nullable Double directionDistanceMaximum;

  private final boolean isPositionOutsideOfTaps;

  /**
   * Neither this nor tapsOmitted is compared with the size of taps. Both are kept exactly as the
   * Builder received them.
   */
  private final int tapsLimit;

  private final int tapsOmitted;

  /**
   * Required, and dereferenced directly by equals and hashCode.
   */
  private final TrilaterationTimelineResponse timeline;

  private final boolean isSenderWeakerThanUsual;

  private final @Nullable Double senderStrengthOffset;

  private final int calibrationAccessPoints;

  /**
   * May be null on its own. accessPointDistance is stored separately, so a distance without an
   * access point is not rejected here.
   */
  private final @Nullable BssidAccessPointResponse accessPoint;

  private final @Nullable Double accessPointDistance;

  /**
   * Required. Joda-Time DateTime.equals compares both the instant and the chronology, time zone
   * included, so the same moment built in two zones makes two results unequal.
   */
  private final DateTime generatedAt;

  private final String targetDescription;

  /**
   * Assigns every value as passed and validates nothing; it relies on build() having checked the
   * required values first. The map and lists are kept by reference, so later changes to a passed
   * collection show through this object.
   */
  private AutoValue_TrilaterationResponse(
      UUID locationId,
      String locationName,
      @Nullable UUID floorId,
      @Nullable TrilaterationPositionResponse position,
      Map<DateTime, TrilaterationPositionResponse> positions,
      List<TrilaterationFloorLikelihoodResponse> likelihood,
      List<TrilaterationTapResponse> taps,
      int tapsRequired,
      int buckets,
      @Nullable Double referenceSignalStrength,
      double outsideOfPlanPercentage,
      boolean isOutsideOfPlan,
      @Nullable Double direction,
      @Nullable Double directionOnPlan,
      @Nullable Double directionDeviation,
      @Nullable Double directionDistance,
      @Nullable Double directionDistanceMinimum,
      @Nullable Double directionDistanceMaximum,
      boolean isPositionOutsideOfTaps,
      int tapsLimit,
      int tapsOmitted,
      TrilaterationTimelineResponse timeline,
      boolean isSenderWeakerThanUsual,
      @Nullable Double senderStrengthOffset,
      int calibrationAccessPoints,
      @Nullable BssidAccessPointResponse accessPoint,
      @Nullable Double accessPointDistance,
      DateTime generatedAt,
      String targetDescription) {
    this.locationId = locationId;
    this.locationName = locationName;
    this.floorId = floorId;
    this.position = position;
    this.positions = positions;
    this.likelihood = likelihood;
    this.taps = taps;
    this.tapsRequired = tapsRequired;
    this.buckets = buckets;
    this.referenceSignalStrength = referenceSignalStrength;
    this.outsideOfPlanPercentage = outsideOfPlanPercentage;
    this.isOutsideOfPlan = isOutsideOfPlan;
    this.direction = direction;
    this.directionOnPlan = directionOnPlan;
    this.directionDeviation = directionDeviation;
    this.directionDistance = directionDistance;
    this.directionDistanceMinimum = directionDistanceMinimum;
    this.directionDistanceMaximum = directionDistanceMaximum;
    this.isPositionOutsideOfTaps = isPositionOutsideOfTaps;
    this.tapsLimit = tapsLimit;
    this.tapsOmitted = tapsOmitted;
    this.timeline = timeline;
    this.isSenderWeakerThanUsual = isSenderWeakerThanUsual;
    this.senderStrengthOffset = senderStrengthOffset;
    this.calibrationAccessPoints = calibrationAccessPoints;
    this.accessPoint = accessPoint;
    this.accessPointDistance = accessPointDistance;
    this.generatedAt = generatedAt;
    this.targetDescription = targetDescription;
  }

  /**
   * Serialized as location_id. Non-null in every built instance, since both the setter and build()
   * refuse null.
   */
  @Override
  @JsonProperty(value = "location_id")
  public UUID locationId() {
    return locationId;
  }

  @Override
  @JsonProperty(value = "location_name")
  public String locationName() {
    return locationName;
  }

  /**
   * Returns null when the Builder never received a floor id, or received null.
   */
  @Override
  @Schema(description = "The floor the source is most likely on. Null if the location has no floor"
          + " that a tap recorded the source on.",
          nullable = true)
  @JsonProperty(value = "floor_id")
  public @Nullable UUID floorId() {
    return floorId;
  }

  @Override
  @Schema(description = "One position for the whole time range: the middle of the positions on"
          + " the floor most of them are on."
          + " Null if no time bucket has recordings of at least three taps at different spots.",
          nullable = true)
  @JsonProperty(value = "position")
  public @Nullable TrilaterationPositionResponse position() {
    return position;
  }

  /**
   * Returns the stored map itself. Changing it would also change what equals and hashCode report
   * for this instance.
   */
  @Override
  @Schema(description = "The position per time bucket, for buckets with recordings of at least"
          + " three taps at different spots.")
  @JsonProperty(value = "positions")
  public Map<DateTime, TrilaterationPositionResponse> positions() {
    return positions;
  }

  @Override
  @Schema(description = "Where the source was likely in the time range, per floor that was"
          + " considered. Also calculated from the recordings of fewer than three taps.")
  @JsonProperty(value = "likelihood")
  public List<TrilaterationFloorLikelihoodResponse> likelihood() {
    return likelihood;
  }

  @Override
  @Schema(description = "The placed taps of the location that recorded the source, strongest"
          + " first. Only taps the calling user can access.")
  @JsonProperty(value = "taps")
  public List<TrilaterationTapResponse> taps() {
    return taps;
  }

  /**
   * The Builder starts this at 0, but build() fails unless the setter was called, even when 0 is
   * the value wanted.
   */
  @Override
  @Schema(description = "Number of taps at different spots a time bucket needs for a position.")
  @JsonProperty(value = "taps_required")
  public int tapsRequired() {
    return tapsRequired;
  }

  @Override
  @Schema(description = "Number of time buckets with a recording of a placed tap.")
  @JsonProperty(value = "buckets")
  public int buckets() {
    return buckets;
  }

  @Override
  @Schema(description = "Estimated signal strength of the source at a distance of one meter, in"
          + " dBm. Null without a position.",
          nullable = true)
  @JsonProperty(value = "reference_signal_strength")
  public @Nullable Double referenceSignalStrength() {
    return referenceSignalStrength;
  }

  /**
   * This value and isOutsideOfPlan are separate inputs. The threshold in the next schema text is
   * not applied anywhere in this class.
   */
  @Override
  @Schema(description = "Share of the positions per time bucket that are outside of what is drawn"
          + " of their floor, in percent.")
  @JsonProperty(value = "outside_of_plan_percentage")
  public double outsideOfPlanPercentage() {
    return outsideOfPlanPercentage;
  }

  @Override
  @Schema(description = "True if more than 66 percent of the positions are outside of what is drawn.")
  @JsonProperty(value = "is_outside_of_plan")
  public boolean isOutsideOfPlan() {
    return isOutsideOfPlan;
  }

  @Override
  @Schema(description = "The direction the source is in, seen from the center of the area between"
          + " the taps that recorded it, in degrees clockwise from north as set for the building."
          + " Unlike the position, it also holds for a source outside of that area."
          + " Null without a position, if the taps are in one line,"
          + " or if the positions the source may be at lie in directions too far apart.",
          nullable = true)
  @JsonProperty(value = "direction")
  public @Nullable Double direction() {
    return direction;
  }

  @Override
  @Schema(description = "The same direction in degrees clockwise from the upper edge of the floor"
          + " plans.",
          nullable = true)
  @JsonProperty(value = "direction_on_plan")
  public @Nullable Double directionOnPlan() {
    return directionOnPlan;
  }

  @Override
  @Schema(description = "How far the directions of the positions the source may be at are apart,"
          + " in degrees.",
          nullable = true)
  @JsonProperty(value = "direction_deviation")
  public @Nullable Double directionDeviation() {
    return directionDeviation;
  }

  @Override
  @Schema(description = "How far from the center of the area between the taps the source is in"
          + " that direction if it is as strong as senders of its kind usually are,"
          + " in meters."
          + " The readings do not tell the strength of a sender,"
          + " so this is an assumption,"
          + " and it is what a position outside of that area is replaced by.",
          nullable = true)
  @JsonProperty(value = "direction_distance")
  public @Nullable Double directionDistance() {
    return directionDistance;
  }

  @Override
  @Schema(description = "The same distance for a sender that is weaker than usual.",
          nullable = true)
  @JsonProperty(value = "direction_distance_minimum")
  public @Nullable Double directionDistanceMinimum() {
    return directionDistanceMinimum;
  }

  @Override
  @Schema(description = "The same distance for a sender that is stronger than usual.",
          nullable = true)
  @JsonProperty(value = "direction_distance_maximum")
  public @Nullable Double directionDistanceMaximum() {
    return directionDistanceMaximum;
  }

  @Override
  @Schema(description = "True if the position is outside of the smallest circle around the taps"
          + " that recorded the source. Positions are not reliable there."
          + " A source outside of the circle is mostly calculated to be inside of it,"
          + " so false does not mean that the source is inside.")
  @JsonProperty(value = "is_position_outside_of_taps")
  public boolean isPositionOutsideOfTaps() {
    return isPositionOutsideOfTaps;
  }

  /**
   * Returned exactly as set; nothing here caps the taps list to this number.
   */
  @Override
  @Schema(description = "The largest number of taps that is used."
          + " If more taps recorded the source, the ones with the strongest signal are used.")
  @JsonProperty(value = "taps_limit")
  public int tapsLimit() {
    return tapsLimit;
  }

  @Override
  @Schema(description = "Number of taps that recorded the source and were left out because of the"
          + " limit.")
  @JsonProperty(value = "taps_omitted")
  public int tapsOmitted() {
    return tapsOmitted;
  }

  @Override
  @Schema(description = "What the taps recorded of the source in every time bucket of the time"
          + " range. Together with the positions, this is what a timeline of the source is drawn"
          + " from.")
  @JsonProperty(value = "timeline")
  public TrilaterationTimelineResponse timeline() {
    return timeline;
  }

  /**
   * Like every primitive here, the Builder requires an explicit call even when false is intended.
   */
  @Override
  @Schema(description = "True if an access point at the position would have to send much weaker"
          + " than access points usually do to be recorded with these signal strengths. The source"
          + " is then likely further away in the same direction, on a floor without taps or behind"
          + " thick walls, and the position is not reliable."
          + " Always false for clients, which differ too much in signal strength to tell.")
  @JsonProperty(value = "is_sender_weaker_than_usual")
  public boolean isSenderWeakerThanUsual() {
    return isSenderWeakerThanUsual;
  }

  @Override
  @Schema(description = "By how many dB the access points that are placed in the building with"
          + " BSSIDs appeared stronger or weaker to the taps than access points usually are, in"
          + " the last hour of the time range."
          + " What counts as a sender weaker than usual is moved by this much."
          + " Null for clients and Bluetooth devices,"
          + " and if no such access point was recorded.",
          nullable = true)
  @JsonProperty(value = "sender_strength_offset")
  public @Nullable Double senderStrengthOffset() {
    return senderStrengthOffset;
  }

  /**
   * Required like the other primitives. A result whose senderStrengthOffset is null still needs
   * this set, for example to 0, or build() throws.
   */
  @Override
  @Schema(description = "Number of placed access points that the sender strength offset was told"
          + " from.")
  @JsonProperty(value = "calibration_access_points")
  public int calibrationAccessPoints() {
    return calibrationAccessPoints;
  }

  @Override
  @Schema(description = "The access point of a building that the located BSSID is assigned to."
          + " Null for clients and for BSSIDs that are not assigned.",
          nullable = true)
  @JsonProperty(value = "access_point")
  public @Nullable BssidAccessPointResponse accessPoint() {
    return accessPoint;
  }

  @Override
  @Schema(description = "Distance in meters between the position and where the access point is"
          + " drawn. Null if there is no position, no access point,"
          + " or if the two are not on the same floor.",
          nullable = true)
  @JsonProperty(value = "access_point_distance")
  public @Nullable Double accessPointDistance() {
    return accessPointDistance;
  }

  /**
   * Required and non-null once built. Serialized as generated_at in whatever form the Jackson
   * mapper's Joda handling produces.
   */
  @Override
  @JsonProperty(value = "generated_at")
  public DateTime generatedAt() {
    return generatedAt;
  }

  @Override
  @JsonProperty(value = "target_description")
  public String targetDescription() {
    return targetDescription;
  }

  /**
   * Lists every property under its Java name, not its JSON name, in declaration order. Nulls print
   * as null and collections use their own toString, so the text begins like
   * TrilaterationResponse{locationId=….
   */
  @Override
  public String toString() {
    return "TrilaterationResponse{"
        + "locationId=" + locationId + ", "
        + "locationName=" + locationName + ", "
        + "floorId=" + floorId + ", "
        + "position=" + position + ", "
        + "positions=" + positions + ", "
        + "likelihood=" + likelihood + ", "
        + "taps=" + taps + ", "
        + "tapsRequired=" + tapsRequired + ", "
        + "buckets=" + buckets + ", "
        + "referenceSignalStrength=" + referenceSignalStrength + ", "
        + "outsideOfPlanPercentage=" + outsideOfPlanPercentage + ", "
        + "isOutsideOfPlan=" + isOutsideOfPlan + ", "
        + "direction=" + direction + ", "
        + "directionOnPlan=" + directionOnPlan + ", "
        + "directionDeviation=" + directionDeviation + ", "
        + "directionDistance=" + directionDistance + ", "
        + "directionDistanceMinimum=" + directionDistanceMinimum + ", "
        + "directionDistanceMaximum=" + directionDistanceMaximum + ", "
        + "isPositionOutsideOfTaps=" + isPositionOutsideOfTaps + ", "
        + "tapsLimit=" + tapsLimit + ", "
        + "tapsOmitted=" + tapsOmitted + ", "
        + "timeline=" + timeline + ", "
        + "isSenderWeakerThanUsual=" + isSenderWeakerThanUsual + ", "
        + "senderStrengthOffset=" + senderStrengthOffset + ", "
        + "calibrationAccessPoints=" + calibrationAccessPoints + ", "
        + "accessPoint=" + accessPoint + ", "
        + "accessPointDistance=" + accessPointDistance + ", "
        + "generatedAt=" + generatedAt + ", "
        + "targetDescription=" + targetDescription
        + "}";
  }

  /**
   * Tests identity first, then compares any TrilaterationResponse through its accessors. Required
   * fields are dereferenced directly, which works only because build() forbids nulls in them.
   * Nullable fields go through a branch that treats two nulls as equal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TrilaterationResponse) {
      TrilaterationResponse that = (TrilaterationResponse) o;
      // The && chain stops at the first mismatch, in declaration order. Boxed Doubles use
      // Double.equals, which compares bit patterns just as the primitive percentage check does.
      return this.locationId.equals(that.locationId())
          && this.locationName.equals(that.locationName())
          && (this.floorId == null ? that.floorId() == null : this.floorId.equals(that.floorId()))
          && (this.position == null ? that.position() == null : this.position.equals(that.position()))
          && this.positions.equals(that.positions())
          && this.likelihood.equals(that.likelihood())
          && this.taps.equals(that.taps())
          && this.tapsRequired == that.tapsRequired()
          && this.buckets == that.buckets()
          && (this.referenceSignalStrength == null ? that.referenceSignalStrength() == null : this.referenceSignalStrength.equals(that.referenceSignalStrength()))
          && Double.doubleToLongBits(this.outsideOfPlanPercentage) == Double.doubleToLongBits(that.outsideOfPlanPercentage())
          && this.isOutsideOfPlan == that.isOutsideOfPlan()
          && (this.direction == null ? that.direction() == null : this.direction.equals(that.direction()))
          && (this.directionOnPlan == null ? that.directionOnPlan() == null : this.directionOnPlan.equals(that.directionOnPlan()))
          && (this.directionDeviation == null ? that.directionDeviation() == null : this.directionDeviation.equals(that.directionDeviation()))
          && (this.directionDistance == null ? that.directionDistance() == null : this.directionDistance.equals(that.directionDistance()))
          && (this.directionDistanceMinimum == null ? that.directionDistanceMinimum() == null : this.directionDistanceMinimum.equals(that.directionDistanceMinimum()))
          && (this.directionDistanceMaximum == null ? that.directionDistanceMaximum() == null : this.directionDistanceMaximum.equals(that.directionDistanceMaximum()))
          && this.isPositionOutsideOfTaps == that.isPositionOutsideOfTaps()
          && this.tapsLimit == that.tapsLimit()
          && this.tapsOmitted == that.tapsOmitted()
          && this.timeline.equals(that.timeline())
          && this.isSenderWeakerThanUsual == that.isSenderWeakerThanUsual()
          && (this.senderStrengthOffset == null ? that.senderStrengthOffset() == null : this.senderStrengthOffset.equals(that.senderStrengthOffset()))
          && this.calibrationAccessPoints == that.calibrationAccessPoints()
          && (this.accessPoint == null ? that.accessPoint() == null : this.accessPoint.equals(that.accessPoint()))
          && (this.accessPointDistance == null ? that.accessPointDistance() == null : this.accessPointDistance.equals(that.accessPointDistance()))
          && this.generatedAt.equals(that.generatedAt())
          && this.targetDescription.equals(that.targetDescription());
    }
    // Reached for null and for any other type. instanceof is false for null, so no separate null
    // check is needed.
    return false;
  }

  /**
   * Hashes the same fields as equals, so equal instances hash alike. Each step multiplies the
   * running value by 1000003 and XORs in the next field's hash. int overflow simply wraps.
   */
  @Override
  public int hashCode() {
    int h = 1;
    // Worked start: h = 1 times 1000003 gives 1000003, which is then XORed with locationId's hash.
    // Every later field repeats multiply-then-XOR, so swapping two fields changes the result.
    h *= 1000003;
    h ^= this.locationId.hashCode();
    h *= 1000003;
    h ^= this.locationName.hashCode();
    h *= 1000003;
    // A null nullable field contributes 0 here, and the same holds for each null-checked field
    // below.
    h ^= (this.floorId == null) ? 0 : this.floorId.hashCode();
    h *= 1000003;
    h ^= (this.position == null) ? 0 : this.position.hashCode();
    h *= 1000003;
    h ^= this.positions.hashCode();
    h *= 1000003;
    h ^= this.likelihood.hashCode();
    h *= 1000003;
    h ^= this.taps.hashCode();
    h *= 1000003;
    // An int is XORed in as its own value. For example, a tapsRequired of 3 flips the two lowest
    // bits of h.
    h ^= this.tapsRequired;
    h *= 1000003;
    h ^= this.buckets;
    h *= 1000003;
    h ^= (this.referenceSignalStrength == null) ? 0 : this.referenceSignalStrength.hashCode();
    h *= 1000003;
    // Folds the 64-bit pattern into 32 bits by XORing the high half onto the whole and keeping the
    // low half. This is the same formula Double.hashCode uses.
    h ^= (int) ((Double.doubleToLongBits(this.outsideOfPlanPercentage) >>> 32) ^ Double.doubleToLongBits(this.outsideOfPlanPercentage));
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h ^= this.isOutsideOfPlan ? 1231 : 1237;
    h *= 1000003;
    h ^= (this.direction == null) ? 0 : this.direction.hashCode();
    h *= 1000003;
    h ^= (this.directionOnPlan == null) ? 0 : this.directionOnPlan.hashCode();
    h *= 1000003;
    h ^= (this.directionDeviation == null) ? 0 : this.directionDeviation.hashCode();
    h *= 1000003;
    h ^= (this.directionDistance == null) ? 0 : this.directionDistance.hashCode();
    h *= 1000003;
    h ^= (this.directionDistanceMinimum == null) ? 0 : this.directionDistanceMinimum.hashCode();
    h *= 1000003;
    h ^= (this.directionDistanceMaximum == null) ? 0 : this.directionDistanceMaximum.hashCode();
    h *= 1000003;
    h ^= this.isPositionOutsideOfTaps ? 1231 : 1237;
    h *= 1000003;
    h ^= this.tapsLimit;
    h *= 1000003;
    h ^= this.tapsOmitted;
    h *= 1000003;
    h ^= this.timeline.hashCode();
    h *= 1000003;
    h ^= this.isSenderWeakerThanUsual ? 1231 : 1237;
    h *= 1000003;
    h ^= (this.senderStrengthOffset == null) ? 0 : this.senderStrengthOffset.hashCode();
    h *= 1000003;
    h ^= this.calibrationAccessPoints;
    h *= 1000003;
    h ^= (this.accessPoint == null) ? 0 : this.accessPoint.hashCode();
    h *= 1000003;
    h ^= (this.accessPointDistance == null) ? 0 : this.accessPointDistance.hashCode();
    h *= 1000003;
    h ^= this.generatedAt.hashCode();
    h *= 1000003;
    // A new property needs a multiply-XOR pair here and a matching clause in equals. If only one
    // of the two is added, equal instances could hash differently.
    h ^= this.targetDescription.hashCode();
    return h;
  }

  /**
   * Mutable collector. build() does not reset it, so one Builder can produce several equal
   * instances that share the same map and list references.
   */
  static final class Builder extends TrilaterationResponse.Builder {
    /**
     * For required references, null is what build() treats as unset. Primitive fields cannot show
     * "unset" this way, so they rely on the set-mask.
     */
    private @org.jspecify.annotations.Nullable UUID locationId;
    private @org.jspecify.annotations.Nullable String locationName;
    /**
     * Nullable properties have no flag and no check. Leaving one unset and setting it to null both
     * end as null in the built instance.
     */
    private UUID floorId;
    private TrilaterationPositionResponse position;
    private @org.jspecify.annotations.Nullable Map<DateTime, TrilaterationPositionResponse> positions;
    private @org.jspecify.annotations.Nullable List<TrilaterationFloorLikelihoodResponse> likelihood;
    private @org.jspecify.annotations.Nullable List<TrilaterationTapResponse> taps;
    private int tapsRequired;
    private int buckets;
    private Double referenceSignalStrength;
    private double outsideOfPlanPercentage;
    private boolean isOutsideOfPlan;
    private Double direction;
    private Double directionOnPlan;
    private Double directionDeviation;
    private Double directionDistance;
    private Double directionDistanceMinimum;
    private Double directionDistanceMaximum;
    private boolean isPositionOutsideOfTaps;
    private int tapsLimit;
    private int tapsOmitted;
    private @org.jspecify.annotations.Nullable TrilaterationTimelineResponse timeline;
    private boolean isSenderWeakerThanUsual;
    private Double senderStrengthOffset;
    private int calibrationAccessPoints;
    private BssidAccessPointResponse accessPoint;
    private Double accessPointDistance;
    private @org.jspecify.annotations.Nullable DateTime generatedAt;
    private @org.jspecify.annotations.Nullable String targetDescription;
    // One bit per required primitive property that has been set.
    private short setFlags;

    /**
     * Throws NullPointerException at once on null, so the missing-property report never lists a
     * value that was passed as null. A later valid call overwrites an earlier one.
     */
    @Override
    public TrilaterationResponse.Builder locationId(UUID locationId) {
      if (locationId == null) {
        throw new NullPointerException("Null locationId");
      }
      this.locationId = locationId;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder locationName(String locationName) {
      if (locationName == null) {
        throw new NullPointerException("Null locationName");
      }
      this.locationName = locationName;
      return this;
    }

    /**
     * Accepts null, which clears a floor id set earlier.
     */
    @Override
    public TrilaterationResponse.Builder floorId(UUID floorId) {
      this.floorId = floorId;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder position(TrilaterationPositionResponse position) {
      this.position = position;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder positions(Map<DateTime, TrilaterationPositionResponse> positions) {
      if (positions == null) {
        throw new NullPointerException("Null positions");
      }
      this.positions = positions;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder likelihood(List<TrilaterationFloorLikelihoodResponse> likelihood) {
      if (likelihood == null) {
        throw new NullPointerException("Null likelihood");
      }
      this.likelihood = likelihood;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder taps(List<TrilaterationTapResponse> taps) {
      if (taps == null) {
        throw new NullPointerException("Null taps");
      }
      this.taps = taps;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder tapsRequired(int tapsRequired) {
      this.tapsRequired = tapsRequired;
      // Bit 0x1 marks tapsRequired as set. Repeated calls keep the bit, and the last value wins.
      setFlags |= (short) 0x1;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder buckets(int buckets) {
      this.buckets = buckets;
      setFlags |= (short) 0x2;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder referenceSignalStrength(Double referenceSignalStrength) {
      this.referenceSignalStrength = referenceSignalStrength;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder outsideOfPlanPercentage(double outsideOfPlanPercentage) {
      this.outsideOfPlanPercentage = outsideOfPlanPercentage;
      setFlags |= (short) 0x4;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder isOutsideOfPlan(boolean isOutsideOfPlan) {
      this.isOutsideOfPlan = isOutsideOfPlan;
      setFlags |= (short) 0x8;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder direction(Double direction) {
      this.direction = direction;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder directionOnPlan(Double directionOnPlan) {
      this.directionOnPlan = directionOnPlan;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder directionDeviation(Double directionDeviation) {
      this.directionDeviation = directionDeviation;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder directionDistance(Double directionDistance) {
      this.directionDistance = directionDistance;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder directionDistanceMinimum(Double directionDistanceMinimum) {
      this.directionDistanceMinimum = directionDistanceMinimum;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder directionDistanceMaximum(Double directionDistanceMaximum) {
      this.directionDistanceMaximum = directionDistanceMaximum;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder isPositionOutsideOfTaps(boolean isPositionOutsideOfTaps) {
      this.isPositionOutsideOfTaps = isPositionOutsideOfTaps;
      // 0x10 is 16. Each primitive has a distinct power of two, so OR-ing one bit never disturbs
      // another property's bit.
      setFlags |= (short) 0x10;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder tapsLimit(int tapsLimit) {
      this.tapsLimit = tapsLimit;
      setFlags |= (short) 0x20;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder tapsOmitted(int tapsOmitted) {
      this.tapsOmitted = tapsOmitted;
      setFlags |= (short) 0x40;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder timeline(TrilaterationTimelineResponse timeline) {
      if (timeline == null) {
        throw new NullPointerException("Null timeline");
      }
      this.timeline = timeline;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder isSenderWeakerThanUsual(boolean isSenderWeakerThanUsual) {
      this.isSenderWeakerThanUsual = isSenderWeakerThanUsual;
      setFlags |= (short) 0x80;
      return this;
    }

    /**
     * Accepts null like the other nullable setters, even though only this one marks its parameter
     * Nullable.
     */
    @Override
    public TrilaterationResponse.Builder senderStrengthOffset(@Nullable Double senderStrengthOffset) {
      this.senderStrengthOffset = senderStrengthOffset;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder calibrationAccessPoints(int calibrationAccessPoints) {
      this.calibrationAccessPoints = calibrationAccessPoints;
      // 0x100 is the ninth and highest bit. With all nine set the mask is 1+2+4+8+16+32+64+128+256
      // = 511, the value build() tests for.
      setFlags |= (short) 0x100;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder accessPoint(BssidAccessPointResponse accessPoint) {
      this.accessPoint = accessPoint;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder accessPointDistance(Double accessPointDistance) {
      this.accessPointDistance = accessPointDistance;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder generatedAt(DateTime generatedAt) {
      // The same immediate null rejection as the other required references.
      if (generatedAt == null) {
        throw new NullPointerException("Null generatedAt");
      }
      this.generatedAt = generatedAt;
      return this;
    }

    @Override
    public TrilaterationResponse.Builder targetDescription(String targetDescription) {
      if (targetDescription == null) {
        throw new NullPointerException("Null targetDescription");
      }
      this.targetDescription = targetDescription;
      return this;
    }

    @Override
    public TrilaterationResponse build() {
      // 511 means all nine primitive bits are set; the mask is a short because nine bits do not
      // fit in a byte. Example: every primitive set except tapsOmitted gives 511 - 64 = 447, so
      // this test fails and the report names tapsOmitted.
      if (setFlags == 511
          && locationId != null
          && locationName != null
          && positions != null
          && likelihood != null
          && taps != null
          && timeline != null
          && generatedAt != null
          && targetDescription != null) {
        // Nullable properties pass through as held, possibly null.
        return new AutoValue_TrilaterationResponse(
            this.locationId,
            this.locationName,
            this.floorId,
            this.position,
            this.positions,
            this.likelihood,
            this.taps,
            this.tapsRequired,
            this.buckets,
            this.referenceSignalStrength,
            this.outsideOfPlanPercentage,
            this.isOutsideOfPlan,
            this.direction,
            this.directionOnPlan,
            this.directionDeviation,
            this.directionDistance,
            this.directionDistanceMinimum,
            this.directionDistanceMaximum,
            this.isPositionOutsideOfTaps,
            this.tapsLimit,
            this.tapsOmitted,
            this.timeline,
            this.isSenderWeakerThanUsual,
            this.senderStrengthOffset,
            this.calibrationAccessPoints,
            this.accessPoint,
            this.accessPointDistance,
            this.generatedAt,
            this.targetDescription);
      }
      // Reached only when something is missing. Every absent property is appended with a leading
      // space in declaration order, so the message reads like Missing required properties: taps
      // tapsLimit.
      StringBuilder missing = new StringBuilder();
      if (locationId == null) {
        missing.append(" locationId");
      }
      if (locationName == null) {
        missing.append(" locationName");
      }
      if (positions == null) {
        missing.append(" positions");
      }
      if (likelihood == null) {
        missing.append(" likelihood");
      }
      if (taps == null) {
        missing.append(" taps");
      }
      // Checks the bit, not the value, so a primitive explicitly set to 0 or false counts as
      // present.
      if ((setFlags & 0x1) == 0) {
        missing.append(" tapsRequired");
      }
      if ((setFlags & 0x2) == 0) {
        missing.append(" buckets");
      }
      if ((setFlags & 0x4) == 0) {
        missing.append(" outsideOfPlanPercentage");
      }
      if ((setFlags & 0x8) == 0) {
        missing.append(" isOutsideOfPlan");
      }
      if ((setFlags & 0x10) == 0) {
        missing.append(" isPositionOutsideOfTaps");
      }
      if ((setFlags & 0x20) == 0) {
        missing.append(" tapsLimit");
      }
      if ((setFlags & 0x40) == 0) {
        missing.append(" tapsOmitted");
      }
      if (timeline == null) {
        missing.append(" timeline");
      }
      if ((setFlags & 0x80) == 0) {
        missing.append(" isSenderWeakerThanUsual");
      }
      if ((setFlags & 0x100) == 0) {
        missing.append(" calibrationAccessPoints");
      }
      if (generatedAt == null) {
        missing.append(" generatedAt");
      }
      if (targetDescription == null) {
        missing.append(" targetDescription");
      }
      // Nothing is reset before throwing, so the caller can set the missing values on the same
      // Builder and call build() again.
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
