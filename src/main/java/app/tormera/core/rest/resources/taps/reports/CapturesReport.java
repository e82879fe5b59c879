/*
 * One capture of a tap's status report: its type and interface, whether it runs, the frames it
 * received and dropped in the buffer and on the interface, and the interface's offloads if the tap
 * reads them.
 */
package app.tormera.core.rest.resources.taps.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * AutoValue generates AutoValue_CapturesReport, an immutable value class whose equals, hashCode
 * and toString cover all seven properties. Only offloads may hold null; every other property must
 * be set to a non-null value.
 */
@AutoValue
public abstract class CapturesReport {

    public abstract String captureType();
    public abstract String interfaceName();
    public abstract Boolean isRunning();
    public abstract Long received();
    public abstract Long droppedBuffer();
    public abstract Long droppedInterface();
    @Nullable public abstract List<CaptureOffloadReport> offloads();

    /**
     * Jackson matches the snake_case JSON field names to these parameters by name, so the order of
     * fields in the tap's JSON does not matter.
     */
    @JsonCreator
    public static CapturesReport create(@JsonProperty("capture_type") String captureType,
                                        @JsonProperty("interface_name") String interfaceName,
                                        @JsonProperty("is_running") Boolean isRunning,
                                        @JsonProperty("received") Long received,
                                        @JsonProperty("dropped_buffer") Long droppedBuffer,
                                        @JsonProperty("dropped_interface") Long droppedInterface,
                                        @JsonProperty("offloads") @Nullable List<CaptureOffloadReport> offloads) {
        // Every setter is called before build(), so build() never reports a missing property; a
        // null passed for any property except offloads stops the chain at that setter.
        return builder()
                .captureType(captureType)
                .interfaceName(interfaceName)
                .isRunning(isRunning)
                .received(received)
                .droppedBuffer(droppedBuffer)
                .droppedInterface(droppedInterface)
                .offloads(offloads)
                .build();
    }

    /**
     * Each call returns a new, empty builder, so builders are never shared between reports.
     */
    public static Builder builder() {
        return new AutoValue_CapturesReport.Builder();
    }

    /**
     * AutoValue pairs each setter with the property of the same name. A new property needs an
     * accessor, a setter here and a line in create, or build() throws IllegalStateException.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder captureType(String captureType);
        public abstract Builder interfaceName(String interfaceName);
        public abstract Builder isRunning(Boolean isRunning);
        public abstract Builder received(Long received);
        public abstract Builder droppedBuffer(Long droppedBuffer);
        public abstract Builder droppedInterface(Long droppedInterface);
        public abstract Builder offloads(List<CaptureOffloadReport> offloads);
        public abstract CapturesReport build();
    }

}
