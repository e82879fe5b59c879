/*
 * The monitor or simulation histogram: the bucket size and the buckets keyed by time.
 */
package app.tormera.core.rest.responses.dot11.channelswitches;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * AutoValue generates the immutable subclass, and both properties are required.
 */
@AutoValue
public abstract class ChannelSwitchMonitorHistogramResponse {

    /**
     * The width of one bucket in milliseconds, for example 60000 for one-minute buckets.
     */
    @JsonProperty("bucket_size_ms")
    public abstract long bucketSizeMs();

    /**
     * The map keys are DateTime values, the same type that each value holds in its own bucket
     * field. The key and the value are passed separately, and nothing here checks that they agree.
     */
    @JsonProperty("buckets")
    public abstract Map<DateTime, ChannelSwitchMonitorHistogramValueResponse> buckets();

    public static ChannelSwitchMonitorHistogramResponse create(long bucketSizeMs, Map<DateTime, ChannelSwitchMonitorHistogramValueResponse> buckets) {
        return new AutoValue_ChannelSwitchMonitorHistogramResponse(bucketSizeMs, buckets);
    }

}
