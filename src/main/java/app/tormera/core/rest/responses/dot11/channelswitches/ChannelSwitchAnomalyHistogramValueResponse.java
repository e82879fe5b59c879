/*
 * One bucket of the anomaly histogram: announcements with anomalies or not followed, in total and per anomaly or outcome.
 */
package app.tormera.core.rest.responses.dot11.channelswitches;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.joda.time.DateTime;

@AutoValue
public abstract class ChannelSwitchAnomalyHistogramValueResponse {

    @JsonProperty("bucket")
    public abstract DateTime bucket();

    @JsonProperty("announcements")
    public abstract long announcements();

    @JsonProperty("types")
    public abstract Map<String, Long> types();

    public static ChannelSwitchAnomalyHistogramValueResponse create(DateTime bucket, long announcements, Map<String, Long> types) {
        return new AutoValue_ChannelSwitchAnomalyHistogramValueResponse(bucket, announcements, types);
    }

}
