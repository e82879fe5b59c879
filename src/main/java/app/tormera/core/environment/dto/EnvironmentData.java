/*
 * Weather and environmental alerts at the coordinates of a location, as the environment service
 * delivers them.
 */
package app.tormera.core.environment.dto;

import jakarta.annotation.Nullable;

import java.util.List;

public record EnvironmentData(@Nullable String stationId,
                              @Nullable String metar,
                              @Nullable Condition condition,
                              @Nullable Double temperature,
                              @Nullable Integer windDirection,
                              @Nullable Double windSpeed,
                              @Nullable Double windGust,
                              @Nullable Double visibility,
                              List<LocationEnvironmentAlertDetails> alerts) {

    // the current weather condition, for example "Thunderstorm", with its severity
    public record Condition(String displayName, @Nullable String severity) {
    }

}
