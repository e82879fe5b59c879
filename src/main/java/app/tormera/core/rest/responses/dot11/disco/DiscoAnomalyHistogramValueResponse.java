/*
 * One bucket of the anomaly histogram: the anomalies first seen in it, in total and per type.
 */
package app.tormera.core.rest.responses.dot11.disco;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

import org.joda.time.DateTime;

@AutoValue
public abstract class DiscoAnomalyHistogramValueResponse {

    @JsonProperty("bucket")
    public abstract DateTime bucket();

    @JsonProperty("total")
    public abstract long total();

    @JsonProperty("types")
    public abstract Map<String, Long> types();

    public static DiscoAnomalyHistogramValueResponse create(DateTime bucket,
                                                             long total,
                                                             Map<String, Long> types) {
        return new AutoValue_DiscoAnomalyHistogramValueResponse(bucket, total, types);
    }

}
