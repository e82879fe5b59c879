/*
 * Checks the read and clear operations of AssetProfiles against rows written straight into the
 * database for one asset of a fresh tenant. It covers inbound ports and their protocols, port
 * totals, the timeline and its histogram, matching exclusions, and clearing.
 */
package app.tormera.core.assets.profile;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import app.tormera.core.assets.db.AssetEntry;
import app.tormera.core.database.OrderDirection;
import app.tormera.core.util.Bucketing;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.filters.FilterOperator;
import app.tormera.core.util.filters.Filters;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AssetProfilesTest {

    private static final String MAC = "02:AA:00:00:00:01";

    @Test
    void profileOfAnAssetIsReadFromWhatTapsRecorded() throws Exception {
        TormeraNode node = Program.node();
        UUID[] t = Program.tenant();
        DateTime now = DateTime.now();
        long id = node.getDatabase().withHandle(handle -> {
            long asset = handle.createUpdate("INSERT INTO assets(uuid, organization_id, tenant_id, mac, first_seen, " +
                            "last_seen) VALUES(:uuid, :org, :tenant, :mac, :first, :last)")
                    .bind("uuid", UUID.randomUUID()).bind("org", t[0]).bind("tenant", t[1]).bind("mac", MAC)
                    .bind("first", now.minusDays(1)).bind("last", now)
                    .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
            // Each row gives dimension, value and count; every row gets 100 bytes.
            for (String[] a : new String[][]{{"INBOUND_PORT", "TCP/443", "5"}, {"INBOUND_PORT", "TCP/80", "9"},
                    {"INBOUND_PORT_PROTOCOL", "TCP/80 HTTP", "9"}, {"ROLE", "SERVER", "1"}}) {
                handle.execute("INSERT INTO assets_attributes(organization_id, tenant_id, mac, dimension, value, count, " +
                        "bytes, first_seen, last_seen) VALUES(?, ?, ?, ?, ?, ?, 100, now(), now())",
                        t[0], t[1], MAC, a[0], a[1], Long.parseLong(a[2]));
            }
            handle.execute("INSERT INTO assets_hostnames(asset_id, hostname, source, first_seen, last_seen) " +
                    "VALUES(?, 'printer', 'DHCP', now(), now())", asset);
            // The first pattern is a dashed prefix of MAC. The second is neither a full address
            // nor a prefix, and since only one identity match is expected below, it is left out
            // without breaking the call.
            handle.execute("INSERT INTO assets_identity_exclusions(uuid, organization_id, tenant_id, name, mac_pattern) " +
                    "VALUES(?, ?, ?, 'lab', '02-aa-00:*'), (?, ?, ?, 'broken', '02:AA:0')",
                    UUID.randomUUID(), t[0], t[1], UUID.randomUUID(), t[0], t[1]);
            handle.execute("INSERT INTO beacon_exclusions(uuid, organization_id, tenant_id, name, source_cidr) " +
                    "VALUES(?, ?, ?, 'office', '10.0.0.0/8'), (?, ?, ?, 'v6', 'fd00::/8')",
                    UUID.randomUUID(), t[0], t[1], UUID.randomUUID(), t[0], t[1]);
            return asset;
        });
        AssetProfiles profiles = node.getAssetsManager().profiles();
        AssetEntry asset = AssetEntry.create(id, t[0], t[1], MAC);
        // A range of one hour either side of now. It holds the attributes and the hostname written
        // with now(), but not the asset's first sighting a day ago.
        TimeRange range = TimeRange.create(now.minusHours(1), now.plusHours(1), false);

        // Sorting by port ascending puts TCP/80 before TCP/443, which a plain string sort would
        // reverse, since "4" sorts before "8".
        assertEquals(List.of("TCP/80", "TCP/443"), profiles.inboundPorts(t[0], t[1], MAC, null,
                AssetProfiles.InboundPortOrder.PORT, OrderDirection.ASC, 10, 0).stream()
                .map(AssetProfiles.AttributeEntry::value).toList());
        // 2 ports, a count of 5 + 9 = 14 and 100 + 100 = 200 bytes. The last two values match the
        // count and bytes of TCP/80.
        assertEquals(new AssetProfiles.InboundPortTotals(2, 14, 200, 9, 100),
                profiles.inboundPortTotals(t[0], t[1], MAC, range));
        // Protocols are listed only for the given ports, here TCP/80.
        assertEquals(List.of("TCP/80 HTTP"), profiles.inboundPortProtocols(t[0], t[1], MAC, range, List.of("TCP/80"))
                .stream().map(AssetProfiles.AttributeEntry::value).toList());

        // The hostname and three attributes (not the port protocol); the asset was first seen before the range.
        Filters none = Filters.create(Map.of());
        assertEquals(4, profiles.countTimeline(asset, range, none));
        // Filtering on type HOSTNAME leaves the single hostname event.
        assertEquals(1, profiles.countTimeline(asset, range, Filters.create(Map.of("type",
                List.of(Filters.Filter.create(FilterOperator.EQUALS, "HOSTNAME"))))));
        // The histogram buckets add up to the same 4 events as the unfiltered count.
        assertEquals(4, profiles.timelineHistogram(asset, range, none,
                Bucketing.getConfig(range)).stream().mapToLong(e -> e.value()).sum());

        // The identity exclusion matches by MAC prefix, the beacon exclusion by IPv4 address.
        assertEquals(List.of("ASSET_IDENTITY/MAC address", "BEACON/IP address 10.1.2.3"),
                profiles.exclusions(t[0], t[1], MAC.toLowerCase(), List.of("10.1.2.3")).stream()
                        .map(m -> m.type() + "/" + m.matchedBy()).toList());

        // Returns 4, the number of rows removed, and afterwards the asset has no attribute rows
        // left, ports included.
        assertEquals(4, profiles.clearRolesAndProtocols(t[0], t[1], MAC));
        assertEquals(0, profiles.attributes(t[0], t[1], MAC).size());
    }

}
