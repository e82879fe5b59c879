/*
 * Drives the channel switch HTTP API end to end with a token for a fresh tenant. It covers
 * listing, anomaly summaries, signal views, showing and deleting an announcement, and changing
 * alert configuration. Later calls depend on earlier state: the signal checks need the -30 update
 * and the beacon, and the delete runs after the show.
 */
package app.tormera.core.dot11.channelswitches;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Dot11ChannelSwitchesResourceTest {

    private static final String BASE = "/api/dot11/channelswitches";
    /**
     * The time_range query parameter is a JSON object asking for the last 60 minutes, URL-encoded
     * once here for reuse.
     */
    private static final String HOUR = URLEncoder.encode("{\"type\":\"relative\",\"minutes\":60}", StandardCharsets.UTF_8);

    @Test
    void listShowDeleteAndConfigure() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        String token = Program.token(tenant[0], tenant[1], false, "dot11_monitoring_manage");
        UUID tap = ChannelSwitches.tap(node, tenant[0], tenant[1]);
        long id = ChannelSwitches.announcement(node, tap, "AA:BB:CC:00:01:01", "Office", 20, "STAYED",
                DateTime.now().minusMinutes(2), "TIMESTAMP_MISMATCH");
        String scope = "organization_id=" + tenant[0] + "&tenant_id=" + tenant[1];

        // Filtering by this tap of a fresh tenant leaves exactly the one inserted announcement.
        HttpResponse<String> list = Program.call("GET", BASE + "/announcements?" + scope + "&time_range=" + HOUR
                + "&taps=" + tap + "&limit=10&offset=0", token, null);
        assertEquals(200, list.statusCode());
        assertTrue(list.body().contains("\"total\":1"), list.body());
        assertTrue(list.body().contains("\"id\":" + id), list.body());

        HttpResponse<String> anomalies = Program.call("GET", BASE + "/anomalies?" + scope + "&time_range=" + HOUR
                + "&taps=*&limit=10&offset=0", token, null);
        assertTrue(anomalies.body().contains("{\"announcements\":1,\"type\":\"STAYED\"}"), anomalies.body());
        // The same query with a limit of 251 is rejected with 400, while 10 passes.
        assertEquals(400, Program.call("GET", BASE + "/anomalies?" + scope + "&time_range=" + HOUR
                + "&taps=*&limit=251&offset=0", token, null).statusCode());

        // The signal strength of the announcement is compared with the beacons of its access point.
        node.getDatabase().useHandle(h -> h.execute("UPDATE dot11_channel_switches SET signal_strength_average = -30 WHERE id = ?", id));
        ChannelSwitches.beacon(node, tap, "AA:BB:CC:00:01:01", 2412, -70, DateTime.now().minusMinutes(3));
        HttpResponse<String> signal = Program.call("GET", BASE + "/signal?" + scope + "&time_range=" + HOUR + "&taps=*", token, null);
        // 100 is the frame_count the helper stores on every announcement.
        assertTrue(signal.body().contains("\"mismatch_frames\":100"), signal.body());
        assertTrue(Program.call("GET", BASE + "/signal/charts?" + scope + "&time_range=" + HOUR + "&taps=*", token, null)
                .body().contains("\"is_mismatch\":true"));
        // An unknown chart name in charts is a 400, not an empty result.
        assertEquals(400, Program.call("GET", BASE + "/signal/charts?" + scope + "&time_range=" + HOUR + "&taps=*&charts=x",
                token, null).statusCode());
        // 20 matches the frame_count of the helper's beacon channel row.
        assertTrue(Program.call("GET", BASE + "/signal/transmitters?" + scope + "&time_range=" + HOUR + "&taps=*", token, null)
                .body().contains("\"comparable_beacons\":20"));

        assertEquals(200, Program.call("GET", BASE + "/announcements/show/" + id + "?" + scope, token, null).statusCode());
        String path = BASE + "/announcements/organization/" + tenant[0] + "/tenant/" + tenant[1] + "/show/" + id;
        assertEquals(200, Program.call("DELETE", path, token, null).statusCode());
        // The second delete of the same id finds nothing and answers 404.
        assertEquals(404, Program.call("DELETE", path, token, null).statusCode());

        // Thresholds are plain numbers within the key's range; a rejected change writes nothing.
        String configuration = BASE + "/organization/" + tenant[0] + "/tenant/" + tenant[1] + "/configuration";
        String key = ChannelSwitchAlertRegistryKeys.OTHER_NETWORKS_BURST_THRESHOLD.key();
        // 5.5 is not a whole number and a missing body has no change, so both return 422; 120 is
        // accepted, and load reads it back as the stored threshold.
        assertEquals(422, Program.call("PUT", configuration, token, "{\"change\":{\"" + key + "\":\"5.5\"}}").statusCode());
        assertEquals(422, Program.call("PUT", configuration, token, null).statusCode());
        assertEquals(200, Program.call("PUT", configuration, token, "{\"change\":{\"" + key + "\":\"120\"}}").statusCode());
        assertEquals(120, ChannelSwitchAlertConfiguration.load(node, tenant[0], tenant[1]).otherNetworksBurstThreshold());
        // GET on the same path lists the changed key.
        assertTrue(Program.call("GET", configuration, token, null).body().contains("\"" + key + "\""));
    }

}
