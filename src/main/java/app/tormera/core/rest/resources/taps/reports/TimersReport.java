/*
 * A timer of a tap's status report: mean and 99th percentile of the timed runs, in milliseconds.
 */
package app.tormera.core.rest.resources.taps.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class TimersReport {

    public abstract double mean();
    public abstract double p99();

    @JsonCreator
    public static TimersReport create(@JsonProperty("mean") double mean,
                                      @JsonProperty("p99") double p99) {
        return new AutoValue_TimersReport(mean, p99);
    }

}
