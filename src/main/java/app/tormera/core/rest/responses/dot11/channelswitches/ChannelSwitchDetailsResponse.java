/*
 * One recorded channel switch announcement as the REST API returns it, with the tap that recorded
 * it, the BSSID's link metadata and the monitored network the BSSID belongs to, if any.
 */
package app.tormera.core.rest.responses.dot11.channelswitches;

import app.tormera.core.rest.responses.dot11.Dot11MacLinkMetadataResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * AutoValue generates the immutable subclass, whose equals and hashCode cover all twenty-seven
 * properties, so two announcements that differ only in, say, frameCount are not equal. Instances
 * come from create or from the builder, and both end in the same build().
 */
@AutoValue
public abstract class ChannelSwitchDetailsResponse {

    @JsonProperty("id")
    public abstract long id();

    @JsonProperty("tap_uuid")
    public abstract UUID tapUuid();

    /**
     * Nullable, so a tap without a name is passed through as null. tapUuid beside it must always
     * be set.
     */
    @JsonProperty("tap_name")
    @Nullable
    public abstract String tapName();

    /**
     * Required: a null timestamp makes build() fail.
     */
    @JsonProperty("timestamp")
    public abstract DateTime timestamp();

    /**
     * A nested metadata object rather than a plain address string, and required like timestamp.
     */
    @JsonProperty("bssid")
    public abstract Dot11MacLinkMetadataResponse bssid();

    @JsonProperty("frame_type")
    public abstract String frameType();

    @JsonProperty("announcement_type")
    public abstract String announcementType();

    /**
     * A primitive int is always present, unlike the boxed Integer fields around it, which can
     * carry null.
     */
    @JsonProperty("switch_mode")
    public abstract int switchMode();

    /**
     * Boxed and nullable so that an absent frequency stays null instead of turning into 0.
     */
    @JsonProperty("frequency")
    @Nullable
    public abstract Integer frequency();

    @JsonProperty("new_operating_class")
    @Nullable
    public abstract Integer newOperatingClass();

    /**
     * newChannel is a required int, while newOperatingClass and newFrequency around it may be
     * null.
     */
    @JsonProperty("new_channel")
    public abstract int newChannel();

    @JsonProperty("new_frequency")
    @Nullable
    public abstract Integer newFrequency();

    /**
     * countMin and countMax are adjacent ints in create and in the builder chain. Swapping them at
     * a call site compiles without warning and yields a wrong object.
     */
    @JsonProperty("count_min")
    public abstract int countMin();

    @JsonProperty("count_max")
    public abstract int countMax();

    /**
     * A long, while peakFramesPerSecond below is an int.
     */
    @JsonProperty("frame_count")
    public abstract long frameCount();

    @JsonProperty("peak_frames_per_second")
    public abstract int peakFramesPerSecond();

    @JsonProperty("timestamp_repetitions")
    public abstract int timestampRepetitions();

    @JsonProperty("timestamp_mismatch_frames")
    public abstract long timestampMismatchFrames();

    @JsonProperty("interleaved_beacons")
    public abstract long interleavedBeacons();

    @JsonProperty("trailing_element_frames")
    public abstract long trailingElementFrames();

    /**
     * Required. An announcement without anomalies needs an empty list, because null is rejected by
     * the builder's setter.
     */
    @JsonProperty("anomalies")
    public abstract List<String> anomalies();

    /**
     * Nullable, unlike anomalies, so an announcement can carry anomalies with no outcome.
     */
    @JsonProperty("outcome")
    @Nullable
    public abstract String outcome();

    /**
     * The three signal strength values are independently nullable, and nothing here checks that
     * min does not exceed max.
     */
    @JsonProperty("signal_strength_min")
    @Nullable
    public abstract Integer signalStrengthMin();

    @JsonProperty("signal_strength_max")
    @Nullable
    public abstract Integer signalStrengthMax();

    @JsonProperty("signal_strength_average")
    @Nullable
    public abstract Float signalStrengthAverage();

    /**
     * monitoredNetworkUuid and monitoredNetworkSsid are set separately, and no check here ties one
     * being null to the other.
     */
    @JsonProperty("monitored_network_uuid")
    @Nullable
    public abstract UUID monitoredNetworkUuid();

    @JsonProperty("monitored_network_ssid")
    @Nullable
    public abstract String monitoredNetworkSsid();

    /**
     * Takes all twenty-seven properties positionally and hands them to the builder, so argument
     * order is the only thing that keeps the values in the right fields. Adding a property means
     * extending this list, the chain below and the Builder together.
     */
    public static ChannelSwitchDetailsResponse create(long id, UUID tapUuid, String tapName, DateTime timestamp,
                                                      Dot11MacLinkMetadataResponse bssid, String frameType,
                                                      String announcementType, int switchMode, Integer frequency,
                                                      Integer newOperatingClass, int newChannel, Integer newFrequency,
                                                      int countMin, int countMax, long frameCount, int peakFramesPerSecond,
                                                      int timestampRepetitions, long timestampMismatchFrames,
                                                      long interleavedBeacons, long trailingElementFrames,
                                                      List<String> anomalies, String outcome, Integer signalStrengthMin,
                                                      Integer signalStrengthMax, Float signalStrengthAverage,
                                                      UUID monitoredNetworkUuid, String monitoredNetworkSsid) {
        // Every property is set here, so build() cannot fail for a missing value. It still throws
        // a NullPointerException when a null reaches a setter of a property without @Nullable,
        // such as tapUuid or anomalies.
        return builder()
                .id(id)
                .tapUuid(tapUuid)
                .tapName(tapName)
                .timestamp(timestamp)
                .bssid(bssid)
                .frameType(frameType)
                .announcementType(announcementType)
                .switchMode(switchMode)
                .frequency(frequency)
                .newOperatingClass(newOperatingClass)
                .newChannel(newChannel)
                .newFrequency(newFrequency)
                .countMin(countMin)
                .countMax(countMax)
                .frameCount(frameCount)
                .peakFramesPerSecond(peakFramesPerSecond)
                .timestampRepetitions(timestampRepetitions)
                .timestampMismatchFrames(timestampMismatchFrames)
                .interleavedBeacons(interleavedBeacons)
                .trailingElementFrames(trailingElementFrames)
                .anomalies(anomalies)
                .outcome(outcome)
                .signalStrengthMin(signalStrengthMin)
                .signalStrengthMax(signalStrengthMax)
                .signalStrengthAverage(signalStrengthAverage)
                .monitoredNetworkUuid(monitoredNetworkUuid)
                .monitoredNetworkSsid(monitoredNetworkSsid)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_ChannelSwitchDetailsResponse.Builder();
    }

    /**
     * Each setter returns the builder for chaining. Calling a setter again overwrites the earlier
     * value.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(long id);
        public abstract Builder tapUuid(UUID tapUuid);
        public abstract Builder tapName(String tapName);
        public abstract Builder timestamp(DateTime timestamp);
        public abstract Builder bssid(Dot11MacLinkMetadataResponse bssid);
        public abstract Builder frameType(String frameType);
        public abstract Builder announcementType(String announcementType);
        public abstract Builder switchMode(int switchMode);
        public abstract Builder frequency(Integer frequency);
        public abstract Builder newOperatingClass(Integer newOperatingClass);
        public abstract Builder newChannel(int newChannel);
        public abstract Builder newFrequency(Integer newFrequency);
        public abstract Builder countMin(int countMin);
        public abstract Builder countMax(int countMax);
        public abstract Builder frameCount(long frameCount);
        public abstract Builder peakFramesPerSecond(int peakFramesPerSecond);
        public abstract Builder timestampRepetitions(int timestampRepetitions);
        public abstract Builder timestampMismatchFrames(long timestampMismatchFrames);
        public abstract Builder interleavedBeacons(long interleavedBeacons);
        public abstract Builder trailingElementFrames(long trailingElementFrames);
        public abstract Builder anomalies(List<String> anomalies);
        public abstract Builder outcome(String outcome);
        public abstract Builder signalStrengthMin(Integer signalStrengthMin);
        public abstract Builder signalStrengthMax(Integer signalStrengthMax);
        public abstract Builder signalStrengthAverage(Float signalStrengthAverage);
        public abstract Builder monitoredNetworkUuid(UUID monitoredNetworkUuid);
        public abstract Builder monitoredNetworkSsid(String monitoredNetworkSsid);
        /**
         * Checks that every required property was set and returns the immutable value.
         */
        public abstract ChannelSwitchDetailsResponse build();
    }

}
