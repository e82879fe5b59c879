/*
 * One entry of a tap's engagement log: when it happened and what the tap did.
 */
package app.tormera.core.rest.resources.taps.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

@AutoValue
public abstract class EngagementLogReport {

    public abstract DateTime timestamp();
    public abstract String message();

    @JsonCreator
    public static EngagementLogReport create(@JsonProperty("timestamp") DateTime timestamp,
                                             @JsonProperty("message") String message) {
        return new AutoValue_EngagementLogReport(timestamp, message);
    }

}
