/*
 * Finds what taps recorded of the BSSIDs of one access point: the SSIDs each BSSID advertised and
 * when it was last recorded, and further recorded BSSIDs that differ from a passed one only in the
 * first octet and the lower half of the last octet, as devices derive the BSSIDs of their virtual
 * access points that way.
 */
package app.tormera.core.dot11;

import app.tormera.core.TormeraNode;
import app.tormera.core.database.StatementTimeLimit;
import app.tormera.core.util.TimeRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

public class AccessPointSiblings {

    // reading the recordings is cancelled after this long
    private static final long TIME_LIMIT_MS = 10000;

    // at most this many similar BSSIDs are returned
    private static final int MAXIMUM_SIBLINGS = 256;

    public record Sibling(String bssid, List<String> ssids, @Nullable DateTime lastSeen) {
    }

    // recorded holds the passed BSSIDs that were recorded, limited tells that siblings were cut off
    public record Device(List<Sibling> recorded, List<Sibling> siblings, boolean limited) {
    }

    private final TormeraNode tormera;

    public AccessPointSiblings(TormeraNode tormera) {
        this.tormera = tormera;
    }

    public Device findOfDevice(List<String> bssids, TimeRange timeRange, List<UUID> taps) {
        if (bssids.isEmpty() || taps.isEmpty()) {
            return new Device(List.of(), List.of(), false);
        }

        // "AA:BB:CC:DD:EE:FF" gives "BB:CC:DD:EE:F"
        Set<String> middles = Sets.newHashSet();
        bssids.forEach(bssid -> middles.add(bssid.substring(3, 16)));

        List<Sibling> found = StatementTimeLimit.run(tormera.getDatabase(), TIME_LIMIT_MS, handle ->
                handle.createQuery("SELECT b.bssid, array_remove(array_agg(DISTINCT s.ssid), NULL) AS ssids, " +
                                "MAX(b.created_at) AS last_seen FROM dot11_bssids b " +
                                "LEFT JOIN dot11_ssids s ON s.bssid_id = b.id " +
                                "WHERE b.tap_uuid IN (<taps>) AND b.created_at >= :from AND b.created_at < :to " +
                                "AND (b.bssid IN (<bssids>) OR substring(b.bssid FROM 4 FOR 13) IN (<middles>)) " +
                                "GROUP BY b.bssid ORDER BY b.bssid LIMIT :limit")
                        .bindList("taps", taps)
                        .bindList("bssids", bssids)
                        .bindList("middles", List.copyOf(middles))
                        .bind("from", new Timestamp(timeRange.from().getMillis()))
                        .bind("to", new Timestamp(timeRange.to().getMillis()))
                        .bind("limit", bssids.size() + MAXIMUM_SIBLINGS + 1)
                        .map((rs, ctx) -> new Sibling(rs.getString("bssid"),
                                Arrays.asList((String[]) rs.getArray("ssids").getArray()),
                                new DateTime(rs.getTimestamp("last_seen"))))
                        .list());

        List<Sibling> recorded = Lists.newArrayList();
        List<Sibling> siblings = Lists.newArrayList();
        for (Sibling sibling : found) {
            if (bssids.contains(sibling.bssid())) {
                recorded.add(sibling);
            } else {
                siblings.add(sibling);
            }
        }

        boolean limited = siblings.size() > MAXIMUM_SIBLINGS;
        return new Device(recorded, limited ? siblings.subList(0, MAXIMUM_SIBLINGS) : siblings, limited);
    }

}
