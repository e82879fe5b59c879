/*
 * A BSSID that belongs to a monitored network (one row of dot11_monitored_networks_bssids), with the
 * fingerprint resolution its fingerprints are compared at. Built through the nested Builder.
 */
package app.tormera.core.dot11.db.monitoring;

import app.tormera.core.dot11.fingerprints.FingerprintResolution;

import com.google.auto.value.AutoValue;

import java.util.UUID;

@AutoValue
public abstract class MonitoredBSSID {

    /**
     * Both id and monitoredNetworkId are primitive longs: they can never be null, but the builder
     * still requires each to be set.
     */
    public abstract long id();
    public abstract long monitoredNetworkId();
    public abstract UUID uuid();
    public abstract String bssid();
    public abstract FingerprintResolution fingerprintResolution();

    /**
     * Both id and monitoredNetworkId are long, so passing them in swapped order still compiles;
     * the argument order matches the accessors above.
     */
    public static MonitoredBSSID create(final long id,
                                        final long monitoredNetworkId,
                                        final UUID uuid,
                                        final String bssid,
                                        final FingerprintResolution fingerprintResolution) {
        return builder()
                .id(id)
                .monitoredNetworkId(monitoredNetworkId)
                .uuid(uuid)
                .bssid(bssid)
                .fingerprintResolution(fingerprintResolution)
                .build();
    }

    public static Builder builder() {
        // The generated builder holds the values until build checks them and creates the instance.
        return new AutoValue_MonitoredBSSID.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(long id);
        public abstract Builder monitoredNetworkId(long monitoredNetworkId);
        public abstract Builder uuid(UUID uuid);
        public abstract Builder bssid(String bssid);
        public abstract Builder fingerprintResolution(FingerprintResolution fingerprintResolution);
        public abstract MonitoredBSSID build();
    }

}
