/*
 * The activity of a timeline over time: the bucket size (a Bucketing type name) and the number of
 * events per bucket, keyed by the bucket's start.
 */
package app.tormera.core.rest.responses.timelines;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
public abstract class TimelineActivityHistogramResponse {

    @JsonProperty("bucketing")
    public abstract String bucketing();

    @JsonProperty("values")
    public abstract Map<String, Long> values();

    public static TimelineActivityHistogramResponse create(String bucketing, Map<String, Long> values) {
        return new AutoValue_TimelineActivityHistogramResponse(bucketing, values);
    }

}
