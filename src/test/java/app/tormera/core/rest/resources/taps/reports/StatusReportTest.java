/*
 * Deserializes a tap's status JSON into StatusReport with a Jackson mapper that carries the Joda
 * module. It checks how snake_case fields map onto the record accessors and that optional parts
 * read as null when absent. It also checks that leaving out a required part such as timers makes
 * reading fail.
 */
package app.tormera.core.rest.resources.taps.reports;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.datatype.joda.JodaModule;

import static org.junit.jupiter.api.Assertions.*;

class StatusReportTest {

    // The mapper as Main builds it.
    private static final JsonMapper MAPPER = JsonMapper.builder().addModule(new JodaModule()).build();

    /**
     * The trailing %s sits after configuration so optional fields can be appended with a leading
     * comma; formatted("") gives the base report.
     */
    private static final String STATUS = """
            {"version":"1.4.0","timestamp":"2026-12-25T10:00:00.000Z",
             "processed_bytes":{"total":1000,"average":10},
             "buses":[{"name":"frames","processed_frames":{"total":50,"average":2}}],
             "system_metrics":{"cpu_load":0.5,"memory_total":4096,"memory_free":1024},
             "captures":[{"capture_type":"DOT11","interface_name":"wlan0","is_running":true,
                          "received":7,"dropped_buffer":1,"dropped_interface":0,
                          "offloads":[{"name":"gro","is_enabled":true}]},
                         {"capture_type":"ETHERNET","interface_name":"eth0","is_running":false,
                          "received":0,"dropped_buffer":0,"dropped_interface":0}],
             "gauges_long":{"queue":3},"gauges_float":{"load":0.25},
             "timers":{"write":{"mean":1.5,"p99":9.0}},"log_counts":{"WARN":2},
             "engagement_logs":[{"timestamp":"2026-12-25T09:59:00.000Z","message":"engaged"}],
             "configuration":{"channels":[1,6,11]}%s}""";

    @Test
    void readsStatusOfATap() {
        StatusReport report = MAPPER.readValue(STATUS.formatted(""), StatusReport.class);

        assertEquals("1.4.0", report.version());
        // Compared by milliseconds, since Joda DateTime equality also compares the time zone,
        // which parsing may set differently.
        assertEquals(new DateTime("2026-12-25T10:00:00.000Z").getMillis(), report.timestamp().getMillis());
        assertEquals(1000, report.processedBytes().total());
        assertEquals("frames", report.buses().get(0).name());
        assertEquals(4096, report.systemMetrics().memoryTotal());
        // Compared with a value built through CaptureOffloadReport.create, so this assertion
        // depends on that type's equals.
        assertEquals(CaptureOffloadReport.create("gro", true), report.captures().get(0).offloads().get(0));
        // A capture without offloads keeps none, and so does a report without the optional values.
        assertNull(report.captures().get(1).offloads());
        assertNull(report.rpi());
        assertNull(report.portalIntegrityProbes());
        assertEquals(9.0, report.timers().get("write").p99());
        assertEquals("engaged", report.engagementLogs().get(0).message());
    }

    @Test
    void requiresEveryValueButTheOptionalOnes() {
        StatusReport withOptional = MAPPER.readValue(
                STATUS.formatted(",\"rpi\":\"4B\",\"portal_integrity_probes\":{\"a\":1}"), StatusReport.class);
        assertEquals("4B", withOptional.rpi());

        // Removing the timers entry together with its trailing comma keeps the JSON valid, so the
        // failure below comes only from the missing required value.
        String withoutTimers = STATUS.formatted("").replace("\"timers\":{\"write\":{\"mean\":1.5,\"p99\":9.0}},", "");
        assertThrows(JacksonException.class, () -> MAPPER.readValue(withoutTimers, StatusReport.class));
    }

}
