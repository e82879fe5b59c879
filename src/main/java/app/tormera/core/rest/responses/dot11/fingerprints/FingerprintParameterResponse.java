/*
 * An immutable AutoValue description of one parameter of a single fingerprint, serialized by
 * Jackson under its @JsonProperty names. It carries the hashed bytes in hex, an optional readable
 * summary, and the fields decoded from those bytes.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;

@AutoValue
public abstract class FingerprintParameterResponse {

    /**
     * The parameter id. The same value appears as parameter in the comparison and reference
     * responses, so one key can join them.
     */
    @JsonProperty("parameter")
    public abstract String parameter();

    @JsonProperty("title")
    public abstract String title();

    @Schema(description = "The bytes of the parameter as they are hashed, in hexadecimal.")
    @JsonProperty("value")
    public abstract String value();

    @Schema(description = "The value in readable form, for parameters that have one.")
    @JsonProperty("summary")
    @Nullable
    public abstract String summary();

    /**
     * Required but may be empty. The builder rejects null, so pass an empty list for a parameter
     * without fields.
     */
    @Schema(description = "The fields decoded from the value.")
    @JsonProperty("fields")
    public abstract List<FingerprintFieldResponse> fields();

    /**
     * Only summary may be null; build fails on a null value for any other property.
     */
    public static FingerprintParameterResponse create(final String parameter,
                                                      final String title,
                                                      final String value,
                                                      @Nullable final String summary,
                                                      final List<FingerprintFieldResponse> fields) {
        return builder()
                .parameter(parameter)
                .title(title)
                .value(value)
                .summary(summary)
                .fields(fields)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_FingerprintParameterResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder parameter(String parameter);
        public abstract Builder title(String title);
        public abstract Builder value(String value);
        public abstract Builder summary(@Nullable String summary);
        public abstract Builder fields(List<FingerprintFieldResponse> fields);

        public abstract FingerprintParameterResponse build();

    }

}
