/*
 * An 802.11 reason code with its name.
 */
package app.tormera.core.rest.responses.dot11.disco;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * AutoValue generates the immutable subclass. The code is a required int and the name a required
 * string, so a null name passed to create throws a NullPointerException.
 */
@AutoValue
public abstract class DiscoAnomalyReasonCodeResponse {

    @JsonProperty("code")
    public abstract int code();

    @JsonProperty("name")
    public abstract String name();

    public static DiscoAnomalyReasonCodeResponse create(int code,
                                                         String name) {
        return new AutoValue_DiscoAnomalyReasonCodeResponse(code, name);
    }

}
