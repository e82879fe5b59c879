/*
 * An immutable AutoValue row comparing two fingerprints at a single resolution. It carries each
 * side's fingerprint at that resolution, whether they match, and the parameters the resolution
 * ignores. FingerprintComparisons.between builds one per FingerprintResolution.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@AutoValue
public abstract class FingerprintResolutionComparisonResponse {

    /**
     * FingerprintComparisons fills this with the enum constant's name(), such as HIGH, not with
     * its title.
     */
    @JsonProperty("resolution")
    public abstract String resolution();

    @JsonProperty("title")
    public abstract String title();

    @Schema(description = "The left fingerprint at this resolution.")
    @JsonProperty("left")
    public abstract String left();

    @Schema(description = "The right fingerprint at this resolution.")
    @JsonProperty("right")
    public abstract String right();

    /**
     * Taken from left.matches(right, resolution) and not recomputed here, so it need not be
     * derived from comparing the left and right strings of this row.
     */
    @JsonProperty("matches")
    public abstract boolean matches();

    /**
     * Each reference is mapped from resolution.excluded(), in that collection's iteration order.
     */
    @Schema(description = "Parameters this resolution leaves out.")
    @JsonProperty("excluded_parameters")
    public abstract List<FingerprintParameterReferenceResponse> excludedParameters();

    /**
     * Every property is required, so build rejects null for any string or list.
     */
    public static FingerprintResolutionComparisonResponse create(final String resolution,
                                                                 final String title,
                                                                 final String left,
                                                                 final String right,
                                                                 final boolean matches,
                                                                 final List<FingerprintParameterReferenceResponse> excludedParameters) {
        return builder()
                .resolution(resolution)
                .title(title)
                .left(left)
                .right(right)
                .matches(matches)
                .excludedParameters(excludedParameters)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_FingerprintResolutionComparisonResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder resolution(String resolution);
        public abstract Builder title(String title);
        public abstract Builder left(String left);
        public abstract Builder right(String right);
        public abstract Builder matches(boolean matches);
        public abstract Builder excludedParameters(List<FingerprintParameterReferenceResponse> excludedParameters);

        public abstract FingerprintResolutionComparisonResponse build();

    }

}
