/*
 * Runs DiscoAnomalyThread over a fresh tenant and checks the stored anomalies and alerts. It
 * covers a live run that must stay idempotent and a replay of late data through a delivered
 * tap_backfills row. It also covers bursts in one replay chunk that must not merge and must be
 * stored even when alert writes fail. PMF_REQUIRED is shared with the rules test.
 */
package app.tormera.core.dot11.disco;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static app.tormera.core.dot11.disco.DiscoFrames.BSSID;
import static app.tormera.core.dot11.disco.DiscoFrames.CLIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DiscoAnomalyThreadTest {

    /**
     * Security settings JSON of a network that requires management frame protection, which makes
     * unprotected deauthentication frames anomalous.
     */
    static final String PMF_REQUIRED = "[{\"pmf\": \"Required\"}]";

    @Test
    void unprotectedDeauthenticationOfMonitoredNetworkIsStoredAndAlerted() throws Exception {
        TormeraNode node = Program.node();
        DiscoFrames.Tenant t = DiscoFrames.tenant(node);
        // Linking the BSSID to a monitored network is what lets the anomaly raise a
        // DOT11_MONITOR_DISCO_ANOMALIES alert.
        DiscoFrames.monitoredNetwork(node, t, "office", BSSID);
        DateTime at = DateTime.now().minusMinutes(2);
        DiscoFrames.accessPoint(node, t.tap(), BSSID, PMF_REQUIRED, -50, at.minusMinutes(1));
        DiscoFrames.deauth(node, t.tap(), BSSID, CLIENT, 3, 12, -50, at);

        // The second run sees the same minute again and neither adds to the anomaly nor alerts again.
        new DiscoAnomalyThread(node).run();
        new DiscoAnomalyThread(node).run();

        // reason_codes is compared as the PostgreSQL array literal {3}, the reason code given to
        // deauth.
        assertEquals(1, DiscoFrames.count(node, "SELECT COUNT(*) FROM dot11_disco_anomalies WHERE tap_uuid = ? " +
                "AND anomaly_type = 'UNPROTECTED_FRAME' AND bssid = ? AND client = ? AND frame_count = 12 " +
                "AND frames_from_bssid = 12 AND reason_codes = '{3}'", t.tap(), BSSID, CLIENT));
        assertEquals(1, DiscoFrames.count(node, "SELECT COUNT(*) FROM dot11_disco_anomalies WHERE tap_uuid = ?", t.tap()));
        assertEquals(1, Program.alerts(t.tenantId(), "DOT11_MONITOR_DISCO_ANOMALIES"));
    }

    @Test
    void lateFramesAreFoundByTheReplay() throws Exception {
        TormeraNode node = Program.node();
        DiscoFrames.Tenant t = DiscoFrames.tenant(node);
        // Two days back, the frames are out of reach of the live run, so only the backfill replay
        // can find them.
        DateTime start = DateTime.now().minusDays(2);
        DiscoFrames.accessPoint(node, t.tap(), BSSID, PMF_REQUIRED, -50, start.plusMinutes(4));
        DiscoFrames.deauth(node, t.tap(), BSSID, CLIENT, 3, 12, -50, start.plusMinutes(5));
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO tap_backfills(tap_uuid, starts_at, " +
                "ends_at, delivered) VALUES(?, ?, ?, true)", t.tap(), new java.sql.Timestamp(start.getMillis()),
                new java.sql.Timestamp(start.plusMinutes(30).getMillis())));

        new DiscoAnomalyThread(node).run();

        assertEquals(1, DiscoFrames.count(node, "SELECT COUNT(*) FROM dot11_disco_anomalies WHERE tap_uuid = ? " +
                "AND anomaly_type = 'UNPROTECTED_FRAME'", t.tap()));
        // After the run the replay has nothing left pending for the disco anomalies table of this
        // tenant.
        assertEquals(0, node.getTablesService().backfills().replay()
                .pending("dot11_disco_anomalies", t.organizationId(), t.tenantId()).size());
    }

    @Test
    void burstsBeyondTheMergeGapStayApartAndOutliveAFailingAlert() throws Exception {
        TormeraNode node = Program.node();
        DiscoFrames.Tenant t = DiscoFrames.tenant(node);
        DiscoFrames.monitoredNetwork(node, t, "office", BSSID);
        DateTime start = DateTime.now().minusDays(2);
        // One replay chunk with two bursts of two minutes each, 19 minutes apart.
        for (int minute : new int[]{2, 3, 22, 23}) {
            DiscoFrames.accessPoint(node, t.tap(), BSSID, PMF_REQUIRED, -50, start.plusMinutes(minute - 1));
            DiscoFrames.deauth(node, t.tap(), BSSID, CLIENT, 3, 12, -50, start.plusMinutes(minute));
        }
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO tap_backfills(tap_uuid, starts_at, " +
                "ends_at, delivered) VALUES(?, ?, ?, true)", t.tap(), start, start.plusMinutes(30)));

        // While this DiscoAnomalyThread runs, Program refuses detection_alerts rows of this type;
        // both anomalies of 24 frames must be stored anyway.
        Program.whileRefusing("detection_alerts", "detection_type = 'DOT11_MONITOR_DISCO_ANOMALIES'", new DiscoAnomalyThread(node));

        assertEquals(2, DiscoFrames.count(node, "SELECT COUNT(*) FROM dot11_disco_anomalies WHERE tap_uuid = ? " +
                "AND anomaly_type = 'UNPROTECTED_FRAME' AND frame_count = 24", t.tap()));
    }

}
