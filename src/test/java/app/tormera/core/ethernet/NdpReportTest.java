/*
 * Writes NDP message rows and router-advertisement rows straight into the database for a fresh
 * tap, then reads them back through the NDP report object that the node's ethernet component
 * exposes. The checks cover row counts with and without filters, grouping by sender, address
 * ordering, paging totals and how often an announced prefix is counted. Every row is stamped one
 * minute ago so that it falls inside the one-hour range built before the queries, and each query
 * is limited to the tap created here.
 */
package app.tormera.core.ethernet;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import app.tormera.core.database.OrderDirection;
import app.tormera.core.database.generic.AggregationPage;
import app.tormera.core.database.generic.ThreeColumnHistogramOrderColumn;
import app.tormera.core.database.generic.ThreeColumnWithKeyHistogramOrderColumn;
import app.tormera.core.ethernet.ndp.NDP;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.filters.FilterParser;
import app.tormera.core.util.filters.Filters;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/*
 * NDP reports as the program hands them on from getEthernet(), over rows as a tap writes them.
 */
class NdpReportTest {

    @Test
    void reportsCountAndGroupStoredMessagesAndAdvertisements() throws Exception {
        TormeraNode node = Program.node();
        UUID tap = DnsTunnelDetectorTest.tap(node, Program.tenant());
        // One minute before now lies inside the range from an hour ago to now; both first_seen and
        // last_seen get this value.
        Timestamp at = new Timestamp(DateTime.now().minusMinutes(1).getMillis());
        node.getDatabase().useHandle(handle -> {
            // Source address, destination, hop limit and all but one column are fixed; the target
            // is cast to inet, which the address-order check below depends on.
            String message = "INSERT INTO ndp_messages(tap_uuid, message_type, source_mac, source_address, "
                    + "destination_address, hop_limit, target_address, packet_count, first_seen, last_seen) "
                    + "VALUES(?, ?, ?, 'fe80::1', 'ff02::1', 255, ?::inet, ?, ?, ?)";
            // Both solicitations come from the same MAC, so the source grouping below gives one
            // entry for it; its 2 and 3 agree with two targets and 2 + 1 packets.
            handle.execute(message, tap, "NEIGHBOR_SOLICITATION", "AA:00:00:00:00:01", "fe80::10", 2, at, at);
            handle.execute(message, tap, "NEIGHBOR_SOLICITATION", "AA:00:00:00:00:01", "fe80::2", 1, at, at);
            // An advertisement, not a solicitation: the queries filtered by
            // NDP.NEIGHBOR_SOLICITATION skip it, while the unfiltered count includes it.
            handle.execute(message, tap, "NEIGHBOR_ADVERTISEMENT", "AA:00:00:00:00:02", "fe80::2", 5, at, at);
            String advertisement = "INSERT INTO ndp_router_advertisements(tap_uuid, source_mac, source_address, "
                    + "destination_address, hop_limit, source_link_layer_address, prefixes, packet_count, first_seen, "
                    + "last_seen) VALUES(?, ?, 'fe80::1', 'ff02::1', 255, ?, ?::jsonb, ?, ?, ?)";
            // The sender MAC equals the link-layer address it announces; 5 packets and one prefix.
            handle.execute(advertisement, tap, "AA:00:00:00:00:09", "AA:00:00:00:00:09",
                    "[{\"prefix\": \"2001:db8::\", \"prefix_length\": 64}]", 5, at, at);
            // A different sender announcing the same link-layer address, with 3 packets and the
            // prefix listed twice in one advertisement.
            handle.execute(advertisement, tap, "AA:00:00:00:00:08", "AA:00:00:00:00:09",
                    "[{\"prefix\": \"2001:db8::\", \"prefix_length\": 64}, {\"prefix\": \"2001:db8::\", \"prefix_length\": 64}]", 3, at, at);
        });
        NDP ndp = node.getEthernet().ndp();
        TimeRange range = TimeRange.create(DateTime.now().minusHours(1), DateTime.now(), false);
        // With this filter all three message rows are counted.
        Filters none = FilterParser.parse("");
        List<UUID> taps = List.of(tap);

        // Rows are counted, not packets: the packet counts add up to 2 + 1 + 5 = 8.
        assertEquals(3, ndp.countAllMessages(range, none, taps));
        // The equals filter on target_address keeps only the row whose target is fe80::10.
        assertEquals(1, ndp.countAllMessages(range, FilterParser.parse(
                "{\"target_address\":[{\"operator\":\"equals\",\"value\":\"fe80::10\"}]}"), taps));
        assertEquals(List.of(new NDP.SourceTargets("AA:00:00:00:00:01", 2, 3)), ndp.getMessageSources(NDP.NEIGHBOR_SOLICITATION,
                range, none, 10, 0, ThreeColumnWithKeyHistogramOrderColumn.KEY, OrderDirection.ASC, taps).values());
        // The address orders as an address: fe80::2 before fe80::10.
        assertEquals(List.of("fe80::2", "fe80::10"), ndp.getMessagePairs(NDP.NEIGHBOR_SOLICITATION, range, none, 10, 0,
                ThreeColumnHistogramOrderColumn.VALUE2, OrderDirection.ASC, taps).values().stream().map(NDP.AddressPair::address).toList());

        // One router seen from its own MAC and from another sender; its prefix counts once per advertisement.
        AggregationPage<NDP.Router> routers = ndp.getRouters(range, none, 1, 0, ThreeColumnHistogramOrderColumn.VALUE1,
                OrderDirection.ASC, taps);
        // The page size is 1, so values holds a single router while total still counts both
        // grouped rows.
        assertEquals(2, routers.total());
        assertEquals(List.of(new NDP.Router("AA:00:00:00:00:09", "fe80::1", null, 5)), routers.values());
        // 2 is the two advertisements and 8 is their packets, 5 + 3.
        assertEquals(List.of(new NDP.AnnouncedValue("2001:db8::/64", 2, 8)), ndp.getAnnouncedValues(NDP.Announcement.PREFIXES,
                range, none, 10, 0, ThreeColumnWithKeyHistogramOrderColumn.VALUE2, OrderDirection.DESC, taps).values());
        // The contains filter is written in upper case yet matches the stored lower-case prefix;
        // the sender_mac condition narrows the result to the second advertisement.
        assertEquals(1, ndp.countAllRouterAdvertisements(range, FilterParser.parse(
                "{\"prefix\":[{\"operator\":\"contains\",\"value\":\"2001:DB8::\"}],\"sender_mac\":[{\"operator\":\"equals\",\"value\":\"AA:00:00:00:00:08\"}]}"), taps));
    }

}
