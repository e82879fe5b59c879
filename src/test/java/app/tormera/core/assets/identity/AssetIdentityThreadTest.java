/*
 * Runs AssetIdentityThread against the database of the node that Program starts and checks what it
 * writes: duplicate-MAC findings, identity-change findings, predecessor and successor links, and
 * their alerts. Each test makes its own organization, tenant and tap through tenant(), so counts
 * stay scoped to that tenant although all tests share one node and database. Rows go straight into
 * the session, asset and attribute tables as a tap would record them, and run() is then called in
 * the test thread. Running it twice checks that a second pass updates findings and alerts instead
 * of adding more.
 */
package app.tormera.core.assets.identity;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AssetIdentityThreadTest {

    /**
     * Two fingerprints of different TCP stacks; a MAC seen with both is expected to give a
     * duplicate finding or an identity change.
     */
    private static final String LINUX = "4:64+0:0:1460:mss*44,7:mss,sok,ts,nop,ws:df,id+:0";
    private static final String WINDOWS = "4:128+0:0:1460:8192,8:mss,nop,ws,nop,nop,sok:df,id+:0";

    /**
     * Keys of one test's tenant; tap is a fresh UUID that tenant() registers in the taps table.
     */
    private record Tenant(UUID organizationId, UUID tenantId, UUID tap) {
    }

    /**
     * Program.tenant() returns {organization, tenant} in that order. A tap row for that tenant is
     * added so the sessions written for the tap belong to it.
     */
    private static Tenant tenant(TormeraNode node) throws Exception {
        UUID[] t = Program.tenant();
        Tenant tenant = new Tenant(t[0], t[1], UUID.randomUUID());
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO taps(uuid, organization_id, tenant_id, " +
                "name) VALUES(?, ?, ?, 'tap')", tenant.tap(), tenant.organizationId(), tenant.tenantId()));
        return tenant;
    }

    // Three TCP sessions of the MAC with the fingerprint, as a tap records them.
    private static void sessions(TormeraNode node, UUID tap, String mac, String fingerprint, DateTime start) {
        node.getDatabase().useHandle(handle -> {
            // Each call writes three sessions one second apart on source ports 50000 to 50002,
            // each with a random session key so the rows stay distinct, and the fingerprint fills
            // both fingerprint and signature. Two calls for one MAC therefore give the 6 sessions
            // checked as session_count below.
            for (int i = 0; i < 3; i++) {
                handle.createUpdate("INSERT INTO l4_sessions(tap_uuid, l4_type, untimed_session_key, source_mac, " +
                                "source_address, source_port, destination_address, destination_port, bytes_rx_count, " +
                                "bytes_tx_count, fingerprint, signature, ip_hop_distance, start_time, " +
                                "most_recent_segment_time) VALUES(:tap, 'TCP', :key, :mac, '10.0.0.5'::inet, :port, " +
                                "'10.0.0.1'::inet, 443, 100, 200, :fingerprint, :fingerprint, 0, :start, :start)")
                        .bind("tap", tap).bind("key", UUID.randomUUID().toString()).bind("mac", mac)
                        .bind("port", 50000 + i).bind("fingerprint", fingerprint).bind("start", start.plusSeconds(i))
                        .execute();
            }
        });
    }

    /**
     * The SQL must use its first two placeholders for organization and tenant, in that order. Any
     * other condition has to be written into the string itself.
     */
    private static long count(TormeraNode node, String sql, Tenant t) {
        return node.getDatabase().withHandle(handle -> handle.createQuery(sql)
                .bind(0, t.organizationId()).bind(1, t.tenantId()).mapTo(Long.class).one());
    }

    /**
     * Counts every row of the named table for the tenant; the table name is joined into the SQL as
     * given.
     */
    private static long findings(TormeraNode node, String table, Tenant t) {
        return count(node, "SELECT COUNT(*) FROM " + table + " WHERE organization_id = ? AND tenant_id = ?", t);
    }

    @Test
    void duplicateMacIsFoundAndAlerted() throws Exception {
        TormeraNode node = Program.node();
        Tenant t = tenant(node);
        // Enables alerts on new duplicate findings in the registry, for this organization and
        // tenant only.
        node.getDatabaseCoreRegistry().setValue(AssetIdentityRegistryKeys.DUPLICATE_ALERT_ON_NEW.key(), "true",
                t.organizationId(), t.tenantId());
        // MAC 01 shows both stacks a minute apart, which should give one finding with stack_count
        // 2 and session_count 6.
        sessions(node, t.tap(), "02:00:00:00:00:01", LINUX, DateTime.now().minusMinutes(5));
        sessions(node, t.tap(), "02:00:00:00:00:01", WINDOWS, DateTime.now().minusMinutes(4));
        // Same stack, once with and once without TCP timestamps, at another MAC: no duplicate.
        sessions(node, t.tap(), "02:00:00:00:00:02", LINUX, DateTime.now().minusMinutes(5));
        // LINUX without "ts," is the LINUX_NO_TS form of IdentityRulesTest, which
        // hasDifferentStacks treats as the same stack when timestamps are ignored. MAC 02 must
        // give no finding, which the tenant total of 1 below confirms.
        sessions(node, t.tap(), "02:00:00:00:00:02", LINUX.replace("ts,", ""), DateTime.now().minusMinutes(5));

        // The second run updates the finding and, seen by no other tap, raises no second alert.
        new AssetIdentityThread(node).run();
        new AssetIdentityThread(node).run();

        // The finding for MAC 01 carries both counts. The next line shows it is the tenant's only
        // finding, so MAC 02 made none.
        assertEquals(1, count(node, "SELECT COUNT(*) FROM assets_identity_duplicate_findings WHERE organization_id = ? " +
                "AND tenant_id = ? AND mac = '02:00:00:00:00:01' AND stack_count = 2 AND session_count = 6", t));
        assertEquals(1, findings(node, "assets_identity_duplicate_findings", t));
        // One alert after two runs: the second run only updated the finding.
        assertEquals(1, Program.alerts(t.tenantId(), "ASSETS_MAC_DUPLICATE"));
    }

    @Test
    void duplicateMacInLateDataIsFoundByTheReplay() throws Exception {
        TormeraNode node = Program.node();
        Tenant t = tenant(node);
        // The sessions are two days old and lie at +5 and +6 minutes inside a delivered backfill
        // that covers the half hour from start. The test expects the replay of that backfill to
        // find the duplicate.
        DateTime start = DateTime.now().minusDays(2);
        sessions(node, t.tap(), "02:00:00:00:00:03", LINUX, start.plusMinutes(5));
        sessions(node, t.tap(), "02:00:00:00:00:03", WINDOWS, start.plusMinutes(6));
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO tap_backfills(tap_uuid, starts_at, " +
                "ends_at, delivered) VALUES(?, ?, ?, true)", t.tap(), new java.sql.Timestamp(start.getMillis()),
                new java.sql.Timestamp(start.plusMinutes(30).getMillis())));

        new AssetIdentityThread(node).run();

        assertEquals(1, findings(node, "assets_identity_duplicate_findings", t));
        // Once the backfill is processed, the replay keeps no pending entry of the
        // assets_duplicate_mac kind for this tenant.
        assertEquals(0, node.getTablesService().backfills().replay()
                .pending("assets_duplicate_mac", t.organizationId(), t.tenantId()).size());
    }

    @Test
    void identityChangeAndMacChangeAreFound() throws Exception {
        TormeraNode node = Program.node();
        Tenant t = tenant(node);
        // Turns on alerts for new identity changes and new successor links for this tenant; those
        // are the two alert types counted below.
        node.getDatabaseCoreRegistry().setValue(AssetIdentityRegistryKeys.CHANGE_ALERT_ON_NEW.key(), "true",
                t.organizationId(), t.tenantId());
        node.getDatabaseCoreRegistry().setValue(AssetIdentityRegistryKeys.SUCCESSOR_ALERT_ON_NEW.key(), "true",
                t.organizationId(), t.tenantId());
        DateTime now = DateTime.now();
        node.getDatabase().useHandle(handle -> {
            // The TCP stack of an old asset was replaced an hour ago.
            asset(handle, t, "02:00:00:00:00:04", now.minusDays(3), now);
            attribute(handle, t, "02:00:00:00:00:04", "TCP_STACK", LINUX, now.minusDays(3), now.minusDays(2));
            attribute(handle, t, "02:00:00:00:00:04", "TCP_STACK", WINDOWS, now.minusHours(1), now);
            // A device went quiet two hours ago and came back with another MAC address.
            long quiet = asset(handle, t, "02:00:00:00:00:05", now.minusDays(1), now.minusHours(2));
            long back = asset(handle, t, "02:00:00:00:00:06", now.minusHours(1), now);
            for (String mac : new String[]{"02:00:00:00:00:05", "02:00:00:00:00:06"}) {
                attribute(handle, t, mac, "DHCP_FINGERPRINT", "1,3,6,15", now.minusHours(1), now);
            }
            handle.execute("INSERT INTO assets_hostnames(asset_id, hostname, first_seen, last_seen) " +
                    "VALUES(?, 'laptop', now(), now()), (?, 'laptop', now(), now())", quiet, back);
        });

        // The second run finds the link already made and raises no second alert.
        new AssetIdentityThread(node).run();
        new AssetIdentityThread(node).run();

        assertEquals(1, count(node, "SELECT COUNT(*) FROM assets_identity_change_findings WHERE organization_id = ? " +
                "AND tenant_id = ? AND mac = '02:00:00:00:00:04' AND score = 50 AND previous_fingerprint = '" + LINUX
                + "' AND new_fingerprint = '" + WINDOWS + "'", t));
        assertEquals(1, Program.alerts(t.tenantId(), "ASSETS_IDENTITY_CHANGED"));
        // One link from 05 to 06, although the thread ran twice.
        assertEquals(1, count(node, "SELECT COUNT(*) FROM assets_links WHERE organization_id = ? AND tenant_id = ? " +
                "AND predecessor_mac = '02:00:00:00:00:05' AND successor_mac = '02:00:00:00:00:06' AND confidence = 100", t));
        // The MAC change alert is found through its timeline entry, joined back to the alert of
        // this tenant; two runs must leave just one.
        assertEquals(1, count(node, "SELECT COUNT(*) FROM detection_alert_timeline AS l JOIN detection_alerts AS a " +
                "ON a.id = l.detection_alert_id WHERE a.organization_id = ? AND a.tenant_id = ? " +
                "AND a.detection_type = 'ASSETS_MAC_CHANGED'", t));
    }

    @Test
    void databaseErrorSkipsOnlyItsMac() throws Exception {
        TormeraNode node = Program.node();
        Tenant t = tenant(node);
        DateTime now = DateTime.now();
        // Both MACs get duplicate sessions and a stack change, so either could give a finding in
        // both tables.
        for (String mac : new String[]{"02:00:00:00:00:07", "02:00:00:00:00:08"}) {
            sessions(node, t.tap(), mac, LINUX, now.minusMinutes(5));
            sessions(node, t.tap(), mac, WINDOWS, now.minusMinutes(4));
            node.getDatabase().useHandle(handle -> {
                asset(handle, t, mac, now.minusDays(3), now);
                attribute(handle, t, mac, "TCP_STACK", LINUX, now.minusDays(3), now.minusDays(2));
                attribute(handle, t, mac, "TCP_STACK", WINDOWS, now.minusHours(1), now);
            });
        }

        // Each run also makes the other table's findings, so those are cleared before their turn.
        for (String table : new String[]{"assets_identity_duplicate_findings", "assets_identity_change_findings"}) {
            // Clears earlier rows of this table for the tenant, so the count below reflects only
            // this run.
            node.getDatabase().useHandle(handle -> handle.execute("DELETE FROM " + table + " WHERE tenant_id = ?", t.tenantId()));
            // whileRefusing adds a NOT VALID check constraint, so rows already present are kept
            // but new rows for MAC 07 in this table fail. The thread is run as the Runnable in
            // this thread, and the constraint is dropped afterwards even if the run throws.
            Program.whileRefusing(table, "mac = '02:00:00:00:00:07'", new AssetIdentityThread(node));
            // Only the finding of MAC 08 is written: the failure for 07 must not stop the rest of
            // the run. The table name is the assertion message.
            assertEquals(1, findings(node, table, t), table);
        }
    }

    /**
     * Inserts an asset and returns its generated id, which callers use to attach hostname rows.
     */
    static long asset(org.jdbi.v3.core.Handle handle, Tenant t, String mac, DateTime firstSeen, DateTime lastSeen) {
        return handle.createUpdate("INSERT INTO assets(uuid, organization_id, tenant_id, mac, first_seen, last_seen) " +
                        "VALUES(:uuid, :org, :tenant, :mac, :first, :last)")
                .bind("uuid", UUID.randomUUID()).bind("org", t.organizationId()).bind("tenant", t.tenantId())
                .bind("mac", mac).bind("first", firstSeen).bind("last", lastSeen)
                .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
    }

    /**
     * Writes one attribute value with count 1 and 0 bytes. Its first and last seen times decide
     * whether the value counts as old or new.
     */
    static void attribute(org.jdbi.v3.core.Handle handle, Tenant t, String mac, String dimension, String value,
                          DateTime firstSeen, DateTime lastSeen) {
        handle.createUpdate("INSERT INTO assets_attributes(organization_id, tenant_id, mac, dimension, value, count, " +
                        "bytes, first_seen, last_seen) VALUES(:org, :tenant, :mac, :dimension, :value, 1, 0, :first, :last)")
                .bind("org", t.organizationId()).bind("tenant", t.tenantId()).bind("mac", mac)
                .bind("dimension", dimension).bind("value", value).bind("first", firstSeen).bind("last", lastSeen)
                .execute();
    }

}
