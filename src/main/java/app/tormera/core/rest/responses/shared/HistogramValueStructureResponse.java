/*
 * One cell of a table histogram: the value, its type (which tells the interface how to show it)
 * and optional metadata for that display, such as the details of a MAC address.
 */
package app.tormera.core.rest.responses.shared;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

@AutoValue
public abstract class HistogramValueStructureResponse {

    @JsonProperty("value")
    public abstract Object value();

    @JsonProperty("type")
    public abstract HistogramValueType type();

    @JsonProperty("metadata")
    @Nullable
    public abstract Object metadata();

    public static HistogramValueStructureResponse create(Object value, HistogramValueType type, @Nullable Object metadata) {
        return builder()
                .value(value)
                .type(type)
                .metadata(metadata)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_HistogramValueStructureResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder value(Object value);
        public abstract Builder type(HistogramValueType type);
        public abstract Builder metadata(@Nullable Object metadata);
        public abstract HistogramValueStructureResponse build();
    }

}
