/*
 * A disconnection anomaly as the web interface shows it: tap, type, access point and client,
 * when it was seen and whether it is still going on, its counts and signal strengths, reason codes,
 * frame types, sample clients and the first monitored network of its BSSID.
 */
package app.tormera.core.rest.responses.dot11.disco;

import app.tormera.core.rest.responses.dot11.Dot11MacLinkMetadataResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class DiscoAnomalyDetailsResponse {

    /**
     * equals compares every property, not only uuid. Two instances with the same uuid but
     * different lastSeen or frameCount are therefore not equal.
     */
    @JsonProperty("uuid")
    public abstract UUID uuid();

    @JsonProperty("tap_uuid")
    public abstract UUID tapUuid();

    @JsonProperty("tap_name")
    @Nullable
    public abstract String tapName();

    /**
     * anomalyType and anomalyTitle are both required strings, passed separately.
     */
    @JsonProperty("anomaly_type")
    public abstract String anomalyType();

    @JsonProperty("anomaly_title")
    public abstract String anomalyTitle();

    @JsonProperty("bssid")
    public abstract Dot11MacLinkMetadataResponse bssid();

    /**
     * Nullable, unlike bssid, so an anomaly can be reported without a client.
     */
    @JsonProperty("client")
    @Nullable
    public abstract Dot11MacLinkMetadataResponse client();

    @JsonProperty("first_seen")
    public abstract DateTime firstSeen();

    @JsonProperty("last_seen")
    public abstract DateTime lastSeen();

    /**
     * A boolean accessor named isActive would become the key "active" under Jackson's default bean
     * naming. The explicit key keeps it "is_active".
     */
    @JsonProperty("is_active")
    public abstract boolean isActive();

    /**
     * frameCount and framesFromBssid are separate longs, and nothing here ties one to the other.
     */
    @JsonProperty("frame_count")
    public abstract long frameCount();

    @JsonProperty("frames_from_bssid")
    public abstract long framesFromBssid();

    /**
     * peak and threshold are independently nullable, so code that compares them must handle either
     * being null.
     */
    @JsonProperty("peak")
    @Nullable
    public abstract Integer peak();

    @JsonProperty("threshold")
    @Nullable
    public abstract Integer threshold();

    /**
     * Nullable Doubles, unlike the Float used for signal strength in the connection frame
     * response.
     */
    @JsonProperty("signal_strength")
    @Nullable
    public abstract Double signalStrength();

    @JsonProperty("reference_signal_strength")
    @Nullable
    public abstract Double referenceSignalStrength();

    /**
     * reasonCodes, frameTypes and sampleClients are required. An anomaly with none of them needs
     * empty lists, because null is rejected.
     */
    @JsonProperty("reason_codes")
    public abstract List<DiscoAnomalyReasonCodeResponse> reasonCodes();

    @JsonProperty("frame_types")
    public abstract List<String> frameTypes();

    @JsonProperty("sample_clients")
    public abstract List<String> sampleClients();

    /**
     * monitoredNetworkUuid and monitoredNetworkSsid are passed separately, and no check ties one
     * being null to the other.
     */
    @JsonProperty("monitored_network_uuid")
    @Nullable
    public abstract UUID monitoredNetworkUuid();

    @JsonProperty("monitored_network_ssid")
    @Nullable
    public abstract String monitoredNetworkSsid();

    public static DiscoAnomalyDetailsResponse create(UUID uuid,
                                                      UUID tapUuid,
                                                      @Nullable String tapName,
                                                      String anomalyType,
                                                      String anomalyTitle,
                                                      Dot11MacLinkMetadataResponse bssid,
                                                      @Nullable Dot11MacLinkMetadataResponse client,
                                                      DateTime firstSeen,
                                                      DateTime lastSeen,
                                                      boolean isActive,
                                                      long frameCount,
                                                      long framesFromBssid,
                                                      @Nullable Integer peak,
                                                      @Nullable Integer threshold,
                                                      @Nullable Double signalStrength,
                                                      @Nullable Double referenceSignalStrength,
                                                      List<DiscoAnomalyReasonCodeResponse> reasonCodes,
                                                      List<String> frameTypes,
                                                      List<String> sampleClients,
                                                      @Nullable UUID monitoredNetworkUuid,
                                                      @Nullable String monitoredNetworkSsid) {
        // Reordering the accessors above changes the generated constructor's parameter order.
        // Adjacent same-typed pairs, such as peak and threshold, would then swap without a compile
        // error.
        return new AutoValue_DiscoAnomalyDetailsResponse(uuid, tapUuid, tapName, anomalyType, anomalyTitle, bssid, client, firstSeen, lastSeen, isActive, frameCount, framesFromBssid, peak, threshold, signalStrength, referenceSignalStrength, reasonCodes, frameTypes, sampleClients, monitoredNetworkUuid, monitoredNetworkSsid);
    }

}
