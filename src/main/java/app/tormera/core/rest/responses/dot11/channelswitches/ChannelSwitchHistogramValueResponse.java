/*
 * One bucket of the announcement histogram: all announcing frames and those of announcements with anomalies.
 */
package app.tormera.core.rest.responses.dot11.channelswitches;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

/**
 * AutoValue generates the immutable subclass. All three properties are required, so a null bucket
 * passed to create throws a NullPointerException.
 */
@AutoValue
public abstract class ChannelSwitchHistogramValueResponse {

    @JsonProperty("bucket")
    public abstract DateTime bucket();

    @JsonProperty("frame_count")
    public abstract long frameCount();

    /**
     * A separate long that the caller supplies alongside frameCount. Nothing here checks that it
     * stays at or below frameCount.
     */
    @JsonProperty("anomalous_frame_count")
    public abstract long anomalousFrameCount();

    public static ChannelSwitchHistogramValueResponse create(DateTime bucket, long frameCount, long anomalousFrameCount) {
        return new AutoValue_ChannelSwitchHistogramValueResponse(bucket, frameCount, anomalousFrameCount);
    }

}
