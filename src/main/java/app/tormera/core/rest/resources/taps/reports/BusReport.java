/*
 * One bus of a tap, which carries captured frames to their processors: its name and the frames it
 * processed.
 */
package app.tormera.core.rest.resources.taps.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class BusReport {

    public abstract String name();
    public abstract TotalWithAverage processedFrames();

    @JsonCreator
    public static BusReport create(@JsonProperty("name") String name,
                                   @JsonProperty("processed_frames") TotalWithAverage processedFrames) {
        return new AutoValue_BusReport(name, processedFrames);
    }

}
