/*
 * A two-column table histogram: one page of rows, the number of rows on all pages and whether the
 * interface may page through them.
 */
package app.tormera.core.rest.responses.shared;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * Immutable AutoValue type built through create() or the generated builder. Jackson writes the
 * page of rows with its paging facts.
 */
@AutoValue
public abstract class TwoColumnTableHistogramResponse {

    /**
     * A long counting the rows on all pages, so it can exceed values().size(). For example, total
     * 250 with 25 values means one page of 25 out of ten.
     */
    @JsonProperty("total")
    public abstract long total();

    /**
     * Carried as given. Nothing here derives it from total and values().size().
     */
    @JsonProperty("allow_pagination")
    public abstract boolean allowPagination();

    @JsonProperty("values")
    public abstract List<TwoColumnTableHistogramValueResponse> values();

    public static TwoColumnTableHistogramResponse create(long total,
                                                         boolean allowPagination,
                                                         List<TwoColumnTableHistogramValueResponse> values) {
        // Sets all three properties in one step, so build() never finds a missing one here.
        return builder()
                .total(total)
                .allowPagination(allowPagination)
                .values(values)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_TwoColumnTableHistogramResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder total(long total);
        public abstract Builder allowPagination(boolean allowPagination);
        public abstract Builder values(List<TwoColumnTableHistogramValueResponse> values);
        /**
         * Throws IllegalStateException if total, allowPagination or values was not set. Primitives
         * count as required too.
         */
        public abstract TwoColumnTableHistogramResponse build();
    }

}
