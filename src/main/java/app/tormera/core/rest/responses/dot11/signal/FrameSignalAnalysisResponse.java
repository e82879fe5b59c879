/*
 * The signal strength comparison of recorded frames with the beacons of their access points: the
 * number of access points the filters leave, the totals per access point, and one page of the
 * findings per tap, tuned frequency and access point. With more than two access points only their
 * number is filled.
 */
package app.tormera.core.rest.responses.dot11.signal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

@AutoValue
public abstract class FrameSignalAnalysisResponse {

    @JsonProperty("access_point_count")
    public abstract long accessPointCount();

    @JsonProperty("minimum_difference")
    public abstract int minimumDifference();

    @JsonProperty("access_points")
    public abstract List<Totals> accessPoints();

    @JsonProperty("total_findings")
    public abstract long totalFindings();

    @JsonProperty("findings")
    public abstract List<Finding> findings();

    public static FrameSignalAnalysisResponse create(long accessPointCount, int minimumDifference, List<Totals> accessPoints,
                                                     long totalFindings, List<Finding> findings) {
        return new AutoValue_FrameSignalAnalysisResponse(accessPointCount, minimumDifference, accessPoints, totalFindings, findings);
    }

    /**
     * Frames of an access point: all, those compared with beacons, and the mismatches.
     */
    @AutoValue
    public abstract static class Totals {

        @JsonProperty("bssid")
        public abstract String bssid();

        @JsonProperty("frames")
        public abstract long frames();

        @JsonProperty("compared_frames")
        public abstract long comparedFrames();

        @JsonProperty("mismatch_frames")
        public abstract long mismatchFrames();

        public static Totals create(String bssid, long frames, long comparedFrames, long mismatchFrames) {
            return new AutoValue_FrameSignalAnalysisResponse_Totals(bssid, frames, comparedFrames, mismatchFrames);
        }

    }

    /**
     * The frames of an access point on one tap and tuned frequency, with the beacons' range and the
     * largest difference of a compared record from the beacons (null if none could be compared).
     */
    @AutoValue
    public abstract static class Finding {

        @JsonProperty("tap_uuid")
        public abstract UUID tapUuid();

        @JsonProperty("frequency")
        public abstract int frequency();

        @JsonProperty("bssid")
        public abstract String bssid();

        @JsonProperty("frames")
        public abstract long frames();

        @JsonProperty("compared_frames")
        public abstract long comparedFrames();

        @JsonProperty("mismatch_frames")
        public abstract long mismatchFrames();

        @Nullable
        @JsonProperty("largest_difference")
        public abstract Double largestDifference();

        @Nullable
        @JsonProperty("reference_min")
        public abstract Integer referenceMin();

        @Nullable
        @JsonProperty("reference_max")
        public abstract Integer referenceMax();

        public static Finding create(UUID tapUuid, int frequency, String bssid, long frames, long comparedFrames,
                                     long mismatchFrames, @Nullable Double largestDifference,
                                     @Nullable Integer referenceMin, @Nullable Integer referenceMax) {
            return new AutoValue_FrameSignalAnalysisResponse_Finding(tapUuid, frequency, bssid, frames, comparedFrames,
                    mismatchFrames, largestDifference, referenceMin, referenceMax);
        }

    }

}
