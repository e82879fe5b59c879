/*
 * Checks two DiscoAnomalyDetector rules per tenant. Unprotected deauthentication frames count as
 * anomalies only on networks that require management frame protection and outside a pending
 * connection. Frames whose signal is far from the access point's beacons become signal mismatches.
 * Each case gets its own tenant and tap so the counts stay apart.
 */
package app.tormera.core.dot11.disco;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static app.tormera.core.dot11.disco.DiscoFrames.BSSID;
import static app.tormera.core.dot11.disco.DiscoFrames.CLIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DiscoAnomalyRulesTest {

    /**
     * Counts anomaly rows of one type for the tenant's tap.
     */
    private static long anomalies(TormeraNode node, DiscoFrames.Tenant t, String type) {
        return DiscoFrames.count(node, "SELECT COUNT(*) FROM dot11_disco_anomalies WHERE tap_uuid = ? " +
                "AND anomaly_type = ?", t.tap(), type);
    }

    @Test
    void unprotectedFramesCountOnlyOnProtectedNetworksOutsideUnfinishedConnections() throws Exception {
        TormeraNode node = Program.node();
        DateTime at = DateTime.now().minusMinutes(2);

        // No PMF: unprotected frames are normal.
        DiscoFrames.Tenant open = DiscoFrames.tenant(node);
        // PMF is only optional here, so the five deauthentication frames below are not anomalies.
        DiscoFrames.accessPoint(node, open.tap(), BSSID, "[{\"pmf\": \"Optional\"}]", -50, at.minusMinutes(1));
        DiscoFrames.deauth(node, open.tap(), BSSID, CLIENT, 3, 5, -50, at);

        // PMF required, but the client was connecting and never finished the handshake.
        DiscoFrames.Tenant connecting = DiscoFrames.tenant(node);
        DiscoFrames.accessPoint(node, connecting.tap(), BSSID, DiscoAnomalyThreadTest.PMF_REQUIRED, -50, at.minusMinutes(1));
        // An authentication frame from the client ten seconds before the deauthentication marks a
        // connection in progress.
        DiscoFrames.connectionFrame(node, connecting.tap(), "AUTHENTICATION", CLIENT, BSSID, at.minusSeconds(10));
        DiscoFrames.deauth(node, connecting.tap(), BSSID, CLIENT, 3, 5, -50, at);

        DiscoAnomalyDetector detector = new DiscoAnomalyDetector(node);
        detector.runForTenant(open.organizationId(), open.tenantId());
        detector.runForTenant(connecting.organizationId(), connecting.tenantId());

        assertEquals(0, anomalies(node, open, "UNPROTECTED_FRAME"));
        assertEquals(0, anomalies(node, connecting, "UNPROTECTED_FRAME"));
    }

    @Test
    void framesOutsideTheBeaconSignalRangeAreSignalMismatches() throws Exception {
        TormeraNode node = Program.node();
        DiscoFrames.Tenant t = DiscoFrames.tenant(node);
        DateTime at = DateTime.now().minusMinutes(2);
        DiscoFrames.accessPoint(node, t.tap(), BSSID, "[]", -40, at.minusMinutes(2));
        // 40 dB weaker than the beacons at one client, 5 dB at another (under the default 15).
        DiscoFrames.deauth(node, t.tap(), BSSID, CLIENT, 3, 4, -80, at);
        DiscoFrames.deauth(node, t.tap(), BSSID, "02:00:00:00:00:02", 3, 4, -45, at);

        new DiscoAnomalyDetector(node).runForTenant(t.organizationId(), t.tenantId());

        assertEquals(1, anomalies(node, t, "SIGNAL_MISMATCH"));
        // The mismatch row keeps the frame's signal and the beacon reference it was compared with.
        assertEquals(1, DiscoFrames.count(node, "SELECT COUNT(*) FROM dot11_disco_anomalies WHERE tap_uuid = ? " +
                "AND anomaly_type = 'SIGNAL_MISMATCH' AND client = ? AND peak = 40 AND signal_strength = -80 " +
                "AND reference_signal_strength = -40", t.tap(), CLIENT));
    }

}
