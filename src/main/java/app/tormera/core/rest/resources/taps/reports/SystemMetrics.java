/*
 * The load of the machine a tap runs on: CPU load and memory in bytes.
 */
package app.tormera.core.rest.resources.taps.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class SystemMetrics {

    public abstract double cpuLoad();
    public abstract long memoryTotal();
    public abstract long memoryFree();

    @JsonCreator
    public static SystemMetrics create(@JsonProperty("cpu_load") double cpuLoad,
                                       @JsonProperty("memory_total") long memoryTotal,
                                       @JsonProperty("memory_free") long memoryFree) {
        return new AutoValue_SystemMetrics(cpuLoad, memoryTotal, memoryFree);
    }

}
