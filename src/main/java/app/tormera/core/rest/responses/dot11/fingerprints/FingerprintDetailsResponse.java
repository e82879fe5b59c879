/*
 * An immutable AutoValue response describing a single fingerprint: its parameters, its form at
 * each resolution, and a one-line shareable text. Jackson serializes each accessor under the name
 * given in its @JsonProperty. Instances come from create, which feeds every value through the
 * generated builder.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;

@AutoValue
public abstract class FingerprintDetailsResponse {

    /**
     * The fingerprint string this detail view is about. It is not nullable, so the builder rejects
     * null.
     */
    @JsonProperty("fingerprint")
    public abstract String fingerprint();

    @Schema(description = "False if none of the selected taps reported the parameters of this fingerprint. The lists are empty then.")
    @JsonProperty("parameters_known")
    public abstract boolean parametersKnown();

    /**
     * One entry per parameter, each carrying the hashed bytes in hex, an optional summary, and the
     * decoded fields.
     */
    @JsonProperty("parameters")
    public abstract List<FingerprintParameterResponse> parameters();

    /**
     * One entry per resolution, each with the fingerprint at that resolution and the parameters it
     * leaves out.
     */
    @JsonProperty("resolutions")
    public abstract List<FingerprintResolutionResponse> resolutions();

    @Schema(description = "The fingerprint and its parameter values in the order they are hashed, as one line of text to pass on, for example to support. Null if the parameters are not known.")
    @JsonProperty("shareable")
    @Nullable
    public abstract String shareable();

    /**
     * The argument order mirrors the builder calls. Only shareable may be null; AutoValue makes
     * build fail on a null value for any other property.
     */
    public static FingerprintDetailsResponse create(final String fingerprint,
                                                    final boolean parametersKnown,
                                                    final List<FingerprintParameterResponse> parameters,
                                                    final List<FingerprintResolutionResponse> resolutions,
                                                    @Nullable final String shareable) {
        return builder()
                .fingerprint(fingerprint)
                .parametersKnown(parametersKnown)
                .parameters(parameters)
                .resolutions(resolutions)
                .shareable(shareable)
                .build();
    }

    /**
     * Returns the AutoValue-generated builder. Every non-nullable property must be set before
     * build.
     */
    public static Builder builder() {
        return new AutoValue_FingerprintDetailsResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder fingerprint(String fingerprint);
        public abstract Builder parametersKnown(boolean parametersKnown);
        public abstract Builder parameters(List<FingerprintParameterResponse> parameters);
        public abstract Builder resolutions(List<FingerprintResolutionResponse> resolutions);
        public abstract Builder shareable(@Nullable String shareable);

        public abstract FingerprintDetailsResponse build();

    }

}
