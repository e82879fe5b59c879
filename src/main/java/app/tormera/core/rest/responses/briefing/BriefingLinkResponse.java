/*
 * A link into the web interface: the target view and its parameters (for example uuid).
 */
package app.tormera.core.rest.responses.briefing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
public abstract class BriefingLinkResponse {

    @JsonProperty("target")
    public abstract String target();

    @JsonProperty("parameters")
    public abstract Map<String, String> parameters();

    public static BriefingLinkResponse create(String target, Map<String, String> parameters) {
        return new AutoValue_BriefingLinkResponse(target, parameters);
    }

}
