/*
 * Summary of one location of a tenant: its taps, active detection alerts, environment data,
 * timezone, coordinates and floors.
 */
package app.tormera.core.rest.responses.locations;

import app.tormera.core.rest.responses.alerts.DetectionAlertDetailsResponse;
import app.tormera.core.rest.responses.taps.TapHighLevelInformationDetailsResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class LocationSummaryResponse {

    @JsonProperty("id")
    public abstract UUID id();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    /**
     * This count is supplied separately from taps(). Nothing here ties it to taps().size(), so the
     * two can differ.
     */
    @JsonProperty("tap_count")
    public abstract int tapCount();

    /**
     * Like tap_count, this is an independent int and is not derived from alerts().size().
     */
    @JsonProperty("alert_count")
    public abstract int alertCount();

    @JsonProperty("alerts")
    public abstract List<DetectionAlertDetailsResponse> alerts();

    @JsonProperty("timezone")
    @Nullable
    public abstract String timezone();

    @JsonProperty("environment")
    @Nullable
    public abstract LocationEnvironmentDataResponse environment();

    /**
     * Boxed Double so that a location without coordinates carries null instead of 0.0, which would
     * be a real point on the map.
     */
    @JsonProperty("longitude")
    @Nullable
    public abstract Double longitude();

    @JsonProperty("latitude")
    @Nullable
    public abstract Double latitude();

    @JsonProperty("taps")
    public abstract List<TapHighLevelInformationDetailsResponse> taps();

    @JsonProperty("floors")
    public abstract List<LocationFloorDetailsResponse> floors();

    /**
     * Primitive, so it is always present in the JSON as true or false and can never be null.
     */
    @JsonProperty("environmental_alert_eventing_enabled")
    public abstract boolean environmentalAlertEventingEnabled();

    @JsonProperty("created_at")
    public abstract DateTime createdAt();

    @JsonProperty("updated_at")
    public abstract DateTime updatedAt();

    /**
     * Copies each argument into the builder one to one. Several neighbouring parameters share a
     * type: tapCount and alertCount are both int, and longitude and latitude are both Double, with
     * longitude first. A swapped call such as create(..., 2, 5, ...) for 5 taps and 2 alerts
     * compiles and silently reports the counts reversed.
     */
    public static LocationSummaryResponse create(UUID id,
                                                 String name,
                                                 @Nullable String description,
                                                 int tapCount,
                                                 int alertCount,
                                                 List<DetectionAlertDetailsResponse> alerts,
                                                 @Nullable String timezone,
                                                 @Nullable LocationEnvironmentDataResponse environment,
                                                 @Nullable Double longitude,
                                                 @Nullable Double latitude,
                                                 List<TapHighLevelInformationDetailsResponse> taps,
                                                 List<LocationFloorDetailsResponse> floors,
                                                 boolean environmentalAlertEventingEnabled,
                                                 DateTime createdAt,
                                                 DateTime updatedAt) {
        return builder()
                .id(id)
                .name(name)
                .description(description)
                .tapCount(tapCount)
                .alertCount(alertCount)
                .alerts(alerts)
                .timezone(timezone)
                .environment(environment)
                .longitude(longitude)
                .latitude(latitude)
                .taps(taps)
                .floors(floors)
                .environmentalAlertEventingEnabled(environmentalAlertEventingEnabled)
                .createdAt(createdAt)
                .updatedAt(updatedAt)
                .build();
    }

    /**
     * Each call returns a new, empty generated builder, so builders are never shared between
     * responses.
     */
    public static Builder builder() {
        return new AutoValue_LocationSummaryResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(UUID id);
        public abstract Builder name(String name);
        public abstract Builder description(String description);
        public abstract Builder tapCount(int tapCount);
        public abstract Builder alertCount(int alertCount);
        public abstract Builder alerts(List<DetectionAlertDetailsResponse> alerts);
        public abstract Builder timezone(String timezone);
        public abstract Builder environment(LocationEnvironmentDataResponse environment);
        public abstract Builder longitude(Double longitude);
        public abstract Builder latitude(Double latitude);
        public abstract Builder taps(List<TapHighLevelInformationDetailsResponse> taps);
        public abstract Builder floors(List<LocationFloorDetailsResponse> floors);
        public abstract Builder environmentalAlertEventingEnabled(boolean environmentalAlertEventingEnabled);
        public abstract Builder createdAt(DateTime createdAt);
        public abstract Builder updatedAt(DateTime updatedAt);
        /**
         * Throws IllegalStateException if any required property (id, name, counts, lists, flag,
         * timestamps) was never set. The nullable ones may be left unset.
         */
        public abstract LocationSummaryResponse build();
    }

}
