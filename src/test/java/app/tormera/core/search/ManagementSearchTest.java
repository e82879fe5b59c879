/*
 * Exercises the management search sources against the test node's database. Each test inserts rows
 * under a tenant from Program.tenant(), finds a registered SearchSource by id, and runs it inside
 * a handle with a parsed term and a SearchScope. The helpers build on each other: source finds the
 * source, scope builds the caller's rights with both DOT11 and ETHERNET enabled, and run returns
 * the hits. Inserted names carry random UUIDs so rows from other tests or earlier runs cannot
 * match the same term. The tests cover hit fields, visibility across organizations and roles,
 * permission checks and how a term's kind is detected.
 */
package app.tormera.core.search;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import app.tormera.core.rest.responses.search.SearchHitResponse;
import app.tormera.plugin.Subsystem;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ManagementSearchTest {

    /**
     * Throws NoSuchElementException when no registered source has the id, so a renamed source
     * fails at lookup rather than quietly giving no hits.
     */
    private static SearchSource source(TormeraNode node, String id) {
        return node.getSearchSources().stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
    }

    /**
     * The tenant array holds the organization id at index 0 and the tenant id at index 1, in the
     * same order the tests insert organization_id and tenant_id. Both subsystems are always
     * enabled, so only the role flags and permissions vary between scopes.
     */
    private static SearchScope scope(UUID[] tenant, boolean superAdmin, boolean orgAdmin, String... permissions) {
        return new SearchScope(tenant[0], tenant[1], superAdmin, orgAdmin, Set.of(permissions),
                Set.of(Subsystem.DOT11, Subsystem.ETHERNET), false);
    }

    /**
     * Parses the term afresh on each call and keeps only the hits list of the result, passing 10
     * and 0 as the last Request arguments.
     */
    private static List<SearchHitResponse> run(TormeraNode node, String source, String term, SearchScope scope) {
        return node.getDatabase().withHandle(h -> source(node, source)
                .search(h, new SearchSource.Request(SearchTerm.parse(term), scope, 10, 0)).hits());
    }

    @Test
    void findsATapOfTheOrganization() throws Exception {
        TormeraNode node = Program.node();
        // The assertions at the end expect the later Program.tenant() calls to give a different
        // organization, so each call's result must not be reused.
        UUID[] tenant = Program.tenant();
        UUID tap = UUID.randomUUID();
        String name = "tap-" + UUID.randomUUID();
        // The random name is the search term, so only this row can match it.
        node.getDatabase().useHandle(h -> h.execute("INSERT INTO taps(uuid, organization_id, tenant_id, name, " +
                "remote_address, last_report) VALUES(?, ?, ?, ?, '10.1.2.3', NOW())", tap, tenant[0], tenant[1], name));

        // An organization administrator who is not a super administrator and has no extra
        // permissions.
        SearchScope admin = scope(tenant, false, true);
        // The source must accept this term and scope before its search result is checked.
        assertTrue(source(node, "taps").applies(SearchTerm.parse(name), admin));
        List<SearchHitResponse> hits = run(node, "taps", name, admin);
        assertEquals(1, hits.size());
        assertEquals(name, hits.get(0).title());
        assertEquals(tap.toString(), hits.get(0).link().parameters().get("uuid"));
        assertEquals("organization", hits.get(0).facts().get("Organization"));
        // Score 3 is the value expected for this name match, so a change to scoring shows up here.
        assertEquals(3, hits.get(0).score());

        // Another organization's administrator does not see it; a super administrator does.
        assertTrue(run(node, "taps", name, scope(Program.tenant(), false, true)).isEmpty());
        // A super administrator sees the tap even with another organization in the scope.
        assertEquals(1, run(node, "taps", name, scope(Program.tenant(), true, false)).size());
    }

    @Test
    void findsADeviceOfABuildingByItsBssid() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID location = UUID.randomUUID();
        UUID floor = UUID.randomUUID();
        UUID device = UUID.randomUUID();
        // Builds a chain of location, floor, device and BSSID, with each row pointing at the one
        // before it, so the buildings source can reach the location's organization.
        node.getDatabase().useHandle(h -> {
            h.execute("INSERT INTO auth_tenants_locations(uuid, organization_id, tenant_id, name) VALUES(?, ?, ?, 'HQ')",
                    location, tenant[0], tenant[1]);
            // Floor number -1 is what the subtitle later shows as B1.
            h.execute("INSERT INTO location_floors(uuid, location_id, number, ceiling_height, path_loss_exponent) " +
                    "VALUES(?, ?, -1, 3, 3)", floor, location);
            h.execute("INSERT INTO location_infrastructure(uuid, location_id, floor_id, device_type, name, x, y) " +
                    "VALUES(?, ?, ?, 'ROUTER', 'core', 0, 0)", device, location, floor);
            h.execute("INSERT INTO location_infrastructure_bssids(infrastructure_id, bssid) VALUES(?, '0A:0B:0C:0D:0E:0F')",
                    device);
        });

        // The term is lowercase while the stored BSSID is uppercase, and a scope with no admin
        // flags or permissions still finds the device.
        List<SearchHitResponse> hits = run(node, "buildings", "0a:0b:0c:0d:0e:0f", scope(tenant, false, false));
        assertEquals(1, hits.size());
        // Combines the device type ROUTER, floor -1 shown as B1, and the location name HQ.
        assertEquals("Router on Floor B1 of location HQ", hits.get(0).subtitle());
        assertEquals("0A:0B:0C:0D:0E:0F", hits.get(0).facts().get("BSSID"));
        // HQ is not unique across runs, so only some hit of type LOCATION is required.
        assertTrue(run(node, "locations", "HQ", scope(tenant, false, false)).stream()
                .anyMatch(hit -> hit.type().equals("LOCATION")));
    }

    @Test
    void readsTheKindOfATerm() {
        // Dashes in a full six-octet MAC become colons and the letters are uppercased, as the next
        // assertion shows.
        assertEquals(SearchTerm.Kind.MAC, SearchTerm.parse("aa-bb-cc-dd-ee-ff").kind());
        assertEquals("AA:BB:CC:DD:EE:FF", SearchTerm.parse("aa-bb-cc-dd-ee-ff").text());
        // Three octets make a prefix rather than a full MAC.
        assertEquals(SearchTerm.Kind.MAC_PREFIX, SearchTerm.parse("aa:bb:cc").kind());
        assertEquals(SearchTerm.Kind.IP, SearchTerm.parse("10.0.0.1").kind());
        // The slash makes the address a CIDR, while a word that fits no pattern is TEXT.
        assertEquals(SearchTerm.Kind.CIDR, SearchTerm.parse("10.0.0.0/8").kind());
        assertEquals(SearchTerm.Kind.UUID, SearchTerm.parse(UUID.randomUUID().toString()).kind());
        assertEquals(SearchTerm.Kind.TEXT, SearchTerm.parse("office").kind());
    }

    @Test
    void monitorsNeedTheManagePermissionOfTheirType() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        String name = "monitor-" + UUID.randomUUID();
        // The two monitors share a name stem and differ only in type, so the permission filter
        // alone separates them.
        node.getDatabase().useHandle(h -> {
            h.execute("INSERT INTO monitors(uuid, organization_id, tenant_id, type, name) VALUES(?, ?, ?, 'DOT11', ?)",
                    UUID.randomUUID(), tenant[0], tenant[1], name + "-wifi");
            h.execute("INSERT INTO monitors(uuid, organization_id, tenant_id, type, name) VALUES(?, ?, ?, 'ETHERNET', ?)",
                    UUID.randomUUID(), tenant[0], tenant[1], name + "-ethernet");
        });

        // Only the DOT11 manage permission is granted, so the ETHERNET monitor must be hidden even
        // though both subsystems are enabled in the scope.
        List<SearchHitResponse> hits = run(node, "monitors", name, scope(tenant, false, false, "dot11_monitoring_manage"));
        assertEquals(List.of(name + "-wifi"), hits.stream().map(SearchHitResponse::title).toList());
        // With no manage permission at all, the source declines the term instead of returning an
        // empty list.
        assertFalse(source(node, "monitors").applies(SearchTerm.parse(name), scope(tenant, false, false)));
    }

}
