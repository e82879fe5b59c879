/*
 * STAND-IN for the outside environment service (weather and environmental alerts at a location's
 * coordinates), which can't be reached here. The time zone is told from the longitude alone, as a
 * whole-hour offset zone. Environment data is read from a local JSON file named by the setting
 * TORMERA_ENVIRONMENT_DATA_FILE: an object keyed by location UUID whose values are EnvironmentData
 * in snake_case, for example
 *   {"<location uuid>": {"station_id": "EDDF", "temperature": 21.5, "condition":
 *     {"display_name": "Thunderstorm", "severity": "Severe"}, "alerts": [{"event": "Storm",
 *     "severity": "Extreme", "effective": "2026-12-25T10:00:00Z", "ends": "2026-12-26T10:00:00Z"}]}}
 * Without the setting or file there is no environment data. Nothing is fetched from anywhere.
 */
package app.tormera.core.environment;

import app.tormera.core.environment.dto.EnvironmentData;
import app.tormera.core.environment.dto.LocationEnvironmentAlertDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.PropertyNamingStrategies;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.datatype.joda.JodaModule;

public class EnvironmentService {

    private static final Logger LOG = LogManager.getLogger(EnvironmentService.class);

    // severities of environmental alerts, weakest first
    private static final List<String> SEVERITIES = List.of("Unknown", "Minor", "Moderate", "Severe", "Extreme");

    private static final JsonMapper JSON = JsonMapper.builder()
            .addModule(new JodaModule())
            .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .build();

    public Optional<ZoneId> getTimezoneAtCoordinates(double longitude, double latitude) {
        if (longitude < -180.0d || longitude > 180.0d || latitude < -90.0d || latitude > 90.0d) {
            return Optional.empty();
        }
        // Etc/GMT zones carry the inverted sign: Etc/GMT-1 is one hour ahead of UTC.
        long hours = Math.round(longitude / 15.0d);
        return Optional.of(ZoneId.of(hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours)));
    }

    public Optional<EnvironmentData> getEnvironmentData(UUID locationId) {
        String file = System.getenv("TORMERA_ENVIRONMENT_DATA_FILE");
        if (file == null || file.isBlank() || !Files.isReadable(Path.of(file))) {
            return Optional.empty();
        }

        try {
            Map<UUID, EnvironmentData> data = JSON.readValue(Files.readString(Path.of(file)),
                    new TypeReference<Map<UUID, EnvironmentData>>() {});
            EnvironmentData environment = data.get(locationId);
            if (environment == null) {
                return Optional.empty();
            }
            return Optional.of(environment.alerts() == null ? new EnvironmentData(environment.stationId(),
                    environment.metar(), environment.condition(), environment.temperature(),
                    environment.windDirection(), environment.windSpeed(), environment.windGust(),
                    environment.visibility(), List.of()) : environment);
        } catch (Exception e) {
            LOG.warn("Could not read environment data file [{}].", file, e);
            return Optional.empty();
        }
    }

    // 0 for Unknown up to 4 for Extreme, and 0 for anything else
    public static int severityOrdinal(String severity) {
        return Math.max(0, SEVERITIES.indexOf(severity));
    }

    // in effect now and not yet ended or expired
    public static boolean alertIsCurrentlyRelevant(LocationEnvironmentAlertDetails alert) {
        DateTime now = DateTime.now();
        DateTime until = alert.ends() != null ? alert.ends() : alert.expires();
        return (alert.effective() == null || !alert.effective().isAfter(now)) && (until == null || until.isAfter(now));
    }

}
