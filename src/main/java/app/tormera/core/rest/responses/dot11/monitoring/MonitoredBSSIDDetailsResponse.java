/*
 * Declares the details of a monitored BSSID as an abstract value type whose accessors carry the
 * JSON keys and API schema text, while the concrete class behind builder() supplies storage,
 * equality and the builder checks. create() funnels all seven values through that builder, so it
 * follows the same rules.
 */
package app.tormera.core.rest.responses.dot11.monitoring;

import app.tormera.core.rest.responses.dot11.Dot11MacAddressResponse;
import app.tormera.core.rest.responses.locations.BssidAccessPointResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

@AutoValue
public abstract class MonitoredBSSIDDetailsResponse {

    @JsonProperty("ssid_uuid")
    public abstract UUID ssidUUID();

    @JsonProperty("uuid")
    public abstract UUID uuid();

    @JsonProperty("mac")
    public abstract Dot11MacAddressResponse mac();

    @JsonProperty("is_online")
    public abstract boolean isOnline();

    @Schema(
            description = "The resolution at which fingerprints recorded for this BSSID are compared to the expected ones.",
            allowableValues = {"HIGH", "MEDIUM", "LOW"}
    )
    @JsonProperty("fingerprint_resolution")
    public abstract String fingerprintResolution();

    @JsonProperty("fingerprints")
    public abstract List<MonitoredFingerprintResponse> fingerprints();

    /**
     * accessPoint is the only accessor here that may return null.
     */
    @Schema(
            description = "The access point of a building that the BSSID is assigned to. Null if it is not assigned.",
            nullable = true
    )
    @Nullable
    @JsonProperty("access_point")
    public abstract BssidAccessPointResponse accessPoint();

    /**
     * Every setter is called, including isOnline, so build() never fails for an unset property
     * here; a null for any argument except accessPoint instead throws NullPointerException from
     * its setter.
     */
    public static MonitoredBSSIDDetailsResponse create(UUID ssidUUID,
                                                       UUID uuid,
                                                       Dot11MacAddressResponse mac,
                                                       boolean isOnline,
                                                       String fingerprintResolution,
                                                       List<MonitoredFingerprintResponse> fingerprints,
                                                       @Nullable BssidAccessPointResponse accessPoint) {
        return builder()
                .ssidUUID(ssidUUID)
                .uuid(uuid)
                .mac(mac)
                .isOnline(isOnline)
                .fingerprintResolution(fingerprintResolution)
                .fingerprints(fingerprints)
                .accessPoint(accessPoint)
                .build();
    }

    /**
     * Returns a fresh, empty builder on each call, so separate callers never share state.
     */
    public static Builder builder() {
        return new AutoValue_MonitoredBSSIDDetailsResponse.Builder();
    }

    /**
     * Setters return the builder for chaining; build() throws IllegalStateException if any
     * property other than accessPoint was not set.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder ssidUUID(UUID ssidUUID);
        public abstract Builder uuid(UUID uuid);
        public abstract Builder mac(Dot11MacAddressResponse mac);
        public abstract Builder isOnline(boolean isOnline);
        public abstract Builder fingerprintResolution(String fingerprintResolution);
        public abstract Builder fingerprints(List<MonitoredFingerprintResponse> fingerprints);
        public abstract Builder accessPoint(BssidAccessPointResponse accessPoint);
        public abstract MonitoredBSSIDDetailsResponse build();
    }

}
