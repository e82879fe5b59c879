/*
 * One bucket of the monitor or simulation histogram: all announcing frames and those the monitor or simulation highlights.
 */
package app.tormera.core.rest.responses.dot11.channelswitches;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

@AutoValue
public abstract class ChannelSwitchMonitorHistogramValueResponse {

    @JsonProperty("bucket")
    public abstract DateTime bucket();

    @JsonProperty("frame_count")
    public abstract long frameCount();

    @JsonProperty("highlighted_frame_count")
    public abstract long highlightedFrameCount();

    public static ChannelSwitchMonitorHistogramValueResponse create(DateTime bucket, long frameCount, long highlightedFrameCount) {
        return new AutoValue_ChannelSwitchMonitorHistogramValueResponse(bucket, frameCount, highlightedFrameCount);
    }

}
