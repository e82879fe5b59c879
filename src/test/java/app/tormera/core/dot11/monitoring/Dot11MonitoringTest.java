/*
 * Runs Dot11MultipleChannelsMonitor and KnownSSIDsThread once each against rows written straight
 * into the database for a new tenant and tap, then reads the results from detection_alerts and
 * dot11_known_networks. tap() registers the tap and record() writes one linked bssid, ssid and
 * channel row set. alerts() reads alert details of one detection type.
 */
package app.tormera.core.dot11.monitoring;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import app.tormera.core.dot11.monitoring.ssids.KnownSSIDsRegistryKeys;
import app.tormera.core.dot11.monitoring.ssids.KnownSSIDsThread;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/*
 * The multiple channels monitor and the known SSIDs monitor as the start schedules them, over
 * access point records as a tap stores them (dot11_bssids, dot11_ssids, dot11_channels).
 */
class Dot11MonitoringTest {

    /**
     * tenant[0] is the organization id and tenant[1] is the tenant id, as the insert binds them.
     */
    static UUID tap(TormeraNode node, UUID[] tenant) {
        UUID tap = UUID.randomUUID();
        node.getDatabase().useHandle(handle -> handle.execute(
                "INSERT INTO taps(uuid, organization_id, tenant_id, name) VALUES(?, ?, ?, 'tap')", tap, tenant[0], tenant[1]));
        return tap;
    }

    // one report of the tap: the BSSID advertising the SSID on a frequency, seconds ago.
    static void record(TormeraNode node, UUID tap, String bssid, String ssid, int frequency, int secondsAgo) {
        // All three inserts go through one handle, so each child row can take its parent's
        // generated id.
        node.getDatabase().useHandle(handle -> {
            // Each call makes a new dot11_bssids row, even for a BSSID seen before; only this row
            // carries the sighting time.
            long b = handle.createQuery("INSERT INTO dot11_bssids(tap_uuid, bssid, created_at) VALUES(?, ?, ?) RETURNING id")
                    .bind(0, tap).bind(1, bssid).bind(2, new Timestamp(DateTime.now().minusSeconds(secondsAgo).getMillis()))
                    .mapTo(Long.class).one();
            long s = handle.createQuery("INSERT INTO dot11_ssids(bssid_id, ssid) VALUES(?, ?) RETURNING id")
                    .bind(0, b).bind(1, ssid).mapTo(Long.class).one();
            // The frame count (10) and average signal (-50) are fixed; only the frequency varies
            // between sightings.
            handle.execute("INSERT INTO dot11_channels(ssid_id, frequency, frame_count, signal_strength_average) "
                    + "VALUES(?, ?, 10, -50)", s, frequency);
        });
    }

    /**
     * Filters on the tenant id alone, and sorts by details so that list comparisons stay stable.
     */
    static List<String> alerts(TormeraNode node, UUID[] tenant, String type) {
        return node.getDatabase().withHandle(handle -> handle.createQuery("SELECT a.details FROM detection_alerts a "
                        + "WHERE a.tenant_id = ? AND a.detection_type = ? ORDER BY a.details")
                .bind(0, tenant[1]).bind(1, type).mapTo(String.class).list());
    }

    @Test
    void bssidBackOnItsFirstChannelRaisesAlertAndChannelChangeDoesNot() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = tap(node, tenant);
        node.getDatabase().useHandle(handle -> {
            // The network Corp watches exactly the two BSSIDs below.
            long network = handle.createQuery("INSERT INTO dot11_monitored_networks(organization_id, tenant_id, ssid) "
                    + "VALUES(?, ?, 'Corp') RETURNING id").bind(0, tenant[0]).bind(1, tenant[1]).mapTo(Long.class).one();
            for (String bssid : List.of("0A:00:00:00:00:01", "0A:00:00:00:00:02")) {
                handle.execute("INSERT INTO dot11_monitored_networks_bssids(monitored_network_id, bssid) VALUES(?, ?)", network, bssid);
            }
        });
        // :01 goes 2412 → 2437 → 2412 (two channels at once), :02 moves once to 2462.
        record(node, tap, "0A:00:00:00:00:01", "Corp", 2412, 240);
        // The sightings are 60 seconds apart, so :01 leaves 2412 and comes back to it.
        record(node, tap, "0A:00:00:00:00:01", "Corp", 2437, 180);
        record(node, tap, "0A:00:00:00:00:01", "Corp", 2412, 120);
        record(node, tap, "0A:00:00:00:00:02", "Corp", 2412, 240);
        record(node, tap, "0A:00:00:00:00:02", "Corp", 2462, 120);

        // A single run with no tenant argument, covering this tenant's rows.
        new Dot11MultipleChannelsMonitor(node).run();

        // Only :01 is reported, because :02 moves once and never returns to a channel it left.
        assertEquals(List.of("BSSID \"0A:00:00:00:00:01\" of monitored network \"Corp\" is on multiple channels at once"),
                alerts(node, tenant, "DOT11_MONITOR_MULTIPLE_CHANNELS"));
        // The alert's frequencies attribute holds the two channels in ascending order, joined by a
        // comma; one() fails if the tenant has more than one such attribute.
        assertEquals("2412,2437", node.getDatabase().withHandle(handle -> handle.createQuery(
                "SELECT t.attribute_value FROM detection_alert_attributes t JOIN detection_alerts a ON a.id = t.detection_alert_id "
                        + "WHERE a.tenant_id = ? AND t.attribute_key = 'frequencies'").bind(0, tenant[1]).mapTo(String.class).one()));
    }

    @Test
    void ssidThatDwellsBecomesPendingKnownNetworkWithAlert() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = tap(node, tenant);
        // Both settings are per tenant in the registry; the dwell time is 3 minutes.
        node.getDatabaseCoreRegistry().setValue(KnownSSIDsRegistryKeys.IS_ENABLED.key(), "true", tenant[0], tenant[1]);
        node.getDatabaseCoreRegistry().setValue(KnownSSIDsRegistryKeys.DWELL_TIME_MINUTES.key(), "3", tenant[0], tenant[1]);
        // "Stays" is in range in three minutes, "Passing" in one.
        record(node, tap, "0A:00:00:00:01:01", "Stays", 2412, 130);
        record(node, tap, "0A:00:00:00:01:01", "Stays", 2412, 70);
        record(node, tap, "0A:00:00:00:01:01", "Stays", 2412, 10);
        record(node, tap, "0A:00:00:00:01:02", "Passing", 2412, 10);

        new KnownSSIDsThread(node).run();

        // Stays is stored as pending (neither approved nor ignored) with this tap in alert_taps,
        // and Passing is not stored.
        assertEquals(List.of("Stays"), node.getDatabase().withHandle(handle -> handle.createQuery(
                "SELECT ssid FROM dot11_known_networks WHERE tenant_id = ? AND is_approved = false AND is_ignored = false "
                        + "AND ? = ANY(alert_taps)").bind(0, tenant[1]).bind(1, tap).mapTo(String.class).list()));
        assertEquals(List.of("Unknown SSID \"Stays\" is in range"), alerts(node, tenant, "DOT11_UNKNOWN_SSID"));

        // Re-evaluated after 15 minutes: it no longer dwelled in the last 24 hours of that moment,
        // so it keeps no alert taps.
        node.getDatabase().useHandle(handle -> handle.execute(
                "UPDATE dot11_known_networks SET evaluated_at = NOW() - interval '1 hour' WHERE tenant_id = ?", tenant[1]));
        node.getDatabase().useHandle(handle -> handle.execute(
                "DELETE FROM dot11_bssids WHERE tap_uuid = ?", tap));
        new KnownSSIDsThread(node).run();
        // "{}" is how an empty PostgreSQL array casts to text.
        assertEquals("{}", node.getDatabase().withHandle(handle -> handle.createQuery(
                "SELECT alert_taps::text FROM dot11_known_networks WHERE tenant_id = ?").bind(0, tenant[1]).mapTo(String.class).one()));

        // Approved, it is known: no new alert is raised for it.
        node.getDatabase().useHandle(handle -> handle.execute(
                "UPDATE dot11_known_networks SET is_approved = true WHERE tenant_id = ?", tenant[1]));
        // Resolving the earlier alert means that the count below sees only alerts raised by the
        // third run.
        node.getDatabase().useHandle(handle -> handle.execute(
                "UPDATE detection_alerts SET is_resolved = true WHERE tenant_id = ?", tenant[1]));
        new KnownSSIDsThread(node).run();
        // findOne wraps the count in an Optional, so the expected value is Optional.of(0L).
        assertEquals(Optional.of(0L), node.getDatabase().withHandle(handle -> handle.createQuery(
                "SELECT COUNT(*) FROM detection_alerts WHERE tenant_id = ? AND is_resolved = false")
                .bind(0, tenant[1]).mapTo(Long.class).findOne()));
    }

}
