/*
 * Exercises the disco anomalies REST endpoints from start to end for a fresh tenant: it seeds
 * frames on the tenant's tap and runs the detector so that one anomaly row exists. It then lists
 * that anomaly, fetches its connection frames, checks that another tenant cannot see it, and
 * deletes it over HTTP. A second test checks the per-tenant configuration endpoint for permission,
 * validation and persistence. Program supplies the node, tenants, tokens and HTTP calls to both
 * tests.
 */
package app.tormera.core.dot11.disco;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static app.tormera.core.dot11.disco.DiscoFrames.BSSID;
import static app.tormera.core.dot11.disco.DiscoFrames.CLIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Dot11DiscoAnomaliesResourceTest {

    private static final String BASE = "/api/dot11/disco/anomalies";
    /**
     * A relative range of the last 60 minutes, as URL-encoded JSON; every seeded frame lies two to
     * three minutes back, inside it.
     */
    private static final String HOUR = URLEncoder.encode("{\"type\":\"relative\",\"minutes\":60}", StandardCharsets.UTF_8);

    @Test
    void anomaliesAreListedShownWithTheirFramesAndDeleted() throws Exception {
        TormeraNode node = Program.node();
        DiscoFrames.Tenant t = DiscoFrames.tenant(node);
        // Everything is placed relative to this moment: the access point record and the handshake
        // are one minute earlier, and the deauth is at this moment.
        DateTime at = DateTime.now().minusMinutes(2);
        // The access point is seeded with DiscoAnomalyThreadTest's PMF_REQUIRED value, and the
        // deauth follows it; the list check below expects an UNPROTECTED_FRAME anomaly from this
        // setup.
        DiscoFrames.accessPoint(node, t.tap(), BSSID, DiscoAnomalyThreadTest.PMF_REQUIRED, -50, at.minusMinutes(1));
        DiscoFrames.deauth(node, t.tap(), BSSID, CLIENT, 3, 12, -50, at);
        DiscoFrames.connectionFrame(node, t.tap(), "HANDSHAKE_4", CLIENT, BSSID, at.minusMinutes(1));
        // Runs the detector only for this tenant; one() in the query below throws unless exactly
        // one anomaly row exists for the tap.
        new DiscoAnomalyDetector(node).runForTenant(t.organizationId(), t.tenantId());
        UUID uuid = node.getDatabase().withHandle(handle -> handle.createQuery("SELECT uuid FROM dot11_disco_anomalies " +
                "WHERE tap_uuid = ?").bind(0, t.tap()).mapTo(UUID.class).one());
        // The token carries dot11_monitoring_manage; the configuration test shows that a token
        // without it gets 403.
        String token = Program.token(t.organizationId(), t.tenantId(), false, "dot11_monitoring_manage");
        String tenant = "organization_id=" + t.organizationId() + "&tenant_id=" + t.tenantId();

        HttpResponse<String> list = Program.call("GET", BASE + "?" + tenant + "&time_range=" + HOUR
                + "&taps=*&limit=10&offset=0", token, null);
        assertEquals(200, list.statusCode());
        // These are plain substring checks on the raw body; passing the body as the message prints
        // it when the check fails.
        assertTrue(list.body().contains("\"total\":1") && list.body().contains("\"type\":\"UNPROTECTED_FRAME\""), list.body());

        // The HANDSHAKE_4 frame was seeded for the same client and BSSID, so it appears among the
        // anomaly's connection frames.
        HttpResponse<String> frames = Program.call("GET", BASE + "/show/" + uuid + "/frames/connection?" + tenant
                + "&limit=10&offset=0", token, null);
        assertEquals(200, frames.statusCode());
        assertTrue(frames.body().contains("\"frame_type\":\"HANDSHAKE_4\""), frames.body());

        // Another tenant's user does not see it.
        UUID[] other = Program.tenant();
        String otherToken = Program.token(other[0], other[1], false, "dot11_monitoring_manage");
        // The request still names the first tenant in its query, yet the other tenant's token gets
        // 404.
        assertEquals(404, Program.call("GET", BASE + "/show/" + uuid + "?" + tenant, otherToken, null).statusCode());

        String manage = BASE + "/organization/" + t.organizationId() + "/tenant/" + t.tenantId();
        // A null entry in uuids is rejected with 400, and the valid delete that follows still
        // returns 200.
        assertEquals(400, Program.call("PUT", manage + "/many/delete", token, "{\"uuids\":[null]}").statusCode());
        assertEquals(200, Program.call("PUT", manage + "/many/delete", token, "{\"uuids\":[\"" + uuid + "\"]}").statusCode());
        // Once deleted, the anomaly is 404 even for its owner.
        assertEquals(404, Program.call("GET", BASE + "/show/" + uuid + "?" + tenant, token, null).statusCode());
    }

    @Test
    void configurationIsReadAndUpdatedWithValidValuesOnly() throws Exception {
        UUID[] t = Program.tenant();
        String path = BASE + "/organization/" + t[0] + "/tenant/" + t[1] + "/configuration";
        String token = Program.token(t[0], t[1], false, "dot11_monitoring_manage");
        // The value for this key must be a whole number: "1.5" is refused below and "3" is
        // accepted.
        String key = DiscoDetectionRegistryKeys.EAP_FAILURE_MINIMUM_FAILURES.key();

        // A token without dot11_monitoring_manage gets 403 even on a read.
        assertEquals(403, Program.call("GET", path, Program.token(t[0], t[1], false), null).statusCode());
        assertEquals(422, Program.call("PUT", path, token, "{\"change\":{\"" + key + "\":\"1.5\"}}").statusCode());
        // A missing body gets the same 422 as an invalid value or an unknown key.
        assertEquals(422, Program.call("PUT", path, token, null).statusCode());
        assertEquals(422, Program.call("PUT", path, token, "{\"change\":{\"unknown_key\":\"1\"}}").statusCode());
        assertEquals(200, Program.call("PUT", path, token, "{\"change\":{\"" + key + "\":\"3\"}}").statusCode());

        HttpResponse<String> configuration = Program.call("GET", path, token, null);
        assertEquals(200, configuration.statusCode());
        // The stored value is read back through DiscoAnomalies rather than from the response body.
        assertEquals(3, new DiscoAnomalies(Program.node()).getConfiguration(t[0], t[1]).eapFailureMinimumFailures());
        assertTrue(configuration.body().contains("\"connections\""), configuration.body());
    }

}
