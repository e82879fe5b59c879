package app.tormera.core.ethernet.spoofing;

import app.tormera.core.Program;
import app.tormera.core.ethernet.DnsTunnelDetectorTest;
import app.tormera.core.TormeraNode;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/*
 * ARP spoofing detection as SpoofingThread runs it for a tenant, over arp_packets rows as a tap writes them.
 */
class ArpSpoofingDetectorTest {

    // count ARP replies of mac claiming address to the victim 10.0.0.50, the first minutesAgo minutes ago, a second apart.
    private static void replies(TormeraNode node, UUID tap, String mac, String address, int minutesAgo, int count) {
        node.getDatabase().useHandle(handle -> {
            for (int i = 0; i < count; i++) {
                // Timestamps begin minutesAgo before now and rise one second per reply: minutesAgo
                // 3 with count 3 gives 3:00, 2:59 and 2:58 ago.
                handle.execute("INSERT INTO arp_packets(tap_uuid, operation, arp_sender_mac, arp_sender_address, "
                                + "arp_target_mac, arp_target_address, timestamp) VALUES(?, 'Reply', ?, ?::inet, "
                                + "'AA:BB:CC:00:00:50', '10.0.0.50'::inet, ?)", tap, mac, address,
                        new Timestamp(DateTime.now().minusMinutes(minutesAgo).plusSeconds(i).getMillis()));
            }
        });
    }

    /**
     * Binds the tenant id as the first positional parameter and expects exactly one row with one
     * numeric column, because one() fails on any other row count.
     */
    private static long count(TormeraNode node, String sql, UUID tenant) {
        return node.getDatabase().withHandle(handle -> handle.createQuery(sql).bind(0, tenant).mapTo(Long.class).one());
    }

    @Test
    void spooferOfAnOwnedAddressIsFoundAlertedAndNotCountedTwice() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        // Enabled here; the alert count at the end depends on it.
        node.getDatabaseCoreRegistry().setValue(SpoofingRegistryKeys.ARP_ALERT_ON_NEW.key(), "true", tenant[0], tenant[1]);
        // The owner claimed the gateway an hour ago and is still heard; the spoofer claims it three times.
        replies(node, tap, "AA:BB:CC:00:00:01", "10.0.0.1", 60, 1);
        // The spoofer's three replies all fall between the owner's two.
        replies(node, tap, "AA:BB:CC:00:00:66", "10.0.0.1", 3, 3);
        // The owner is heard again after the spoofer, so it is still active.
        replies(node, tap, "AA:BB:CC:00:00:01", "10.0.0.1", 1, 1);

        // The job as the start schedules it, then the detector once more.
        new SpoofingThread(node).run();
        // Runs straight after the scheduled job over the same rows.
        new ArpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        // The window COUNT gives the number of findings, while one() also fails the test if there
        // is more than one finding row.
        Map<String, Object> finding = node.getDatabase().withHandle(handle -> handle.createQuery("SELECT address, "
                        + "spoofer_mac, owner_mac, claim_count, unsolicited_count, COUNT(*) OVER () AS findings, "
                        + "(SELECT COUNT(*) FROM spoofing_arp_victims v WHERE v.finding_id = f.id) AS victims "
                        + "FROM spoofing_arp_findings f WHERE tenant_id = ?").bind(0, tenant[1]).mapToMap().one());
        assertEquals("10.0.0.1", finding.get("address"));
        assertEquals("AA:BB:CC:00:00:66", finding.get("spoofer_mac"));
        assertEquals("AA:BB:CC:00:00:01", finding.get("owner_mac"));
        assertEquals(1L, finding.get("findings"));
        // The second run finds the same conflict but adds nothing that was counted already.
        assertEquals(3L, finding.get("claim_count"));
        // All three spoofer replies; no ARP requests were inserted.
        assertEquals(3L, finding.get("unsolicited_count"));
        // The only victim is 10.0.0.50.
        assertEquals(1L, finding.get("victims"));
        // One alert although the detector ran twice.
        assertEquals(1L, Program.alerts(tenant[1], "SPOOFING_ARP_NEW"));
    }

    @Test
    void tooFewClaimsSilentOwnersAndExcludedSpoofersMakeNoFinding() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        // Below the minimum of three claims.
        replies(node, tap, "AA:BB:CC:00:00:02", "10.0.0.2", 60, 1);
        // Only two claims; the owner is heard before and after them.
        replies(node, tap, "AA:BB:CC:00:00:66", "10.0.0.2", 3, 2);
        replies(node, tap, "AA:BB:CC:00:00:02", "10.0.0.2", 1, 1);
        // The owner went silent before the new MAC showed up: the address moved.
        replies(node, tap, "AA:BB:CC:00:00:03", "10.0.0.3", 60, 1);
        // No owner reply follows the new MAC's three claims.
        replies(node, tap, "AA:BB:CC:00:00:77", "10.0.0.3", 3, 3);
        // A spoofer that an exclusion names.
        replies(node, tap, "AA:BB:CC:00:00:04", "10.0.0.4", 60, 1);
        replies(node, tap, "AA:BB:CC:00:00:88", "10.0.0.4", 3, 3);
        // Otherwise a full conflict; only the exclusion below suppresses it.
        replies(node, tap, "AA:BB:CC:00:00:04", "10.0.0.4", 1, 1);
        // The exclusion MAC is lower case while the replies use upper case; match_count 1 at the
        // end shows it still matched.
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO spoofing_exclusions(uuid, organization_id, "
                + "tenant_id, name, spoofing_type, mac) VALUES(?, ?, ?, 'failover', 'ARP', 'aa:bb:cc:00:00:88')",
                UUID.randomUUID(), tenant[0], tenant[1]));

        new ArpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        assertEquals(0L, count(node, "SELECT COUNT(*) FROM spoofing_arp_findings WHERE tenant_id = ?", tenant[1]));
        assertEquals(1L, count(node, "SELECT match_count FROM spoofing_exclusions WHERE tenant_id = ?", tenant[1]));
    }

    @Test
    void databaseErrorSkipsOnlyItsConflictAndOwnerClaimsAreCountedOnce() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        // Both addresses get the same owner, spoofer, owner pattern.
        for (String address : List.of("10.0.0.1", "10.0.0.2")) {
            replies(node, tap, "AA:BB:CC:00:00:01", address, 60, 1);
            replies(node, tap, "AA:BB:CC:00:00:66", address, 3, 3);
            replies(node, tap, "AA:BB:CC:00:00:01", address, 1, 1);
        }

        Program.whileRefusing("spoofing_arp_findings", "address = '10.0.0.1'",
                () -> new ArpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]));
        assertEquals(1L, count(node, "SELECT COUNT(*) FROM spoofing_arp_findings WHERE tenant_id = ?", tenant[1]));

        // The owner's claim after the spoofer's last one waits for the spoofer's next.
        String ownerClaims = "SELECT owner_claim_count FROM spoofing_arp_findings WHERE tenant_id = ? AND address = '10.0.0.2'";
        // The owner's claim from an hour ago is counted, but its claim from a minute ago follows
        // the spoofer's last one, so the count stays 1.
        new ArpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);
        assertEquals(1L, count(node, ownerClaims, tenant[1]));
        // A new spoofer claim later than the owner's latest.
        replies(node, tap, "AA:BB:CC:00:00:66", "10.0.0.2", 1, 1);
        new ArpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);
        // 2: the waiting owner claim is now counted.
        assertEquals(2L, count(node, ownerClaims, tenant[1]));
    }

    @Test
    void linkLocalSpooferOnTwoTapsIsCountedOnBothAndAlertedOnce() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        node.getDatabaseCoreRegistry().setValue(SpoofingRegistryKeys.ARP_ALERT_ON_NEW.key(), "true", tenant[0], tenant[1]);
        DateTime now = DateTime.now();
        // NDP neighbor advertisements for fe80::1, 3 packets per row: the owner from an hour ago
        // to a minute ago, the spoofer from three to two minutes ago.
        String advertisements = "INSERT INTO ndp_messages(tap_uuid, message_type, source_mac, hop_limit, target_address, "
                + "packet_count, first_seen, last_seen) VALUES(?, 'NEIGHBOR_ADVERTISEMENT', ?, 255, 'fe80::1', 3, ?, ?)";
        // Two new taps, each receiving the same pair of rows.
        for (UUID tap : List.of(DnsTunnelDetectorTest.tap(node, tenant), DnsTunnelDetectorTest.tap(node, tenant))) {
            node.getDatabase().useHandle(handle -> {
                handle.execute(advertisements, tap, "AA:BB:CC:00:00:01", now.minusHours(1), now.minusMinutes(1));
                handle.execute(advertisements, tap, "AA:BB:CC:00:00:66", now.minusMinutes(3), now.minusMinutes(2));
            });
        }

        new ArpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        // 3 packets times 2 taps.
        assertEquals(6L, count(node, "SELECT claim_count FROM spoofing_arp_findings WHERE tenant_id = ?", tenant[1]));
        // Both taps are recorded on the one finding.
        assertEquals(2L, count(node, "SELECT cardinality(tap_uuids) FROM spoofing_arp_findings WHERE tenant_id = ?", tenant[1]));
        // One alert timeline entry across all of the tenant's detection alerts.
        assertEquals(1L, count(node, "SELECT COUNT(*) FROM detection_alert_timeline l JOIN detection_alerts a "
                + "ON a.id = l.detection_alert_id WHERE a.tenant_id = ?", tenant[1]));
    }

}
