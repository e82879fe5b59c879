/*
 * The signal strength every tap recorded of the source in every time bucket.
 */
package app.tormera.core.rest.responses.floorplans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class TrilaterationTimelineResponse {

    @JsonProperty("signal_strengths")
    public abstract Map<DateTime, Map<UUID, Double>> signalStrengths();

    public static TrilaterationTimelineResponse create(
            Map<DateTime, Map<UUID, Double>> signalStrengths) {
        return new AutoValue_TrilaterationTimelineResponse(signalStrengths);
    }

}
