/*
 * A counter of a tap's status report: the total since the tap started and the average per second.
 */
package app.tormera.core.rest.resources.taps.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class TotalWithAverage {

    public abstract long total();
    public abstract long average();

    @JsonCreator
    public static TotalWithAverage create(@JsonProperty("total") long total,
                                          @JsonProperty("average") long average) {
        return new AutoValue_TotalWithAverage(total, average);
    }

}
