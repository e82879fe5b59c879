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
 * DNS spoofing as SpoofingThread runs it for a tenant, over dns_log rows as a tap writes them: a MAC
 * that is not the resolver's usual one sends replies from the resolver's address.
 */
class DnsSpoofingDetectorTest {

    private static final String OWNER = "00:11:22:33:44:01";
    private static final String SPOOFER = "66:66:66:00:00:01";

    // A dns_log row from client 10.0.0.5 (port) to or from the resolver, at the given time.
    private static void log(TormeraNode node, UUID tap, String type, String resolver, String serverMac, int port,
                            String value, DateTime at) {
        // transaction_id and client_port both take port, so each race is keyed by its port;
        // data_value is the name in a query and the answer in a response.
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO dns_log(tap_uuid, transaction_id, client_address, "
                        + "client_port, client_mac, server_address, server_port, server_mac, dns_type, data_type, data_value, "
                        + "timestamp) VALUES(?, ?, '10.0.0.5'::inet, ?, 'AA:BB:CC:00:00:05', ?::inet, 53, ?, ?, 'A', ?, ?)",
                tap, port, port, resolver, serverMac, type, value, new Timestamp(at.getMillis())));
    }

    // A query for the name and the spoofer's forged reply after ms; the owner replies after ownerMs (if >= 0).
    private static void race(TormeraNode node, UUID tap, String resolver, int port, String name, DateTime at, int ownerMs) {
        // Queries carry no server MAC.
        log(node, tap, "query", resolver, null, port, name, at);
        // The forged reply always comes 100 ms after the query and answers 6.6.6.6.
        log(node, tap, "response", resolver, SPOOFER, port, "6.6.6.6", at.plusMillis(100));
        // -1 means no owner reply; above 100 the owner answers after the forgery, below 100 before
        // it.
        if (ownerMs >= 0) {
            log(node, tap, "response", resolver, OWNER, port, "93.184.216.34", at.plusMillis(ownerMs));
        }
    }

    private static List<Map<String, Object>> findings(TormeraNode node, UUID[] tenant) {
        // Names and answers are joined with commas, and victims counts the rows linked to each
        // finding.
        return node.getDatabase().withHandle(handle -> handle.createQuery("SELECT server_address, spoofer_mac, owner_mac, "
                        + "forged_count, won_count, unanswered_count, array_to_string(names, ',') AS names, "
                        + "array_to_string(answers, ',') AS answers, "
                        + "(SELECT COUNT(*) FROM spoofing_dns_victims v WHERE v.finding_id = f.id) AS victims "
                        + "FROM spoofing_dns_findings f WHERE tenant_id = :tenant")
                .bind("tenant", tenant[1]).mapToMap().list());
    }

    @Test
    void forgedRepliesRacingTheResolverAreFoundAndAlerted() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        node.getDatabaseCoreRegistry().setValue(SpoofingRegistryKeys.DNS_ALERT_ON_NEW.key(), "true", tenant[0], tenant[1]);
        // All races start from here, twenty seconds apart.
        DateTime start = DateTime.now().minusMinutes(5);
        // The resolver's own MAC has answered for an hour.
        log(node, tap, "response", "10.0.0.1", OWNER, 40000, "93.184.216.34", DateTime.now().minusHours(1));
        // Three races: won (owner later), lost (owner earlier), unanswered (no owner reply).
        race(node, tap, "10.0.0.1", 40001, "bank.example", start, 300);
        // The owner answers at 50 ms, before the forgery at 100 ms.
        race(node, tap, "10.0.0.1", 40002, "mail.example", start.plusSeconds(20), 50);
        race(node, tap, "10.0.0.1", 40003, "vpn.example", start.plusSeconds(40), -1);

        new DnsSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        List<Map<String, Object>> findings = findings(node, tenant);
        assertEquals(1, findings.size());
        Map<String, Object> finding = findings.get(0);
        assertEquals(List.of("10.0.0.1", SPOOFER, OWNER), List.of(finding.get("server_address"), finding.get("spoofer_mac"), finding.get("owner_mac")));
        // Forged 3 is one per race; won 1 is bank.example (owner at 300 ms), and unanswered 1 is
        // vpn.example; mail.example counts only as forged.
        assertEquals(List.of(3L, 1L, 1L), List.of(finding.get("forged_count"), finding.get("won_count"), finding.get("unanswered_count")));
        assertEquals("bank.example,mail.example,vpn.example", finding.get("names"));
        // All three forged replies carry the same answer, which appears once.
        assertEquals("6.6.6.6", finding.get("answers"));
        // The one client 10.0.0.5.
        assertEquals(1L, finding.get("victims"));
        assertEquals(1L, Program.alerts(tenant[1], "SPOOFING_DNS_NEW"));
    }

    @Test
    void fewRepliesAMovedResolverAndExcludedResolversMakeNoFinding() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        DateTime start = DateTime.now().minusMinutes(5);
        // Two forged replies, under the minimum of three.
        log(node, tap, "response", "10.0.0.1", OWNER, 40000, "93.184.216.34", DateTime.now().minusHours(1));
        race(node, tap, "10.0.0.1", 40001, "a.example", start, 300);
        // The owner answers both races afterwards; only the number of forgeries is too low.
        race(node, tap, "10.0.0.1", 40002, "b.example", start.plusSeconds(20), 300);
        // The resolver's old MAC last answered before the new one first did.
        log(node, tap, "response", "10.0.0.2", OWNER, 40000, "93.184.216.34", start.minusSeconds(1));
        // Three unanswered races at 0, 20 and 40 seconds on ports 40001 to 40003; the owner's only
        // reply is one second before the first.
        for (int i = 0; i < 3; i++) {
            race(node, tap, "10.0.0.2", 40001 + i, "a.example", start.plusSeconds(20 * i), -1);
        }
        // Three forged replies of an excluded resolver.
        log(node, tap, "response", "10.0.9.1", OWNER, 40000, "93.184.216.34", DateTime.now().minusHours(1));
        // Same owner pattern and three races as a real conflict; only the exclusion stops it.
        for (int i = 0; i < 3; i++) {
            race(node, tap, "10.0.9.1", 40001 + i, "a.example", start.plusSeconds(20 * i), 300);
        }
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO spoofing_exclusions(uuid, organization_id, "
                + "tenant_id, name, spoofing_type, address_cidr) VALUES(?, ?, ?, 'lab', 'DNS', '10.0.9.0/24')",
                UUID.randomUUID(), tenant[0], tenant[1]));

        new DnsSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        assertEquals(0, findings(node, tenant).size());
        // The exclusion matched once.
        assertEquals(1L, (long) node.getDatabase().withHandle(handle -> handle.createQuery(
                "SELECT match_count FROM spoofing_exclusions WHERE tenant_id = ?").bind(0, tenant[1]).mapTo(Long.class).one()));
    }

    @Test
    void databaseErrorSkipsOnlyItsConflictAndARepeatedReplyIsNoNewRace() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        DateTime start = DateTime.now().minusMinutes(4);
        for (String resolver : List.of("10.0.0.1", "10.0.0.2")) {
            // start is four minutes ago, and each owner reply is an hour before it.
            log(node, tap, "response", resolver, OWNER, 40000, "93.184.216.34", start.minusHours(1));
            for (int i = 0; i < 3; i++) {
                race(node, tap, resolver, 40001 + i, "a.example", start.plusSeconds(20 * i), 300);
            }
        }
        // One instance is reused for all three runs.
        DnsSpoofingDetector detector = new DnsSpoofingDetector(node);

        Program.whileRefusing("spoofing_dns_findings", "server_address = '10.0.0.1'", () -> {
            detector.runForTenant(tenant[0], tenant[1]);
            // A fourth race, with its forged reply sent twice.
            race(node, tap, "10.0.0.2", 40004, "a.example", start.plusMinutes(1), 300);
            // A copy of the fourth race's forged reply, 200 ms after its query instead of 100 ms.
            log(node, tap, "response", "10.0.0.2", SPOOFER, 40004, "6.6.6.6", start.plusMinutes(1).plusMillis(200));
            detector.runForTenant(tenant[0], tenant[1]);
            // A repeat run that must add nothing already counted.
            detector.runForTenant(tenant[0], tenant[1]);
        });

        // Three races plus the fourth give 4; the duplicate reply and the repeated run add
        // nothing.
        assertEquals(List.of(4L), findings(node, tenant).stream().map(finding -> finding.get("forged_count")).toList());
    }

}
