/*
 * Inserts dns_log query rows for a fresh tenant's tap, runs DnsTunnelDetector.runForTenant, and
 * reads dns_tunnel_findings, dns_tunnel_exclusions and the alert count. The tests cover a first
 * finding that later queries extend, no finding for plain short names or for excluded clients, and
 * a database failure limited to one client. In that last case, repeated runs do not count queries
 * twice.
 */
package app.tormera.core.ethernet;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import app.tormera.core.ethernet.dns.tunnels.DnsTunnelRegistryKeys;
import app.tormera.core.ethernet.dns.tunnels.DnsTunnelDetector;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/*
 * DNS tunnel detection as DnsTunnelThread runs it for a tenant, over dns_log rows as a tap writes them.
 */
public class DnsTunnelDetectorTest {

    /**
     * tenant[0] is the organization id and tenant[1] is the tenant id.
     */
    public static UUID tap(TormeraNode node, UUID[] tenant) {
        UUID tap = UUID.randomUUID();
        node.getDatabase().useHandle(handle -> handle.execute(
                "INSERT INTO taps(uuid, organization_id, tenant_id, name) VALUES(?, ?, ?, 'tap')", tap, tenant[0], tenant[1]));
        return tap;
    }

    // count queries of distinct names <prefix><n>.<domain> from the client, a minute ago.
    private static void queries(TormeraNode node, UUID tap, String client, String prefix, String domain, String type,
                                double entropy, int count) {
        // Every row from one call shares this timestamp.
        Timestamp at = new Timestamp(DateTime.now().minusMinutes(1).getMillis());
        node.getDatabase().useHandle(handle -> {
            for (int i = 0; i < count; i++) {
                // transaction_id is the loop index, so separate calls repeat ids from 0; the eTLD
                // column is set to the domain, and the entropy is given rather than computed.
                handle.execute("INSERT INTO dns_log(tap_uuid, transaction_id, client_address, client_port, client_mac, "
                                + "server_address, server_port, dns_type, data_type, data_value, data_value_etld, "
                                + "data_value_entropy, timestamp) VALUES(?, ?, ?::inet, 40000, 'AA:BB:CC:00:00:01', "
                                + "'10.0.0.1'::inet, 53, 'query', ?, ?, ?, ?, ?)",
                        tap, i, client, type, prefix + i + "." + domain, domain, entropy, at);
            }
        });
    }

    /**
     * COUNT(*) OVER () puts the tenant's number of findings in the single row; one() throws unless
     * exactly one finding exists.
     */
    private static Map<String, Object> finding(TormeraNode node, UUID[] tenant) {
        return node.getDatabase().withHandle(handle -> handle.createQuery("SELECT host(client_address) AS client, domain, "
                        + "indicators::text AS indicators, query_count, average_entropy, COUNT(*) OVER () AS findings "
                        + "FROM dns_tunnel_findings WHERE tenant_id = :tenant")
                .bind("tenant", tenant[1]).mapToMap().one());
    }

    @Test
    void tunnelIsFoundFromQueriesAlertedAndExtendedByLaterQueries() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = tap(node, tenant);
        // Only this test turns on alerts for new findings.
        node.getDatabaseCoreRegistry().setValue(DnsTunnelRegistryKeys.ALERT_ON_NEW.key(), "true", tenant[0], tenant[1]);
        // 60 TXT queries with long labels and entropy 4.5.
        queries(node, tap, "10.0.0.5", "q7f3k2m9x8c4v6b1n5z0a2s4d6f8g0h2j4k6l8", "tunnel.example", "TXT", 4.5, 60);

        new DnsTunnelDetector(node).runForTenant(tenant[0], tenant[1]);

        Map<String, Object> finding = finding(node, tenant);
        assertEquals("10.0.0.5", finding.get("client"));
        assertEquals("tunnel.example", finding.get("domain"));
        // The indicators are compared as the text form of a JSON array.
        assertEquals("[\"HIGH_ENTROPY\", \"LONG_NAMES\", \"UNUSUAL_RECORD_TYPES\"]", finding.get("indicators"));
        assertEquals(60L, finding.get("query_count"));
        assertEquals(1L, Program.alerts(tenant[1], "DNS_TUNNEL"));

        // Later queries extend the same finding: counts add up, the average is weighted by them.
        queries(node, tap, "10.0.0.5", "r", "tunnel.example", "A", 2.5, 20);
        // 20 A queries with short names and entropy 2.5 for the same client and domain.
        new DnsTunnelDetector(node).runForTenant(tenant[0], tenant[1]);

        finding = finding(node, tenant);
        assertEquals(1L, finding.get("findings"));
        assertEquals(80L, finding.get("query_count"));
        // The weighted average is (60 × 4.5 + 20 × 2.5) / 80 = 320 / 80 = 4.0.
        assertEquals(4.0, (double) finding.get("average_entropy"), 0.001);
    }

    @Test
    void breadthAloneAndExcludedClientsMakeNoFinding() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = tap(node, tenant);
        // Many short, plain names: no indicator.
        queries(node, tap, "10.0.0.6", "w", "example.net", "A", 1.0, 60);
        // A tunnel from an excluded network.
        queries(node, tap, "10.9.0.7", "q7f3k2m9x8c4v6b1n5z0a2s4d6f8g0h2j4k6l8", "tunnel.example", "TXT", 4.5, 60);
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO dns_tunnel_exclusions(uuid, organization_id, "
                + "tenant_id, name, client_address_cidr) VALUES(?, ?, ?, 'lab', '10.9.0.0/16')", UUID.randomUUID(), tenant[0], tenant[1]));

        new DnsTunnelDetector(node).runForTenant(tenant[0], tenant[1]);

        assertEquals(0L, (long) node.getDatabase().withHandle(handle -> handle.createQuery(
                "SELECT COUNT(*) FROM dns_tunnel_findings WHERE tenant_id = ?").bind(0, tenant[1]).mapTo(Long.class).one()));
        // match_count is 1 for the one excluded client, not 60 for its queries.
        assertEquals(1L, (long) node.getDatabase().withHandle(handle -> handle.createQuery(
                "SELECT match_count FROM dns_tunnel_exclusions WHERE tenant_id = ?").bind(0, tenant[1]).mapTo(Long.class).one()));
    }

    @Test
    void databaseErrorSkipsOnlyItsCandidateAndRetriesAreNoNewQueries() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = tap(node, tenant);
        // Both clients send the same 60 names, q0 to q59.
        queries(node, tap, "10.0.0.5", "q", "tunnel.example", "TXT", 4.5, 60);
        queries(node, tap, "10.0.0.6", "q", "tunnel.example", "TXT", 4.5, 60);
        // The first query once more, after all others.
        queries(node, tap, "10.0.0.6", "q", "tunnel.example", "TXT", 4.5, 1);

        Program.whileRefusing("dns_tunnel_findings", "client_address = '10.0.0.5'", () -> {
            new DnsTunnelDetector(node).runForTenant(tenant[0], tenant[1]);
            new DnsTunnelDetector(node).runForTenant(tenant[0], tenant[1]);
        });

        assertEquals(60L, finding(node, tenant).get("query_count"));
    }

}
