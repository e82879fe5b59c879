/*
 * Sends the monitoring and config import responses through a JSON round trip, checking the
 * snake_case names and null handling. It also reads two request types from JSON strings.
 */
package app.tormera.core.dot11.monitoring;

import app.tormera.core.rest.requests.ImportMonitoredNetworkDataBSSIDRequest;
import app.tormera.core.rest.requests.UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest;
import app.tormera.core.rest.responses.dot11.Dot11MacAddressResponse;
import app.tormera.core.rest.responses.dot11.monitoring.MonitoredBSSIDDetailsResponse;
import app.tormera.core.rest.responses.dot11.monitoring.MonitoredFingerprintResponse;
import app.tormera.core.rest.responses.dot11.monitoring.configimport.BSSIDImportDataResponse;
import app.tormera.core.rest.responses.dot11.monitoring.configimport.FingerprintImportDataResponse;
import org.junit.jupiter.api.Test;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.datatype.joda.JodaModule;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/*
 * The monitoring and config import types through the program's Jackson mapper.
 */
class MonitoringResponsesTest {

    /**
     * Shared by the whole test and configured like FingerprintsTest's mapper.
     */
    private static final JsonMapper MAPPER = JsonMapper.builder().addModule(new JodaModule()).build();

    @Test
    void responsesSerialiseAndRequestsDeserialise() {
        // Only the address is given; the other three arguments are null.
        Dot11MacAddressResponse mac = Dot11MacAddressResponse.create("0A:00:00:00:00:01", null, null, null);
        // The fingerprint response gets null for its medium and low values; the check below shows
        // that null is written as JSON null rather than left out.
        JsonNode details = MAPPER.readTree(MAPPER.writeValueAsString(MonitoredBSSIDDetailsResponse.create(
                UUID.randomUUID(), UUID.randomUUID(), mac, true, "MEDIUM",
                List.of(MonitoredFingerprintResponse.create(UUID.randomUUID(), "f", null, null, true, false, false)), null)));
        assertEquals("0A:00:00:00:00:01", details.get("mac").get("address").asString());
        assertEquals("MEDIUM", details.get("fingerprint_resolution").asString());
        assertTrue(details.get("fingerprints").get(0).get("fingerprint_medium").isNull());

        JsonNode imported = MAPPER.readTree(MAPPER.writeValueAsString(BSSIDImportDataResponse.create(mac,
                List.of(FingerprintImportDataResponse.create("f", false, true, true, true)), false, true, 10, false)));
        assertEquals(10, imported.get("fingerprints_limit").asInt());
        assertTrue(imported.get("fingerprints").get(0).get("in_beacons").asBoolean());

        // frame_types is read as a map from frame type name to count.
        ImportMonitoredNetworkDataBSSIDRequest request = MAPPER.readValue(
                "{\"bssid\":\"0A:00:00:00:00:01\",\"fingerprints\":[\"f\"],\"frame_types\":{\"beacon\":3}}",
                ImportMonitoredNetworkDataBSSIDRequest.class);
        assertEquals(Map.of("beacon", 3), request.frameTypes());
        // The resolution is kept as the plain string "LOW".
        assertEquals("LOW", MAPPER.readValue("{\"bssids\":[],\"resolution\":\"LOW\"}",
                UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest.class).resolution());
    }

}
