/*
 * The stored state of one capture of a tap, as its status reports last told it: type, interface,
 * whether it runs, received and dropped counters, cycle time and the interface's offloads.
 */
package app.tormera.core.taps;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class Capture {

    public abstract UUID uuid();
    public abstract String interfaceName();
    public abstract String captureType();
    public abstract Boolean isRunning();
    public abstract Long received();
    public abstract Long droppedBuffer();
    public abstract Long droppedInterface();
    public abstract Integer cycleTime();
    /**
     * Only this property may be null; a capture built without offloads has null here.
     */
    @Nullable public abstract List<CaptureOffload> offloads();
    public abstract DateTime updatedAt();
    public abstract DateTime createdAt();

    /**
     * Returns the builder that AutoValue generates; each setter returns the same builder, so calls
     * can be chained before build().
     */
    public static Builder builder() {
        return new AutoValue_Capture.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder uuid(UUID uuid);
        public abstract Builder interfaceName(String interfaceName);
        public abstract Builder captureType(String captureType);
        public abstract Builder isRunning(Boolean isRunning);
        public abstract Builder received(Long received);
        public abstract Builder droppedBuffer(Long droppedBuffer);
        public abstract Builder droppedInterface(Long droppedInterface);
        public abstract Builder cycleTime(Integer cycleTime);
        public abstract Builder offloads(List<CaptureOffload> offloads);
        public abstract Builder updatedAt(DateTime updatedAt);
        public abstract Builder createdAt(DateTime createdAt);
        public abstract Capture build();
    }

}
