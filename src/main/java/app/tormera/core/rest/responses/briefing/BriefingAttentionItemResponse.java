/*
 * Something in a briefing that needs attention: severity, category, subsystem, title, description,
 * how many things it counts, when it happened if known, and a link to where it is handled.
 */
package app.tormera.core.rest.responses.briefing;

import app.tormera.core.briefing.BriefingSeverity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

@AutoValue
public abstract class BriefingAttentionItemResponse {

    @JsonProperty("severity")
    public abstract BriefingSeverity severity();

    @JsonProperty("category")
    public abstract String category();

    @JsonProperty("subsystem")
    public abstract String subsystem();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    public abstract String description();

    @JsonProperty("count")
    public abstract long count();

    @JsonProperty("time")
    @Nullable
    public abstract DateTime time();

    @JsonProperty("link")
    @Nullable
    public abstract BriefingLinkResponse link();

    public static BriefingAttentionItemResponse create(BriefingSeverity severity, String category, String subsystem,
                                                       String title, String description, long count,
                                                       @Nullable DateTime time, @Nullable BriefingLinkResponse link) {
        return new AutoValue_BriefingAttentionItemResponse(severity, category, subsystem, title, description, count,
                time, link);
    }

}
