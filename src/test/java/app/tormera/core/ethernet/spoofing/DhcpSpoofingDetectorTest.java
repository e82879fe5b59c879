/*
 * Inserts DHCP transactions, each holding one Ack response as JSON in which the server is also the
 * router and by default the DNS server. It then runs DhcpSpoofingDetector for a tenant and reads
 * back one finding with its victims and the tenant's alerts. The node() helper sets a one-hour
 * learning period and turns on both DHCP alerts before each test. The tests cover a rogue server
 * that appears after learning, a trusted server changing its parameters alongside an excluded
 * server, a refused write for one server, and a restarted learning period that stops trusting
 * servers at MAX_LEARNED_SERVERS.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.Program;
import app.tormera.core.ethernet.DnsTunnelDetectorTest;
import app.tormera.core.TormeraNode;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/*
 * DHCP spoofing detection as SpoofingThread runs it for a tenant, over dhcp_transactions rows as a tap writes them.
 */
class DhcpSpoofingDetectorTest {

    // A transaction of the client in which the server (gateway and DNS server at its own address, unless dns is given)
    // acknowledged 10.0.0.100, minutesAgo minutes ago.
    private static void ack(TormeraNode node, UUID tap, long id, String serverMac, String server, String dns, int minutesAgo) {
        // Used for the JSON first_seen and last_seen and for both packet timestamps.
        DateTime at = DateTime.now().minusMinutes(minutesAgo);
        String response = "[{\"message_type\": \"Ack\", \"server_mac\": \"" + serverMac + "\", \"server_address\": \"" + server
                + "\", \"server_identifier\": \"" + server + "\", \"offered_address\": \"10.0.0.100\", \"subnet_mask\": "
                + "\"255.255.255.0\", \"routers\": [\"" + server + "\"], \"dns_servers\": [\"" + dns + "\"], \"lease_time\": 3600, "
                + "\"count\": 1, \"first_seen\": \"" + at + "\", \"last_seen\": \"" + at + "\"}]";
        // The client MAC is fixed; it appears as the victim next to 10.0.0.100.
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO dhcp_transactions(tap_uuid, transaction_id, "
                + "client_mac, server_responses, selected_server_address, first_packet, latest_packet) "
                + "VALUES(?, ?, 'AA:BB:CC:00:00:50', ?::jsonb, ?, ?, ?)", tap, id, response, server,
                new Timestamp(at.getMillis()), new Timestamp(at.getMillis())));
    }

    private static TormeraNode node(UUID[] tenant) throws Exception {
        TormeraNode node = Program.node();
        // One hour, given as a string.
        node.getDatabaseCoreRegistry().setValue(SpoofingRegistryKeys.DHCP_LEARNING_PERIOD_HOURS.key(), "1", tenant[0], tenant[1]);
        node.getDatabaseCoreRegistry().setValue(SpoofingRegistryKeys.DHCP_ALERT_ON_ROGUE_SERVER.key(), "true", tenant[0], tenant[1]);
        node.getDatabaseCoreRegistry().setValue(SpoofingRegistryKeys.DHCP_ALERT_ON_PARAMETERS_CHANGED.key(), "true", tenant[0], tenant[1]);
        return node;
    }

    private static Map<String, Object> finding(TormeraNode node, UUID[] tenant) {
        // Takes the first entry of the offered and the expected dns_servers, and joins victims as
        // mac=address. alerts lists every detection type of the tenant, not only this finding's,
        // and one() requires exactly one finding.
        return node.getDatabase().withHandle(handle -> handle.createQuery("SELECT finding_type, server_mac, server_address, "
                        + "offered->'dns_servers'->>0 AS dns, expected->'dns_servers'->>0 AS expected_dns, "
                        + "(SELECT string_agg(v.mac || '=' || v.assigned_address, ',') FROM spoofing_dhcp_victims v "
                        + "WHERE v.finding_id = f.id) AS victims, (SELECT string_agg(a.detection_type, ',') FROM detection_alerts a "
                        + "WHERE a.tenant_id = f.tenant_id) AS alerts FROM spoofing_dhcp_findings f WHERE tenant_id = ?")
                .bind(0, tenant[1]).mapToMap().one());
    }

    @Test
    void serverThatShowsUpAfterTheLearningPeriodIsRogueAndAlerted() throws Exception {
        UUID[] tenant = Program.tenant();
        TormeraNode node = node(tenant);
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        // The legitimate server answered five hours ago; learning ended an hour later. Then a second server answers.
        ack(node, tap, 1, "AA:BB:CC:00:01:01", "10.0.0.1", "10.0.0.1", 300);
        // A different MAC and address, ten minutes ago.
        ack(node, tap, 2, "AA:BB:CC:00:06:66", "10.0.0.66", "10.0.0.66", 10);

        new DhcpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        Map<String, Object> finding = finding(node, tenant);
        assertEquals("ROGUE_SERVER", finding.get("finding_type"));
        assertEquals("AA:BB:CC:00:06:66", finding.get("server_mac"));
        assertEquals("10.0.0.66", finding.get("server_address"));
        assertEquals("10.0.0.66", finding.get("dns"));
        assertEquals("AA:BB:CC:00:00:50=10.0.0.100", finding.get("victims"));
        assertEquals("SPOOFING_DHCP_ROGUE_SERVER", finding.get("alerts"));
        // The first server is trusted; the rogue one is stored but untrusted. Rows are ordered by
        // address.
        assertEquals("10.0.0.1=true,10.0.0.66=false", node.getDatabase().withHandle(handle -> handle.createQuery(
                "SELECT string_agg(address || '=' || trusted, ',' ORDER BY address) FROM spoofing_dhcp_servers "
                        + "WHERE tenant_id = ?").bind(0, tenant[1]).mapTo(String.class).one()));
    }

    @Test
    void trustedServerHandingOutAnotherConfigurationIsReportedAndExcludedServersAreNot() throws Exception {
        UUID[] tenant = Program.tenant();
        TormeraNode node = node(tenant);
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        ack(node, tap, 1, "AA:BB:CC:00:01:01", "10.0.0.1", "10.0.0.1", 300);
        new DhcpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        // An hour later the trusted server hands out another DNS server, and an excluded server answers too.
        node.getDatabase().useHandle(handle -> {
            // Moves the stored processed_until back one hour, behind the acks dated ten minutes
            // ago that are inserted next.
            handle.execute("UPDATE spoofing_dhcp_state SET processed_until = processed_until - INTERVAL '1 hour' "
                    + "WHERE tenant_id = ?", tenant[1]);
            handle.execute("INSERT INTO spoofing_exclusions(uuid, organization_id, tenant_id, name, spoofing_type, "
                    + "address_cidr) VALUES(?, ?, ?, 'lab', 'DHCP', '10.9.0.0/16')", UUID.randomUUID(), tenant[0], tenant[1]);
        });
        ack(node, tap, 2, "AA:BB:CC:00:01:01", "10.0.0.1", "10.0.0.53", 10);
        // Without the exclusion this would be a second finding, and finding() would fail.
        ack(node, tap, 3, "AA:BB:CC:00:09:09", "10.9.0.1", "10.9.0.1", 10);
        new DhcpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        Map<String, Object> finding = finding(node, tenant);
        assertEquals("PARAMETERS_CHANGED", finding.get("finding_type"));
        assertEquals("10.0.0.1", finding.get("server_address"));
        assertEquals("10.0.0.53", finding.get("dns"));
        assertEquals("10.0.0.1", finding.get("expected_dns"));
        assertEquals("SPOOFING_DHCP_PARAMETERS_CHANGED", finding.get("alerts"));
        assertEquals(1L, (long) node.getDatabase().withHandle(handle -> handle.createQuery(
                "SELECT match_count FROM spoofing_exclusions WHERE tenant_id = ?").bind(0, tenant[1]).mapTo(Long.class).one()));
    }

    @Test
    void databaseErrorSkipsOnlyItsServer() throws Exception {
        UUID[] tenant = Program.tenant();
        TormeraNode node = node(tenant);
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        ack(node, tap, 1, "AA:BB:CC:00:01:01", "10.0.0.1", "10.0.0.1", 300);
        // Two unknown servers, twenty and ten minutes ago; finding() expects only one to be
        // stored.
        ack(node, tap, 2, "AA:BB:CC:00:06:66", "10.0.0.66", "10.0.0.66", 20);
        ack(node, tap, 3, "AA:BB:CC:00:07:77", "10.0.0.77", "10.0.0.77", 10);

        Program.whileRefusing("spoofing_dhcp_findings", "server_address = '10.0.0.66'",
                () -> new DhcpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]));

        assertEquals("10.0.0.77", finding(node, tenant).get("server_address"));
    }

    @Test
    void restartedLearningTrustsServersOnlyUpToTheCap() throws Exception {
        UUID[] tenant = Program.tenant();
        TormeraNode node = node(tenant);
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        // Two untrusted servers, and trusted ones that leave room for one more.
        node.getDatabase().useHandle(handle -> {
            handle.execute("INSERT INTO spoofing_dhcp_servers(organization_id, tenant_id, protocol, mac, address, trusted, "
                    + "first_seen, last_seen) SELECT ?, ?, 'DHCP', 'AA:BB:CC:00:01:01', '10.0.0.' || n, n > 2, "
                    + "NOW() - INTERVAL '1 day', NOW() - INTERVAL '1 day' FROM generate_series(1, ?) n",
                    tenant[0], tenant[1], DhcpSpoofingDetector.MAX_LEARNED_SERVERS + 1);
            // Learning began 30 minutes ago, so with a one-hour period it is still running.
            handle.execute("INSERT INTO spoofing_dhcp_state(organization_id, tenant_id, learning_started_at) VALUES(?, ?, ?)",
                    tenant[0], tenant[1], DateTime.now().minusMinutes(30));
        });
        // The earlier ack, from .1, fills the one remaining trusted slot.
        ack(node, tap, 1, "AA:BB:CC:00:01:01", "10.0.0.1", "10.0.0.1", 20);
        // The later ack, from .2, is past the cap and becomes the finding.
        ack(node, tap, 2, "AA:BB:CC:00:01:01", "10.0.0.2", "10.0.0.2", 10);

        new DhcpSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        assertEquals("10.0.0.2", finding(node, tenant).get("server_address"));
    }

}
