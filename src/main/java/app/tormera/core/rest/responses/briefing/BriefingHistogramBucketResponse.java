/*
 * One bucket of a briefing histogram: its start and its count.
 */
package app.tormera.core.rest.responses.briefing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

/**
 * Written by Jackson as bucket and count. A null bucket start makes create throw, while count is a
 * primitive and can be 0 for an empty bucket.
 */
@AutoValue
public abstract class BriefingHistogramBucketResponse {

    @JsonProperty("bucket")
    public abstract DateTime bucket();

    @JsonProperty("count")
    public abstract long count();

    public static BriefingHistogramBucketResponse create(DateTime bucket, long count) {
        return new AutoValue_BriefingHistogramBucketResponse(bucket, count);
    }

}
