/*
 * One search hit: its type, title and subtitle, facts to show (name to value), the names of the
 * facts that hold the term, its time, its score against the term and the link to open it.
 */
package app.tormera.core.rest.responses.search;

import app.tormera.core.rest.responses.briefing.BriefingLinkResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

@AutoValue
public abstract class SearchHitResponse {

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("title")
    @Nullable
    public abstract String title();

    @JsonProperty("subtitle")
    @Nullable
    public abstract String subtitle();

    @JsonProperty("facts")
    public abstract Map<String, String> facts();

    @JsonProperty("matched_facts")
    public abstract List<String> matchedFacts();

    @JsonProperty("time")
    @Nullable
    public abstract DateTime time();

    @JsonProperty("score")
    public abstract int score();

    @JsonProperty("link")
    public abstract BriefingLinkResponse link();

    public static SearchHitResponse create(String type,
                                           @Nullable String title,
                                           @Nullable String subtitle,
                                           Map<String, String> facts,
                                           List<String> matchedFacts,
                                           @Nullable DateTime time,
                                           int score,
                                           BriefingLinkResponse link) {
        return new AutoValue_SearchHitResponse(type, title, subtitle, facts, matchedFacts, time, score, link);
    }

}
