/*
 * One offload feature of a capture's network interface (for example "gro") and whether it is on.
 * Offloads that are on change frames before the capture sees them.
 */
package app.tormera.core.rest.resources.taps.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class CaptureOffloadReport {

    public abstract String name();
    public abstract boolean isEnabled();

    @JsonCreator
    public static CaptureOffloadReport create(@JsonProperty("name") String name,
                                              @JsonProperty("is_enabled") boolean isEnabled) {
        return new AutoValue_CaptureOffloadReport(name, isEnabled);
    }

}
