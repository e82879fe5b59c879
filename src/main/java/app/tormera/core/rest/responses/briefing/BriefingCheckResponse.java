/*
 * One configuration check of a briefing: its id, status (OK, INFO or WARN), title, an optional
 * explanation and an optional link to where it is configured.
 */
package app.tormera.core.rest.responses.briefing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

@AutoValue
public abstract class BriefingCheckResponse {

    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("status")
    public abstract String status();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonProperty("link")
    @Nullable
    public abstract BriefingLinkResponse link();

    public static BriefingCheckResponse create(String id, String status, String title, @Nullable String description,
                                               @Nullable BriefingLinkResponse link) {
        return new AutoValue_BriefingCheckResponse(id, status, title, description, link);
    }

}
