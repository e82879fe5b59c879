/*
 * One event of a timeline: when it happened, what kind of change it was, and the SSIDs,
 * fingerprints and taps it holds (each at most list_limit values).
 */
package app.tormera.core.rest.responses.timelines;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class TimelineEventDetailsResponse {

    @JsonProperty("timestamp")
    public abstract DateTime timestamp();

    @JsonProperty("event_type")
    public abstract String eventType();

    @JsonProperty("ssids")
    public abstract List<String> ssids();

    @JsonProperty("fingerprints")
    public abstract List<String> fingerprints();

    @JsonProperty("taps")
    public abstract List<UUID> taps();

    public static TimelineEventDetailsResponse create(DateTime timestamp,
                                                      String eventType,
                                                      List<String> ssids,
                                                      List<String> fingerprints,
                                                      List<UUID> taps) {
        return new AutoValue_TimelineEventDetailsResponse(timestamp, eventType, ssids, fingerprints, taps);
    }

}
