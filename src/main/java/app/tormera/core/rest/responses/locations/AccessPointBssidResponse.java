/*
 * One BSSID of an access point: its SSIDs, when it was last recorded, the monitored networks
 * that expect it and the access point of a building it is assigned to.
 */
package app.tormera.core.rest.responses.locations;

import app.tormera.core.rest.responses.dot11.Dot11MacAddressResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

import org.joda.time.DateTime;

@AutoValue
public abstract class AccessPointBssidResponse {

    @JsonProperty("bssid")
    public abstract Dot11MacAddressResponse bssid();

    @JsonProperty("ssids")
    public abstract List<String> ssids();

    @JsonProperty("last_seen")
    @Nullable
    public abstract DateTime lastSeen();

    @JsonProperty("monitored_networks")
    @Nullable
    public abstract List<BssidMonitoredNetworkResponse> monitoredNetworks();

    @JsonProperty("access_point")
    @Nullable
    public abstract BssidAccessPointResponse accessPoint();

    public static AccessPointBssidResponse create(
            Dot11MacAddressResponse bssid,
            List<String> ssids,
            @Nullable DateTime lastSeen,
            @Nullable List<BssidMonitoredNetworkResponse> monitoredNetworks,
            @Nullable BssidAccessPointResponse accessPoint) {
        return new AutoValue_AccessPointBssidResponse(bssid, ssids, lastSeen, monitoredNetworks, accessPoint);
    }

}
