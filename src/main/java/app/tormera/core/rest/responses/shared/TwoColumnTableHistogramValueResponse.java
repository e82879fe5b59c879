/*
 * One row of a two-column table histogram: the key cell and the value cell.
 */
package app.tormera.core.rest.responses.shared;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * Immutable AutoValue row of exactly two cells. Each cell carries its own HistogramValueType and
 * metadata, so the key and the value can be displayed differently.
 */
@AutoValue
public abstract class TwoColumnTableHistogramValueResponse {

    /**
     * Required. A row with a missing cell cannot be built.
     */
    @JsonProperty("column_one")
    public abstract HistogramValueStructureResponse columnOne();

    @JsonProperty("column_two")
    public abstract HistogramValueStructureResponse columnTwo();

    public static TwoColumnTableHistogramValueResponse create(HistogramValueStructureResponse columnOne,
                                                              HistogramValueStructureResponse columnTwo) {
        // Passes both cells straight to the builder. Keep the argument order, because both
        // parameters share a type and swapping them still compiles.
        return builder()
                .columnOne(columnOne)
                .columnTwo(columnTwo)
                .build();
    }

    /**
     * Returns a new, empty generated builder on each call.
     */
    public static Builder builder() {
        return new AutoValue_TwoColumnTableHistogramValueResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder columnOne(HistogramValueStructureResponse columnOne);
        public abstract Builder columnTwo(HistogramValueStructureResponse columnTwo);
        /**
         * Throws IllegalStateException if either column was not set.
         */
        public abstract TwoColumnTableHistogramValueResponse build();
    }

}
