/*
 * One detection alert as the REST API shows it, with its attributes, the name of the location it
 * was raised at and how often it was raised again after the first time.
 */
package app.tormera.core.rest.responses.alerts;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

import java.util.Map;
import java.util.UUID;

/**
 * Only serialized: the accessor annotations set the JSON names, and create is the only factory,
 * called from Java code.
 */
@AutoValue
public abstract class DetectionAlertDetailsResponse {

    @JsonProperty("uuid")
    public abstract UUID uuid();

    @Schema(description = "The monitored 802.11 network the alert is about. Null for alerts outside of monitored networks.")
    @Nullable
    @JsonProperty("dot11_monitored_network_id")
    public abstract UUID dot11MonitoredNetworkId();

    @JsonProperty("detection_type")
    public abstract String detectionType();

    @JsonProperty("subsystem")
    public abstract String subsystem();

    @JsonProperty("details")
    public abstract String details();

    @JsonProperty("attributes")
    public abstract Map<String, String> attributes();

    @Schema(description = "Name of the location the alert was raised at. Null for alerts without a location.")
    @Nullable
    @JsonProperty("location_name")
    public abstract String locationName();

    @JsonProperty("created_at")
    public abstract DateTime createdAt();

    @JsonProperty("last_seen")
    public abstract DateTime lastSeen();

    /**
     * The count excludes the first occurrence. An alert raised three times in all reports 2 here.
     */
    @Schema(description = "How many times the alert was raised again after it was first raised.")
    @JsonProperty("further_occurrences")
    public abstract long furtherOccurrences();

    /**
     * The arguments follow the order in which the accessors are declared, because AutoValue's
     * generated constructor takes properties in that order. Reordering accessors means reordering
     * this call to match.
     */
    public static DetectionAlertDetailsResponse create(UUID uuid,
                                                       @Nullable UUID dot11MonitoredNetworkId,
                                                       String detectionType,
                                                       String subsystem,
                                                       String details,
                                                       Map<String, String> attributes,
                                                       @Nullable String locationName,
                                                       DateTime createdAt,
                                                       DateTime lastSeen,
                                                       long furtherOccurrences) {
        // The generated constructor throws NullPointerException for null in any property not
        // marked @Nullable, which here is every one except dot11MonitoredNetworkId and
        // locationName.
        return new AutoValue_DetectionAlertDetailsResponse(uuid, dot11MonitoredNetworkId, detectionType, subsystem,
                details, attributes, locationName, createdAt, lastSeen, furtherOccurrences);
    }

}
