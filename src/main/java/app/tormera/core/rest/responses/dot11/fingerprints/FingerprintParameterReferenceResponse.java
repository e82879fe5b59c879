/*
 * An immutable AutoValue reference to a parameter by its id and title, used to list the parameters
 * a resolution leaves out.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class FingerprintParameterReferenceResponse {

    @JsonProperty("parameter")
    public abstract String parameter();

    @JsonProperty("title")
    public abstract String title();

    /**
     * FingerprintComparisons.reference fills this from FingerprintParameter.id() and title(). Both
     * values are required.
     */
    public static FingerprintParameterReferenceResponse create(final String parameter, final String title) {
        return builder()
                .parameter(parameter)
                .title(title)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_FingerprintParameterReferenceResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder parameter(String parameter);
        public abstract Builder title(String title);

        public abstract FingerprintParameterReferenceResponse build();

    }

}
