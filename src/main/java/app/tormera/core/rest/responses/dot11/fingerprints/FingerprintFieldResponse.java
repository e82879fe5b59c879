/*
 * An immutable AutoValue name and value pair for one field decoded from a parameter. Both
 * properties are required, so the builder rejects null for either.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class FingerprintFieldResponse {

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("value")
    public abstract String value();

    /**
     * Sets both required properties through the generated builder.
     */
    public static FingerprintFieldResponse create(final String name, final String value) {
        return builder()
                .name(name)
                .value(value)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_FingerprintFieldResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder name(String name);
        public abstract Builder value(String value);

        public abstract FingerprintFieldResponse build();

    }

}
