/*
 * Weather and environmental alerts at the coordinates of a location.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Immutable value in which alerts is the only required property and every reading may be null.
 */
@AutoValue
public abstract class LocationEnvironmentDataResponse {

    @JsonProperty("station_id")
    @Nullable
    public abstract String stationId();

    /**
     * Raw observation text, kept as a string and not parsed in this class.
     */
    @JsonProperty("metar")
    @Nullable
    public abstract String metar();

    @JsonProperty("condition")
    @Nullable
    public abstract LocationEnvironmentConditionDetailsResponse condition();

    @JsonProperty("temperature")
    @Nullable
    public abstract Double temperature();

    /**
     * The readings are boxed so that a missing one is null rather than zero, since zero is a real
     * value, for example a wind direction of 0.
     */
    @JsonProperty("wind_direction")
    @Nullable
    public abstract Integer windDirection();

    @JsonProperty("wind_speed")
    @Nullable
    public abstract Double windSpeed();

    @JsonProperty("wind_gust")
    @Nullable
    public abstract Double windGust();

    @JsonProperty("visibility")
    @Nullable
    public abstract Double visibility();

    /**
     * Not nullable, so a location with no alerts must be given an empty list rather than null.
     */
    @JsonProperty("alerts")
    public abstract List<LocationEnvironmentAlertDetailsResponse> alerts();

    /**
     * A null alerts list makes the generated constructor throw NullPointerException, and every
     * other argument is stored as given. Because temperature, windSpeed, windGust and visibility
     * are all Double, passing them out of order would not be caught by the compiler.
     */
    public static LocationEnvironmentDataResponse create(
            @Nullable String stationId,
            @Nullable String metar,
            @Nullable LocationEnvironmentConditionDetailsResponse condition,
            @Nullable Double temperature,
            @Nullable Integer windDirection,
            @Nullable Double windSpeed,
            @Nullable Double windGust,
            @Nullable Double visibility,
            List<LocationEnvironmentAlertDetailsResponse> alerts) {
        return new AutoValue_LocationEnvironmentDataResponse(stationId, metar, condition, temperature, windDirection, windSpeed, windGust, visibility, alerts);
    }

}
