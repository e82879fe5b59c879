/*
 * A channel frequency (MHz) that a monitored network is expected to use (one row of
 * dot11_monitored_networks_channels).
 */
package app.tormera.core.dot11.db.monitoring;

import com.google.auto.value.AutoValue;

import java.util.UUID;

@AutoValue
public abstract class MonitoredChannel {

    public abstract long id();
    public abstract long monitoredNetworkId();
    public abstract UUID uuid();
    public abstract long frequency();

    public static MonitoredChannel create(final long id,
                                          final long monitoredNetworkId,
                                          final UUID uuid,
                                          final long frequency) {
        return new AutoValue_MonitoredChannel(id, monitoredNetworkId, uuid, frequency);
    }

}
