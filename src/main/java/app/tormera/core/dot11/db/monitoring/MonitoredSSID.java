/*
 * A monitored network (one row of dot11_monitored_networks): the SSID of a tenant, whether its
 * monitoring is on, one switch per detection method and its channel switch detection settings.
 */
package app.tormera.core.dot11.db.monitoring;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

@AutoValue
public abstract class MonitoredSSID {

    public abstract long id();
    public abstract UUID uuid();
    public abstract UUID organizationId();
    public abstract UUID tenantId();
    public abstract String ssid();
    /**
     * The network-wide switch. The per-method flags below are separate properties, and nothing in
     * this class combines them with it.
     */
    public abstract boolean isEnabled();

    public abstract boolean enabledUnexpectedBSSID();
    public abstract boolean enabledUnexpectedChannel();
    public abstract boolean enabledUnexpectedSecuritySuites();
    public abstract boolean enabledUnexpectedFingerprint();
    public abstract boolean enabledUnexpectedSignalTracks();
    public abstract boolean enabledDiscoMonitor();
    public abstract boolean enabledChannelSwitchMonitor();
    public abstract boolean enabledMultipleChannels();
    public abstract boolean enabledSimilarLookingSSID();
    public abstract boolean enabledSSIDSubstring();
    public abstract boolean enabledClientMonitoring();
    public abstract boolean enabledClientEventing();

    /**
     * A plain int with no range check here; any value passed to the builder is kept as is.
     */
    public abstract int detectionConfigChannelSwitchBurstThreshold();
    /**
     * The only optional property. If it is left unset or set to null, it reads back as null, so
     * callers must check before using the string.
     */
    @Nullable public abstract String detectionConfigChannelSwitchDisabledRules();

    /**
     * Each call returns a new, empty builder, so builders are not shared between instances.
     */
    public static Builder builder() {
        return new AutoValue_MonitoredSSID.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(long id);
        public abstract Builder uuid(UUID uuid);
        public abstract Builder organizationId(UUID organizationId);
        public abstract Builder tenantId(UUID tenantId);
        public abstract Builder ssid(String ssid);
        public abstract Builder isEnabled(boolean isEnabled);
        public abstract Builder enabledUnexpectedBSSID(boolean enabledUnexpectedBSSID);
        public abstract Builder enabledUnexpectedChannel(boolean enabledUnexpectedChannel);
        public abstract Builder enabledUnexpectedSecuritySuites(boolean enabledUnexpectedSecuritySuites);
        public abstract Builder enabledUnexpectedFingerprint(boolean enabledUnexpectedFingerprint);
        public abstract Builder enabledUnexpectedSignalTracks(boolean enabledUnexpectedSignalTracks);
        public abstract Builder enabledDiscoMonitor(boolean enabledDiscoMonitor);
        public abstract Builder enabledChannelSwitchMonitor(boolean enabledChannelSwitchMonitor);
        public abstract Builder enabledMultipleChannels(boolean enabledMultipleChannels);
        public abstract Builder enabledSimilarLookingSSID(boolean enabledSimilarLookingSSID);
        public abstract Builder enabledSSIDSubstring(boolean enabledSSIDSubstring);
        public abstract Builder enabledClientMonitoring(boolean enabledClientMonitoring);
        public abstract Builder enabledClientEventing(boolean enabledClientEventing);
        public abstract Builder detectionConfigChannelSwitchBurstThreshold(int detectionConfigChannelSwitchBurstThreshold);
        public abstract Builder detectionConfigChannelSwitchDisabledRules(@Nullable String detectionConfigChannelSwitchDisabledRules);
        public abstract MonitoredSSID build();
    }

}
