/*
 * Runs NameResolutionSpoofingDetector.runForTenant against rows written straight into
 * name_resolution_responses, then checks what lands in spoofing_nameres_findings, its victims and
 * the alert count. The helper answers seeds one row per name. The helper findings reads the
 * tenant's findings back with names sorted, so assertions can compare fixed strings. The cases
 * cover per-protocol name thresholds, answers pointing at the responder itself versus elsewhere,
 * exclusions by MAC, duplicate rows seen by a second tap, repeat runs and a database failure
 * limited to one responder. Each test uses the pair from Program.tenant(): index 0 is the
 * organization and index 1 the tenant.
 */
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
 * Name resolution poisoning as SpoofingThread runs it for a tenant, over name_resolution_responses
 * rows as a tap writes them.
 */
class NameResolutionSpoofingDetectorTest {

    // One row per name: the responder answered it with the answer address, count times, a minute ago.
    private static void answers(TormeraNode node, UUID tap, String protocol, String mac, String address,
                                String answer, long count, String... names) {
        // Computed once, so every row of one call shares the same first_seen and last_seen, one
        // minute back.
        Timestamp at = new Timestamp(DateTime.now().minusMinutes(1).getMillis());
        String victims = "[{\"mac\": \"AA:BB:CC:00:00:05\", \"address\": \"10.0.0.5\", \"count\": " + count
                + ", \"first_seen\": \"" + DateTime.now().minusMinutes(2) + "\", \"last_seen\": \"" + DateTime.now().minusMinutes(1) + "\"}]";
        node.getDatabase().useHandle(handle -> {
            for (String name : names) {
                // The answer becomes a one-element JSON array, Postgres casts the address and JSON
                // texts to inet and jsonb, and unicast_count is always 0 here.
                handle.execute("INSERT INTO name_resolution_responses(tap_uuid, protocol, responder_mac, responder_address, "
                                + "name, answer_addresses, response_count, unicast_count, victims, first_seen, last_seen) "
                                + "VALUES(?, ?, ?, ?::inet, ?, ?::jsonb, ?, 0, ?::jsonb, ?, ?)",
                        tap, protocol, mac, address, name, "[\"" + answer + "\"]", count, victims, at, at);
            }
        });
    }

    private static List<Map<String, Object>> findings(TormeraNode node, UUID[] tenant) {
        // Names are unnested and sorted before joining, so the three names come back as
        // fileserver,printer,wpad whatever order they were stored in; victims counts the
        // spoofing_nameres_victims rows of the finding, and ordering by responder_mac keeps list
        // indexes stable when several findings exist.
        return node.getDatabase().withHandle(handle -> handle.createQuery("SELECT responder_mac, array_to_string(ARRAY(SELECT unnest(names) ORDER BY 1), ',') AS names, "
                        + "array_to_string(protocols, ',') AS protocols, response_count, "
                        + "(SELECT COUNT(*) FROM spoofing_nameres_victims v WHERE v.finding_id = f.id) AS victims "
                        + "FROM spoofing_nameres_findings f WHERE tenant_id = :tenant ORDER BY responder_mac")
                .bind("tenant", tenant[1]).mapToMap().list());
    }

    @Test
    void responderAnsweringManyNamesIsFoundAlertedOnceAndCountedOnce() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        UUID otherTap = DnsTunnelDetectorTest.tap(node, tenant);
        // Turns on alerting for new findings for this tenant only; the second test leaves it unset
        // and expects no alert.
        node.getDatabaseCoreRegistry().setValue(SpoofingRegistryKeys.NAMERES_ALERT_ON_NEW.key(), "true", tenant[0], tenant[1]);
        // Answers for three names (the LLMNR threshold) pointing at the responder itself.
        answers(node, tap, "LLMNR", "66:66:66:00:00:01", "10.0.0.66", "10.0.0.66", 4, "fileserver", "wpad", "printer");
        // The same answers seen by a second tap are not counted twice.
        answers(node, otherTap, "LLMNR", "66:66:66:00:00:01", "10.0.0.66", "10.0.0.66", 3, "wpad");

        new NameResolutionSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        List<Map<String, Object>> findings = findings(node, tenant);
        assertEquals(1, findings.size());
        assertEquals("66:66:66:00:00:01", findings.get(0).get("responder_mac"));
        assertEquals("fileserver,printer,wpad", findings.get(0).get("names"));
        assertEquals("LLMNR", findings.get(0).get("protocols"));
        // Three rows of count 4 from the first tap give 12; adding the second tap's wpad row with
        // count 3 would have given 15.
        assertEquals(12L, findings.get(0).get("response_count"));
        // All four rows carry the same victim, which is stored once.
        assertEquals(1L, findings.get(0).get("victims"));
        assertEquals(1L, Program.alerts(tenant[1], "SPOOFING_NAME_RESOLUTION_POISONING"));

        // A second run over the same rows adds nothing and does not alert again.
        new NameResolutionSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);
        // Still 12 rather than 24, so a rerun does not add the same rows' counts again.
        assertEquals(12L, findings(node, tenant).get(0).get("response_count"));
        assertEquals(1L, Program.alerts(tenant[1], "SPOOFING_NAME_RESOLUTION_POISONING"));
    }

    @Test
    void namesCountTowardsTheThresholdOfTheirOwnProtocol() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        // Two LLMNR and two NBT-NS names: four names, but under 3 on each protocol.
        answers(node, tap, "LLMNR", "66:66:66:00:00:02", "10.0.0.62", "10.0.0.62", 1, "a", "b");
        // Same responder MAC as the LLMNR rows, so only the per-protocol split keeps it below the
        // threshold.
        answers(node, tap, "NBTNS", "66:66:66:00:00:02", "10.0.0.62", "10.0.0.62", 1, "c", "d");
        // mDNS needs five names: four are not enough, five are.
        answers(node, tap, "MDNS", "66:66:66:00:00:03", "10.0.0.63", "10.0.0.63", 1, "a", "b", "c", "d");
        answers(node, tap, "MDNS", "66:66:66:00:00:04", "10.0.0.64", "10.0.0.64", 1, "a", "b", "c", "d", "e");

        new NameResolutionSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        List<Map<String, Object>> findings = findings(node, tenant);
        assertEquals(1, findings.size());
        assertEquals("66:66:66:00:00:04", findings.get(0).get("responder_mac"));
        assertEquals("MDNS", findings.get(0).get("protocols"));
        // Alerts are off unless switched on.
        assertEquals(0L, Program.alerts(tenant[1], "SPOOFING_NAME_RESOLUTION_POISONING"));
    }

    @Test
    void answersElsewhereCountOnlyWhenFewAndExcludedRespondersAreSkipped() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        // Answers for many hosts at their own addresses: a proxy, not a poisoner.
        answers(node, tap, "LLMNR", "66:66:66:00:00:05", "10.0.0.65", "10.0.0.91", 1, "a");
        answers(node, tap, "LLMNR", "66:66:66:00:00:05", "10.0.0.65", "10.0.0.92", 1, "b");
        answers(node, tap, "LLMNR", "66:66:66:00:00:05", "10.0.0.65", "10.0.0.93", 1, "c");
        // Every name pointed at one other host.
        answers(node, tap, "LLMNR", "66:66:66:00:00:06", "10.0.0.66", "10.0.0.99", 1, "a", "b", "c");
        // A poisoner that is excluded by its MAC.
        answers(node, tap, "LLMNR", "66:66:66:00:00:07", "10.0.0.67", "10.0.0.67", 1, "a", "b", "c");
        // The exclusion is keyed only by MAC, with type NAME_RESOLUTION; its match_count is read
        // after the run to show it was applied.
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO spoofing_exclusions(uuid, organization_id, "
                + "tenant_id, name, spoofing_type, mac) VALUES(?, ?, ?, 'lab', 'NAME_RESOLUTION', '66:66:66:00:00:07')",
                UUID.randomUUID(), tenant[0], tenant[1]));

        new NameResolutionSpoofingDetector(node).runForTenant(tenant[0], tenant[1]);

        List<Map<String, Object>> findings = findings(node, tenant);
        assertEquals(1, findings.size());
        // Of the three responders only 06 remains: 05 spread its answers over other hosts, and 07
        // is excluded.
        assertEquals("66:66:66:00:00:06", findings.get(0).get("responder_mac"));
        // The tenant has exactly one exclusion, so one() returns its row; match_count 1 shows the
        // skipped responder was counted against it.
        assertEquals(1L, (long) node.getDatabase().withHandle(handle -> handle.createQuery(
                "SELECT match_count FROM spoofing_exclusions WHERE tenant_id = ?").bind(0, tenant[1]).mapTo(Long.class).one()));
    }

    @Test
    void databaseErrorSkipsOnlyItsResponder() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = DnsTunnelDetectorTest.tap(node, tenant);
        // Two responders that would each produce a finding, with three LLMNR names pointing at
        // themselves.
        answers(node, tap, "LLMNR", "66:66:66:00:00:08", "10.0.0.68", "10.0.0.68", 1, "a", "b", "c");
        answers(node, tap, "LLMNR", "66:66:66:00:00:09", "10.0.0.69", "10.0.0.69", 1, "a", "b", "c");

        // The detector runs inside Program.whileRefusing for the findings table and responder 08.
        // One finding afterwards means the failure for 08 did not stop 09 from being stored.
        Program.whileRefusing("spoofing_nameres_findings", "responder_mac = '66:66:66:00:00:08'",
                () -> new NameResolutionSpoofingDetector(node).runForTenant(tenant[0], tenant[1]));

        assertEquals(1, findings(node, tenant).size());
    }

}
