/*
 * Declares the shape of the per-frame signal response: eighteen abstract accessors, each tagged
 * with the JSON key it is serialized under, plus the static entry points that produce instances
 * through the builder in AutoValue_FrameSignalFrameResponse. create is a one-call path that feeds
 * every argument through the builder's setters and then build, so it obeys the same rules as
 * building step by step. Callers who prefer named steps can call builder() and set values one at a
 * time before build.
 */
package app.tormera.core.rest.responses.dot11.signal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.joda.time.DateTime;

@AutoValue
public abstract class FrameSignalFrameResponse {

    private static final String TIMESTAMP = "timestamp";
    private static final String TRANSMITTER = "transmitter";
    private static final String RECEIVER = "receiver";
    private static final String IS_BROADCAST = "is_broadcast";
    private static final String FRAME_TYPE = "frame_type";
    private static final String REASON_CODE = "reason_code";
    private static final String NEW_CHANNEL = "new_channel";
    private static final String IS_PROTECTED = "is_protected";
    private static final String FRAME_COUNT = "frame_count";
    private static final String SIGNAL = "signal";
    private static final String SIGNAL_MIN = "signal_min";
    private static final String SIGNAL_MAX = "signal_max";
    private static final String SIGNAL_HISTOGRAM = "signal_histogram";
    private static final String REFERENCE = "reference";
    private static final String REFERENCE_MIN = "reference_min";
    private static final String REFERENCE_MAX = "reference_max";
    private static final String DIFFERENCE = "difference";
    private static final String IS_MISMATCH = "is_mismatch";


    @JsonProperty(TIMESTAMP)
    public abstract DateTime timestamp();

    @JsonProperty(TRANSMITTER)
    public abstract String transmitter();

    @Nullable
    @JsonProperty(RECEIVER)
    public abstract String receiver();

    @JsonProperty(IS_BROADCAST)
    public abstract boolean isBroadcast();

    @JsonProperty(FRAME_TYPE)
    public abstract String frameType();

    @Nullable
    @JsonProperty(REASON_CODE)
    public abstract Integer reasonCode();

    @Nullable
    @JsonProperty(NEW_CHANNEL)
    public abstract Integer newChannel();

    @JsonProperty(IS_PROTECTED)
    public abstract boolean isProtected();

    @JsonProperty(FRAME_COUNT)
    public abstract long frameCount();

    @JsonProperty(SIGNAL)
    public abstract double signal();

    @Nullable
    @JsonProperty(SIGNAL_MIN)
    public abstract Integer signalMin();

    @Nullable
    @JsonProperty(SIGNAL_MAX)
    public abstract Integer signalMax();

    @Nullable
    @JsonProperty(SIGNAL_HISTOGRAM)
    public abstract Map<Integer, Long> signalHistogram();

    @Nullable
    @JsonProperty(REFERENCE)
    public abstract Double reference();

    @Nullable
    @JsonProperty(REFERENCE_MIN)
    public abstract Integer referenceMin();

    @Nullable
    @JsonProperty(REFERENCE_MAX)
    public abstract Integer referenceMax();

    @Nullable
    @JsonProperty(DIFFERENCE)
    public abstract Double difference();

    @JsonProperty(IS_MISMATCH)
    public abstract boolean isMismatch();

    /**
     * Sets all eighteen values, so the five primitives are always marked as given and build cannot
     * fail; a null timestamp, transmitter or frameType instead throws NullPointerException from
     * its setter partway through the chain.
     */
    public static FrameSignalFrameResponse create(DateTime timestamp, String transmitter, String receiver, boolean isBroadcast, String frameType, Integer reasonCode, Integer newChannel, boolean isProtected, long frameCount, double signal, Integer signalMin, Integer signalMax, Map<Integer, Long> signalHistogram, Double reference, Integer referenceMin, Integer referenceMax, Double difference, boolean isMismatch) {
        return builder()
                .timestamp(timestamp)
                .transmitter(transmitter)
                .receiver(receiver)
                .isBroadcast(isBroadcast)
                .frameType(frameType)
                .reasonCode(reasonCode)
                .newChannel(newChannel)
                .isProtected(isProtected)
                .frameCount(frameCount)
                .signal(signal)
                .signalMin(signalMin)
                .signalMax(signalMax)
                .signalHistogram(signalHistogram)
                .reference(reference)
                .referenceMin(referenceMin)
                .referenceMax(referenceMax)
                .difference(difference)
                .isMismatch(isMismatch)
                .build();
    }

    /**
     * Returns a new, empty builder on each call, so builders share no state with one another.
     */
    public static Builder builder() {
        return new AutoValue_FrameSignalFrameResponse.Builder();
    }

    /**
     * Every setter returns the builder for chaining, and build throws IllegalStateException naming
     * each required value still missing.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder timestamp(DateTime timestamp);
        public abstract Builder transmitter(String transmitter);
        public abstract Builder receiver(String receiver);
        public abstract Builder isBroadcast(boolean isBroadcast);
        public abstract Builder frameType(String frameType);
        public abstract Builder reasonCode(Integer reasonCode);
        public abstract Builder newChannel(Integer newChannel);
        public abstract Builder isProtected(boolean isProtected);
        public abstract Builder frameCount(long frameCount);
        public abstract Builder signal(double signal);
        public abstract Builder signalMin(Integer signalMin);
        public abstract Builder signalMax(Integer signalMax);
        public abstract Builder signalHistogram(Map<Integer, Long> signalHistogram);
        public abstract Builder reference(Double reference);
        public abstract Builder referenceMin(Integer referenceMin);
        public abstract Builder referenceMax(Integer referenceMax);
        public abstract Builder difference(Double difference);
        public abstract Builder isMismatch(boolean isMismatch);

        public abstract FrameSignalFrameResponse build();
    }
}
