/*
 * Describes one fingerprint seen for a BSSID over a time range: when it was first and last
 * reported, how many reports held it, and whether beacons or probe responses carried it. It also
 * says whether its parameters are known and how it relates to the BSSID's most common fingerprint.
 * Jackson writes it under the snake-case names in the annotations. Callers build it through
 * create(), which forwards all nine values, or through builder() directly. differences and
 * matchingResolutions are the only properties marked nullable. Per their schema text they are null
 * when the parameters of this fingerprint or of the most common one are unknown, which ties them
 * to parametersKnown.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;

import org.joda.time.DateTime;

@AutoValue
public abstract class BSSIDFingerprintResponse {

    @JsonProperty("fingerprint")
    public abstract String fingerprint();

    @Schema(description = "First report in the time range that held the fingerprint.")
    @JsonProperty("first_seen")
    public abstract DateTime firstSeen();

    @Schema(description = "Last report in the time range that held the fingerprint.")
    @JsonProperty("last_seen")
    public abstract DateTime lastSeen();

    /**
     * A long count of reports, not of frames.
     */
    @Schema(description = "Number of tap reports in the time range that held the fingerprint.")
    @JsonProperty("reports")
    public abstract long reports();

    @Schema(description = "True if beacons had this fingerprint. Taps that do not report the frame types " +
            "of a fingerprint only show it in reports whose frames all had the same fingerprint.")
    @JsonProperty("in_beacons")
    public abstract boolean inBeacons();

    @Schema(description = "True if probe responses had this fingerprint. Taps that do not report the frame types " +
            "of a fingerprint only show it in reports whose frames all had the same fingerprint.")
    @JsonProperty("in_probe_responses")
    public abstract boolean inProbeResponses();

    @Schema(description = "False if none of the selected taps reported the parameters of this fingerprint.")
    @JsonProperty("parameters_known")
    public abstract boolean parametersKnown();

    /**
     * Null is allowed here and in matchingResolutions, unlike every other property.
     */
    @Schema(description = "Parameters that differ from the most common fingerprint of the BSSID, the first of the " +
            "list. Null if the parameters of one of the two are not known.")
    @JsonProperty("differences")
    @Nullable
    public abstract List<FingerprintParameterReferenceResponse> differences();

    @Schema(description = "Resolutions at which this is the same fingerprint as the most common one. Null if the " +
            "parameters of one of the two are not known.")
    @JsonProperty("matching_resolutions")
    @Nullable
    public abstract List<String> matchingResolutions();

    /**
     * Sets every property in one call. Pass null for differences and matchingResolutions when this
     * fingerprint's or the most common fingerprint's parameters are unknown, as their schema text
     * describes.
     */
    public static BSSIDFingerprintResponse create(final String fingerprint,
                                                  final DateTime firstSeen,
                                                  final DateTime lastSeen,
                                                  final long reports,
                                                  final boolean inBeacons,
                                                  final boolean inProbeResponses,
                                                  final boolean parametersKnown,
                                                  @Nullable final List<FingerprintParameterReferenceResponse> differences,
                                                  @Nullable final List<String> matchingResolutions) {
        return builder()
                .fingerprint(fingerprint)
                .firstSeen(firstSeen)
                .lastSeen(lastSeen)
                .reports(reports)
                .inBeacons(inBeacons)
                .inProbeResponses(inProbeResponses)
                .parametersKnown(parametersKnown)
                .differences(differences)
                .matchingResolutions(matchingResolutions)
                .build();
    }

    /**
     * Returns a fresh builder on each call, so no builder state is shared between responses.
     */
    public static Builder builder() {
        return new AutoValue_BSSIDFingerprintResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder fingerprint(String fingerprint);

        public abstract Builder firstSeen(DateTime firstSeen);

        public abstract Builder lastSeen(DateTime lastSeen);

        public abstract Builder reports(long reports);

        public abstract Builder inBeacons(boolean inBeacons);

        public abstract Builder inProbeResponses(boolean inProbeResponses);

        public abstract Builder parametersKnown(boolean parametersKnown);

        public abstract Builder differences(@Nullable List<FingerprintParameterReferenceResponse> differences);

        /**
         * Resolution identifiers as plain strings.
         */
        public abstract Builder matchingResolutions(@Nullable List<String> matchingResolutions);

        public abstract BSSIDFingerprintResponse build();

    }

}
