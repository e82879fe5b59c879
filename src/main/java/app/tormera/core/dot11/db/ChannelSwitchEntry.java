/*
 * One row of dot11_channel_switches: the frames a tap recorded within a report interval that
 * announced the same channel switch of a BSSID, with the anomalies found in them, the outcome once
 * judged and their signal strength.
 */
package app.tormera.core.dot11.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class ChannelSwitchEntry {

    public abstract long id();
    public abstract UUID tapUuid();
    public abstract String bssid();
    public abstract String frameType();
    public abstract String announcementType();
    public abstract int switchMode();
    /**
     * frequency, newOperatingClass and newFrequency are optional and come back null when the
     * builder never set them. newChannel is a plain int and is always present.
     */
    @Nullable public abstract Integer frequency();
    @Nullable public abstract Integer newOperatingClass();
    public abstract int newChannel();
    @Nullable public abstract Integer newFrequency();
    public abstract int countMin();
    public abstract int countMax();
    public abstract long frameCount();
    public abstract int peakFramesPerSecond();
    public abstract int timestampRepetitions();
    public abstract long timestampMismatchFrames();
    public abstract long interleavedBeacons();
    public abstract long trailingElementFrames();
    /**
     * anomalies is required, so an announcement without anomalies needs an empty list, not null.
     */
    public abstract List<String> anomalies();
    /**
     * outcome stays null until the announcement has been judged, so readers must check it for
     * null.
     */
    @Nullable public abstract String outcome();
    /**
     * The three signal strength values are nullable independently of each other. Nothing here
     * ensures that min is at most max, or that all three are set together.
     */
    @Nullable public abstract Integer signalStrengthMin();
    @Nullable public abstract Integer signalStrengthMax();
    @Nullable public abstract Float signalStrengthAverage();
    public abstract DateTime createdAt();

    /**
     * Each call returns a fresh builder. Every required property must be set before build(),
     * including primitive ones such as id and frameCount.
     */
    public static Builder builder() {
        return new AutoValue_ChannelSwitchEntry.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(long id);
        public abstract Builder tapUuid(UUID tapUuid);
        public abstract Builder bssid(String bssid);
        public abstract Builder frameType(String frameType);
        public abstract Builder announcementType(String announcementType);
        public abstract Builder switchMode(int switchMode);
        public abstract Builder frequency(@Nullable Integer frequency);
        public abstract Builder newOperatingClass(@Nullable Integer newOperatingClass);
        public abstract Builder newChannel(int newChannel);
        public abstract Builder newFrequency(@Nullable Integer newFrequency);
        public abstract Builder countMin(int countMin);
        public abstract Builder countMax(int countMax);
        public abstract Builder frameCount(long frameCount);
        public abstract Builder peakFramesPerSecond(int peakFramesPerSecond);
        public abstract Builder timestampRepetitions(int timestampRepetitions);
        public abstract Builder timestampMismatchFrames(long timestampMismatchFrames);
        public abstract Builder interleavedBeacons(long interleavedBeacons);
        public abstract Builder trailingElementFrames(long trailingElementFrames);
        public abstract Builder anomalies(List<String> anomalies);
        public abstract Builder outcome(@Nullable String outcome);
        public abstract Builder signalStrengthMin(@Nullable Integer signalStrengthMin);
        public abstract Builder signalStrengthMax(@Nullable Integer signalStrengthMax);
        public abstract Builder signalStrengthAverage(@Nullable Float signalStrengthAverage);
        public abstract Builder createdAt(DateTime createdAt);
        /**
         * build() throws IllegalStateException naming any required property left unset. A property
         * added here must therefore also be set on every code path that builds an entry.
         */
        public abstract ChannelSwitchEntry build();
    }

}
