/*
 * An immutable AutoValue entry giving one fingerprint's form at a single resolution, together with
 * the parameters that resolution leaves out. It is serialized by Jackson and nested in the
 * resolutions list of FingerprintDetailsResponse.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@AutoValue
public abstract class FingerprintResolutionResponse {

    /**
     * The resolution identifier. The comparison builder uses the enum name() for the matching
     * field, so the two views line up.
     */
    @JsonProperty("resolution")
    public abstract String resolution();

    @JsonProperty("title")
    public abstract String title();

    @Schema(description = "The fingerprint at this resolution. At the HIGH resolution, it is the fingerprint itself.")
    @JsonProperty("fingerprint")
    public abstract String fingerprint();

    /**
     * May be empty, for example at a resolution that leaves nothing out, but must not be null.
     */
    @Schema(description = "Parameters this resolution leaves out.")
    @JsonProperty("excluded_parameters")
    public abstract List<FingerprintParameterReferenceResponse> excludedParameters();

    /**
     * All four arguments are required; the generated builder rejects null for any of them.
     */
    public static FingerprintResolutionResponse create(final String resolution,
                                                       final String title,
                                                       final String fingerprint,
                                                       final List<FingerprintParameterReferenceResponse> excludedParameters) {
        return builder()
                .resolution(resolution)
                .title(title)
                .fingerprint(fingerprint)
                .excludedParameters(excludedParameters)
                .build();
    }

    /**
     * Returns the AutoValue-generated builder; create sets every property through it before
     * calling build.
     */
    public static Builder builder() {
        return new AutoValue_FingerprintResolutionResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder resolution(String resolution);
        public abstract Builder title(String title);
        public abstract Builder fingerprint(String fingerprint);
        public abstract Builder excludedParameters(List<FingerprintParameterReferenceResponse> excludedParameters);

        public abstract FingerprintResolutionResponse build();

    }

}
