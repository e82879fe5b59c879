/*
 * A monitored network that expects a BSSID.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.UUID;

/**
 * Immutable value with two required properties.
 */
@AutoValue
public abstract class BssidMonitoredNetworkResponse {

    @JsonProperty("uuid")
    public abstract UUID uuid();

    @JsonProperty("ssid")
    public abstract String ssid();

    /**
     * The generated constructor throws NullPointerException when uuid or ssid is null.
     */
    public static BssidMonitoredNetworkResponse create(
            UUID uuid,
            String ssid) {
        return new AutoValue_BssidMonitoredNetworkResponse(uuid, ssid);
    }

}
