/*
 * An immutable AutoValue row comparing one parameter across two fingerprints. It holds both sides'
 * hashed bytes in hex, their optional readable summaries, and the decoded fields that differ.
 * FingerprintComparisons.between fills it once per FingerprintParameter.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;

@AutoValue
public abstract class FingerprintParameterComparisonResponse {

    /**
     * Filled from FingerprintParameter.id() by FingerprintComparisons, so clients can match it
     * against the parameter of FingerprintParameterResponse.
     */
    @JsonProperty("parameter")
    public abstract String parameter();

    @JsonProperty("title")
    public abstract String title();

    /**
     * True when the raw bytes differ. The fields are compared separately, so differs can be true
     * while differing_fields is empty, for instance when the decoder yields equal fields for both
     * sides.
     */
    @JsonProperty("differs")
    public abstract boolean differs();

    @Schema(description = "The bytes of the parameter as they are hashed, in hexadecimal.")
    @JsonProperty("left_value")
    public abstract String leftValue();

    @Schema(description = "The bytes of the parameter as they are hashed, in hexadecimal.")
    @JsonProperty("right_value")
    public abstract String rightValue();

    /**
     * The summaries come from FingerprintParameterDecoder.summary for each side and may be null
     * when the decoder gives none.
     */
    @JsonProperty("left_summary")
    @Nullable
    public abstract String leftSummary();

    @JsonProperty("right_summary")
    @Nullable
    public abstract String rightSummary();

    @Schema(description = "The decoded fields whose values differ. Empty for a parameter that has no fields.")
    @JsonProperty("differing_fields")
    public abstract List<FingerprintFieldComparisonResponse> differingFields();

    /**
     * The argument order is parameter, title, differs, left then right value, left then right
     * summary, and fields. Swapping the side arguments would silently mislabel the two
     * fingerprints, since every value is a plain String.
     */
    public static FingerprintParameterComparisonResponse create(final String parameter,
                                                                final String title,
                                                                final boolean differs,
                                                                final String leftValue,
                                                                final String rightValue,
                                                                @Nullable final String leftSummary,
                                                                @Nullable final String rightSummary,
                                                                final List<FingerprintFieldComparisonResponse> differingFields) {
        return builder()
                .parameter(parameter)
                .title(title)
                .differs(differs)
                .leftValue(leftValue)
                .rightValue(rightValue)
                .leftSummary(leftSummary)
                .rightSummary(rightSummary)
                .differingFields(differingFields)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_FingerprintParameterComparisonResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder parameter(String parameter);
        public abstract Builder title(String title);
        public abstract Builder differs(boolean differs);
        public abstract Builder leftValue(String leftValue);
        public abstract Builder rightValue(String rightValue);
        public abstract Builder leftSummary(@Nullable String leftSummary);
        public abstract Builder rightSummary(@Nullable String rightSummary);
        public abstract Builder differingFields(List<FingerprintFieldComparisonResponse> differingFields);

        public abstract FingerprintParameterComparisonResponse build();

    }

}
