/*
 * What is known about the BSSIDs of one access point and about likely further BSSIDs of it.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class AccessPointBssidsResponse {

    @JsonProperty("bssids")
    public abstract List<AccessPointBssidResponse> bssids();

    @JsonProperty("similar_bssids")
    public abstract List<AccessPointBssidResponse> similarBssids();

    @JsonProperty("limited")
    public abstract boolean limited();

    public static AccessPointBssidsResponse create(
            List<AccessPointBssidResponse> bssids,
            List<AccessPointBssidResponse> similarBssids,
            boolean limited) {
        return new AutoValue_AccessPointBssidsResponse(bssids, similarBssids, limited);
    }

}
