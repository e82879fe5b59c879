/*
 * Writes TCP session rows and ARP packet rows for a fresh tap, runs ReconDetector.runForTenant,
 * and reads recon_scans back as one summary string per scan. The first test builds a source that
 * port-scans, fingerprints and ARP-sweeps, runs the detector twice, and expects one row per scan
 * type plus two alerts. The second test checks that answered, excluded and external sources
 * produce no scan until the tenant setting that includes external sources is turned on. The tenant
 * array is used with index 0 as the organization id and index 1 as the tenant id.
 */
package app.tormera.core.ethernet;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import app.tormera.core.ethernet.recon.ReconRegistryKeys;
import app.tormera.core.ethernet.recon.ReconDetector;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/*
 * Recon detection as ReconThread runs it for a tenant, over sessions and ARP packets as a tap writes them.
 */
class ReconDetectorTest {

    /**
     * Set once when the class loads and shared by every inserted row, as both start and most
     * recent segment time.
     */
    private static final Timestamp AT = new Timestamp(DateTime.now().minusMinutes(1).getMillis());

    // TCP sessions from the source to ports 1..count of the target, with the given received bytes.
    private static void sessions(TormeraNode node, UUID tap, String mac, String source, String target, int count, long rx) {
        node.getDatabase().useHandle(handle -> {
            // Each row gets a random untimed_session_key, so count ports give count separate
            // sessions.
            for (int port = 1; port <= count; port++) {
                // The source port is fixed at 50000, and bytes_rx_count takes rx: 0 means the
                // target sent nothing back, 100 means it answered.
                handle.execute("INSERT INTO l4_sessions(tap_uuid, l4_type, untimed_session_key, source_mac, source_address, "
                                + "source_port, destination_address, destination_port, bytes_rx_count, start_time, "
                                + "most_recent_segment_time) VALUES(?, 'TCP', ?, ?, ?::inet, 50000, ?::inet, ?, ?, ?, ?)",
                        tap, UUID.randomUUID().toString(), mac, source, target, port, rx, AT, AT);
            }
        });
    }

    /**
     * Each string reads "type protocol source targets ports failed/attempts"; host() drops the
     * prefix length from the inet, and ordering by scan_type keeps list comparisons stable.
     */
    private static List<String> scans(TormeraNode node, UUID[] tenant) {
        return node.getDatabase().withHandle(handle -> handle.createQuery("SELECT scan_type || ' ' || protocol || ' ' "
                        + "|| host(source_address) || ' ' || target_count || ' ' || port_count || ' ' || failed || '/' || attempts "
                        + "FROM recon_scans WHERE tenant_id = ? ORDER BY scan_type").bind(0, tenant[1]).mapTo(String.class).list());
    }

    @Test
    void portScanFingerprintingAndArpSweepAreFoundAlertedAndKeptAsOneFinding() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        // Sets the value for organization tenant[0] and tenant tenant[1].
        node.getDatabaseCoreRegistry().setValue(ReconRegistryKeys.ALERT_ON_NEW_SCAN.key(), "true", tenant[0], tenant[1]);
        // Twenty unanswered sessions from one source to ports 1 through 20 of one target.
        sessions(node, tap, "AA:00:00:00:00:66", "10.0.0.66", "10.0.0.7", 20, 0);
        // Probes with two stack signatures: the scanner fingerprints the target.
        node.getDatabase().useHandle(handle -> handle.execute("UPDATE l4_sessions SET signature = 'probe' || "
                + "(destination_port % 2) WHERE tap_uuid = ?", tap));
        node.getDatabase().useHandle(handle -> {
            for (int host = 100; host < 130; host++) {
                handle.execute("INSERT INTO arp_packets(tap_uuid, operation, arp_sender_mac, arp_sender_address, "
                        + "arp_target_mac, arp_target_address, timestamp) VALUES(?, 'Request', 'AA:00:00:00:00:66', "
                        + "'10.0.0.66', '00:00:00:00:00:00', ?::inet, ?)", tap, "10.0.0." + host, AT);
            }
            // Two of the swept hosts answer.
            handle.execute("INSERT INTO arp_packets(tap_uuid, operation, arp_sender_mac, arp_sender_address, arp_target_mac, "
                    + "arp_target_address, timestamp) VALUES(?, 'Reply', 'AA:00:00:00:01:00', '10.0.0.100', "
                    + "'AA:00:00:00:00:66', '10.0.0.66', ?), (?, 'Reply', 'AA:00:00:00:01:01', '10.0.0.101', "
                    + "'AA:00:00:00:00:66', '10.0.0.66', ?)", tap, AT, tap, AT);
        });

        new ReconDetector(node).runForTenant(tenant[0], tenant[1]);
        // A second run over the same rows; the expected list still has one row per type, with
        // unchanged counts.
        new ReconDetector(node).runForTenant(tenant[0], tenant[1]);

        // ARP_SWEEP: 30 targets, and 30 requests minus the 2 answered ones gives 28 failed. The
        // TCP rows show 1 target, 20 ports and 20 of 20 failed, since every session had zero
        // received bytes.
        assertEquals(List.of("ARP_SWEEP ARP 10.0.0.66 30 0 28/30", "FINGERPRINTING TCP 10.0.0.66 1 20 20/20",
                "PORT_SCAN TCP 10.0.0.66 1 20 20/20"), scans(node, tenant));
        // Fingerprinting alerts only when the tenant turns that on.
        assertEquals(2L, Program.alerts(tenant[1], "RECON_SCAN"));
    }

    @Test
    void answeredExcludedAndExternalSourcesAreNoScans() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        // Answered: a service check, not a scan.
        sessions(node, tap, "AA:00:00:00:00:01", "10.0.0.1", "10.0.0.7", 20, 100);
        // Excluded by its MAC, written in another case.
        sessions(node, tap, "AA:00:00:00:00:02", "10.0.0.2", "10.0.0.7", 20, 0);
        // Scoped to organization and tenant only, with no tap.
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO recon_exclusions(uuid, organization_id, "
                + "tenant_id, name, source_mac) VALUES(?, ?, ?, 'scanner', 'aa:00:00:00:00:02')", UUID.randomUUID(), tenant[0], tenant[1]));
        // External source, not included by default.
        sessions(node, tap, "AA:00:00:00:00:03", "203.0.113.9", "10.0.0.7", 20, 0);

        // A single run covers all three sources.
        new ReconDetector(node).runForTenant(tenant[0], tenant[1]);

        assertEquals(List.of(), scans(node, tenant));
        // 1 although the excluded source has 20 sessions.
        assertEquals(1L, (long) node.getDatabase().withHandle(handle -> handle.createQuery("SELECT match_count FROM "
                + "recon_exclusions WHERE tenant_id = ?").bind(0, tenant[1]).mapTo(Long.class).one()));

        // The answered and excluded sources still yield nothing; only the external one becomes a
        // scan.
        node.getDatabaseCoreRegistry().setValue(ReconRegistryKeys.INCLUDE_EXTERNAL_SOURCES.key(), "true", tenant[0], tenant[1]);
        new ReconDetector(node).runForTenant(tenant[0], tenant[1]);
        assertEquals(List.of("PORT_SCAN TCP 203.0.113.9 1 20 20/20"), scans(node, tenant));
    }

}
