/*
 * Serves the read and maintenance queries behind an asset's profile pages, each public method
 * opening its own database handle and running parameterised SQL scoped by organization, tenant and
 * MAC address. Rows are mapped into the nested records, with sums, counts and maxima computed in
 * the queries rather than read precomputed. The three timeline methods share one UNION query of
 * five event sources, a time window and a filter fragment, all bound through bindTimeline, so
 * count, page and histogram see the same rows. Attribute and inbound port queries share the
 * optional last_seen fragment of lastSeenSql and bindLastSeen, which must always be used together.
 * Exclusion lookup loads each exclusion table and matches the asset in Java, by MAC matchers or by
 * MAC and CIDR comparison through matchedBy and cidrContains.
 */
package app.tormera.core.assets.profile;

import app.tormera.core.TormeraNode;
import app.tormera.core.assets.db.AssetEntry;
import app.tormera.core.assets.identity.AssetIdentityExclusionMatcher;
import app.tormera.core.assets.identity.db.AssetIdentityExclusionEntry;
import app.tormera.core.database.OrderDirection;
import app.tormera.core.ethernet.CIDR;
import app.tormera.core.ethernet.beacons.db.BeaconExclusionEntry;
import app.tormera.core.ethernet.dhcp.DHCPFingerprintExclusionMatcher;
import app.tormera.core.ethernet.dhcp.db.DHCPFingerprintExclusionEntry;
import app.tormera.core.ethernet.dns.tunnels.db.DnsTunnelExclusionEntry;
import app.tormera.core.ethernet.icmp.db.IcmpExclusionEntry;
import app.tormera.core.ethernet.recon.db.ReconExclusionEntry;
import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;
import app.tormera.core.shared.db.GenericIntegerHistogramEntry;
import app.tormera.core.util.Bucketing;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.Tools;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.FilterSqlFragment;
import app.tormera.core.util.filters.Filters;

import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Read model for the extended asset profile views (activity heatmap, activity calendar, attributes grouped
 * by dimension, communication map). Aggregation happens at read time over the counters of
 * {@code assets_activity} and the attributes of {@code assets_attributes}.
 */
public class AssetProfiles {

    /**
     * Used only by finding and exclusions, to log a query or an exclusion that is skipped instead
     * of failing the whole result.
     */
    private static final Logger LOG = LogManager.getLogger(AssetProfiles.class);

    /**
     * Source of the database for every query; each public method takes a fresh handle from it per
     * call, so the class holds no per-request state.
     */
    private final TormeraNode tormera;

    public AssetProfiles(final TormeraNode tormera) {
        this.tormera = tormera;
    }

    /**
     * One cell of the weekday-by-hour grid, summed over every activity bucket of the window that
     * falls into that local weekday and hour. Cells without rows are absent from the list, not
     * zero-filled, so a caller drawing the full 7 by 24 grid must fill the gaps. events is the sum
     * of the six per-protocol counters.
     */
    public record ActivityCell(
            int dayOfWeek /* ISO: 1=Monday .. 7=Sunday */,
            int hour,
            long events,
            long bytes,
            long arpPackets,
            long ndpMessages,
            long dhcpTransactions,
            long dnsQueries,
            long tcpSessions,
            long udpSessions
    ) {}

    /**
     * One local calendar day of activity with the same sums as ActivityCell; days without any
     * bucket are absent from the list.
     */
    public record ActivityDay(
            LocalDate day,
            long events,
            long bytes,
            long arpPackets,
            long ndpMessages,
            long dhcpTransactions,
            long dnsQueries,
            long tcpSessions,
            long udpSessions
    ) {}

    /**
     * One row of assets_attributes: a value observed for a dimension, how often and with how many
     * bytes, and its first and last sighting. Also reused for the inbound port and port protocol
     * lists.
     */
    public record AttributeEntry(
            String dimension,
            String value,
            long count,
            long bytes,
            DateTime firstSeen,
            DateTime lastSeen
    ) {}

    /**
     * One peer relationship of the asset, summed over all daily buckets in range for a unique
     * combination of direction, l4Type, peerType, peerKey, port and protocol. The nullable peer
     * fields are null only when every bucket of the group lacks them, because the query takes MAX
     * over them and MAX ignores nulls.
     */
    public record CommunicationEdge(
            String direction,
            String l4Type,
            String peerType,
            String peerKey,
            @Nullable String peerMac,
            @Nullable String peerAddress,
            @Nullable Integer peerAsnNumber,
            @Nullable String peerAsnName,
            @Nullable String peerCountryCode,
            @Nullable String peerCity,
            @Nullable Double peerLatitude,
            @Nullable Double peerLongitude,
            int port,
            String protocol,
            long sessions,
            long bytesRx,
            long bytesTx,
            DateTime firstSeen,
            DateTime lastSeen
    ) {}

    /**
     * A single timeline entry; type is one of the constants set in TIMELINE_UNION
     * (ASSET_FIRST_SEEN, HOSTNAME, IP_ADDRESS, ATTRIBUTE, ALERT), and value and detail hold what
     * that source projects, for example hostname and source, or detection type and alert UUID.
     */
    public record TimelineEvent(
            String type,
            DateTime timestamp,
            String value,
            @Nullable String detail
    ) {}

    /**
     * Alerts of one detection type that reference the asset's MAC in any attribute. activeCount
     * counts those not resolved and last seen within five minutes; attributeKeys lists the
     * distinct keys under which the MAC appeared.
     */
    public record AlertSummary(
            String detectionType,
            long count,
            long activeCount,
            DateTime lastSeen,
            List<String> attributeKeys
    ) {}

    /**
     * Count and latest timestamp of the findings of one type in which the asset plays the given
     * role; findings never creates an entry with a zero count.
     */
    public record FindingSummary(
            String type,
            String role /* ACTOR, VICTIM or SUBJECT */,
            long count,
            @Nullable DateTime lastSeen
    ) {}

    /**
     * Totals over the asset's TLS sessions in a time range; sessions equals the sum of the values
     * in versions, since both come from the same grouped rows.
     */
    public record TlsSummary(
            long sessions,
            Map<String, Long> versions, /* TLS protocol version -> session count */
            long selfSignedServers, /* sessions whose server certificate is a self-signed leaf */
            long untrustedChains /* sessions whose certificate chain could not be validated */
    ) {}

    /**
     * One exclusion rule the asset matches; type names the exclusion table it came from as set in
     * exclusions, and matchCount and lastMatchedAt are copied unchanged from the exclusion entry.
     */
    public record ExclusionMatch(
            String type,
            UUID uuid,
            String name,
            boolean enabled,
            String matchedBy, /* what the asset matched: configured MAC or an IP address */
            long matchCount,
            @Nullable DateTime lastMatchedAt
    ) {}

    /**
     * The dimensions holding the discovered roles and protocols/ports of an asset.
     */
    public static final Set<AssetAttributeDimension> ROLES_AND_PROTOCOLS_DIMENSIONS = Set.of(
            AssetAttributeDimension.ROLE,
            AssetAttributeDimension.NAME_RESOLUTION_PROTOCOL,
            AssetAttributeDimension.PROTOCOL_CLIENT,
            AssetAttributeDimension.PROTOCOL_SERVER,
            AssetAttributeDimension.INBOUND_PORT,
            AssetAttributeDimension.INBOUND_PORT_PROTOCOL
    );

    /**
     * Returns activity summed per local weekday and hour over the last days days. Each bucket is
     * shifted by timezoneOffsetMinutes before weekday and hour are extracted, so a positive offset
     * moves activity later. Example: with an offset of 120, a bucket at 23:00 UTC on a Sunday
     * becomes 01:00 Monday and lands in the cell with dow 1 and hour 1.
     */
    public List<ActivityCell> activityHeatmap(final UUID organizationId,
                                              final UUID tenantId,
                                              final String mac,
                                              final int days,
                                              final int timezoneOffsetMinutes) {
        // The inner query computes the shifted time once per row so weekday and hour come from the
        // same value, and GROUP BY 1, 2 groups by those two extracted numbers. ISODOW yields 1 for
        // Monday to 7 for Sunday, as ActivityCell expects. The window start is the JVM's current
        // time minus days, compared against unshifted buckets, so the offset only decides which
        // cell a bucket falls into, not which buckets count.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("""
                        SELECT
                            EXTRACT(ISODOW FROM shifted)::int AS dow,
                            EXTRACT(HOUR FROM shifted)::int AS hour,
                            SUM(arp_packets + ndp_messages + dhcp_transactions + dns_queries + tcp_sessions + udp_sessions) AS events,
                            SUM(bytes_rx + bytes_tx) AS bytes,
                            SUM(arp_packets) AS arp_packets,
                            SUM(ndp_messages) AS ndp_messages,
                            SUM(dhcp_transactions) AS dhcp_transactions,
                            SUM(dns_queries) AS dns_queries,
                            SUM(tcp_sessions) AS tcp_sessions,
                            SUM(udp_sessions) AS udp_sessions
                        FROM (
                            SELECT (bucket AT TIME ZONE 'UTC') + make_interval(mins => :tz) AS shifted, *
                            FROM assets_activity
                            WHERE organization_id = :organization_id
                              AND tenant_id = :tenant_id
                              AND mac = :mac
                              AND bucket >= :since
                        ) AS a
                        GROUP BY 1, 2
                        ORDER BY 1, 2""")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .bind("since", DateTime.now().minusDays(days))
                .bind("tz", timezoneOffsetMinutes)
                .map((rs, ctx) -> new ActivityCell(
                        rs.getInt("dow"),
                        rs.getInt("hour"),
                        rs.getLong("events"),
                        rs.getLong("bytes"),
                        rs.getLong("arp_packets"),
                        rs.getLong("ndp_messages"),
                        rs.getLong("dhcp_transactions"),
                        rs.getLong("dns_queries"),
                        rs.getLong("tcp_sessions"),
                        rs.getLong("udp_sessions")
                ))
                .list());
    }

    /**
     * Returns activity summed per local calendar day over the last days days, with the same offset
     * shift as activityHeatmap applied before the cast to a date. Example: with an offset of -300,
     * a bucket at 02:00 UTC counts toward the previous day, since 02:00 minus five hours is 21:00
     * of that day.
     */
    public List<ActivityDay> activityCalendar(final UUID organizationId,
                                              final UUID tenantId,
                                              final String mac,
                                              final int days,
                                              final int timezoneOffsetMinutes) {
        // The day column is read as text and parsed with LocalDate.parse, so it depends on the
        // database rendering dates in ISO year-month-day form; rows come back in ascending day
        // order.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("""
                        SELECT
                            ((bucket AT TIME ZONE 'UTC') + make_interval(mins => :tz))::date AS day,
                            SUM(arp_packets + ndp_messages + dhcp_transactions + dns_queries + tcp_sessions + udp_sessions) AS events,
                            SUM(bytes_rx + bytes_tx) AS bytes,
                            SUM(arp_packets) AS arp_packets,
                            SUM(ndp_messages) AS ndp_messages,
                            SUM(dhcp_transactions) AS dhcp_transactions,
                            SUM(dns_queries) AS dns_queries,
                            SUM(tcp_sessions) AS tcp_sessions,
                            SUM(udp_sessions) AS udp_sessions
                        FROM assets_activity
                        WHERE organization_id = :organization_id
                          AND tenant_id = :tenant_id
                          AND mac = :mac
                          AND bucket >= :since
                        GROUP BY 1
                        ORDER BY 1""")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .bind("since", DateTime.now().minusDays(days))
                .bind("tz", timezoneOffsetMinutes)
                .map((rs, ctx) -> new ActivityDay(
                        LocalDate.parse(rs.getString("day")),
                        rs.getLong("events"),
                        rs.getLong("bytes"),
                        rs.getLong("arp_packets"),
                        rs.getLong("ndp_messages"),
                        rs.getLong("dhcp_transactions"),
                        rs.getLong("dns_queries"),
                        rs.getLong("tcp_sessions"),
                        rs.getLong("udp_sessions")
                ))
                .list());
    }

    /**
     * All attributes of the asset with no dimension filter and no last_seen restriction.
     */
    public List<AttributeEntry> attributes(final UUID organizationId, final UUID tenantId, final String mac) {
        return attributes(organizationId, tenantId, mac, Set.of());
    }

    /**
     * All attributes except those whose dimension is in excludedDimensions; an empty set excludes
     * nothing.
     */
    public List<AttributeEntry> attributes(final UUID organizationId,
                                           final UUID tenantId,
                                           final String mac,
                                           final Set<String> excludedDimensions) {
        // An empty whitelist and a null range switch both of those filters off in the full
        // overload.
        return attributes(organizationId, tenantId, mac, excludedDimensions, Set.of(), null);
    }

    /**
     * @param dimensions  if non-empty, only attributes of these dimensions are returned (whitelist)
     * @param lastSeen    if present, only attributes whose {@code last_seen} falls into this interval are returned
     */
    public List<AttributeEntry> attributes(final UUID organizationId,
                                           final UUID tenantId,
                                           final String mac,
                                           final Set<String> excludedDimensions,
                                           final Set<String> dimensions,
                                           @Nullable final TimeRange lastSeen) {
        // Each optional fragment is added only when its set is non-empty, because its bindList is
        // skipped in that case and an IN list cannot be bound empty. Each fragment ends with a
        // space so the next fragment or ORDER BY stays separated.
        final String exclusion = excludedDimensions.isEmpty() ? "" : "AND dimension NOT IN (<excluded>) ";
        // Whitelist and exclusion set combine with AND, so a dimension listed in both is returned
        // by neither.
        final String inclusion = dimensions.isEmpty() ? "" : "AND dimension IN (<dimensions>) ";
        return tormera.getDatabase().withHandle(handle -> {
            // The \s escape at the end of the first text block keeps a trailing space that text
            // blocks would otherwise strip, so the appended fragments do not run into :mac. Rows
            // come grouped by dimension and newest first within each.
            final Query query = handle.createQuery("""
                            SELECT dimension, value, count, bytes, first_seen, last_seen
                            FROM assets_attributes
                            WHERE organization_id = :organization_id
                              AND tenant_id = :tenant_id
                              AND mac = :mac\s""" + exclusion + inclusion + lastSeenSql(lastSeen) + """
                            ORDER BY dimension ASC, last_seen DESC""")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .bind("mac", mac);

            // The IN lists are bound under exactly the conditions that added their placeholders to
            // the SQL, keeping placeholders and bindings in step.
            if(!excludedDimensions.isEmpty()) {
                // The set is copied into a list for bindList; its iteration order does not matter
                // for an IN clause.
                query.bindList("excluded", new ArrayList<>(excludedDimensions));
            }
            if(!dimensions.isEmpty()) {
                query.bindList("dimensions", new ArrayList<>(dimensions));
            }
            // Adds tr_from and tr_to only when lastSeenSql added the range condition above.
            bindLastSeen(query, lastSeen);

            // first_seen and last_seen go through dateTime, so a null timestamp becomes a null
            // DateTime instead of failing.
            return query
                    .map((rs, ctx) -> new AttributeEntry(
                            rs.getString("dimension"),
                            rs.getString("value"),
                            rs.getLong("count"),
                            rs.getLong("bytes"),
                            dateTime(rs.getTimestamp("first_seen")),
                            dateTime(rs.getTimestamp("last_seen"))
                    ))
                    .list();
        });
    }

    /**
     * Aggregates over the INBOUND_PORT attributes of an asset: ports is the number of such rows,
     * sessions and bytes their sums, and maxSessions and maxBytes the largest single count and
     * byte value among them. Every value is zero when the asset has no inbound ports in range.
     */
    public record InboundPortTotals(
            long ports,
            long sessions,
            long bytes,
            long maxSessions,
            long maxBytes
    ) {}

    /** Sort columns of the inbound ports table. {@link #PORT} sorts numerically by the port number. */
    public enum InboundPortOrder {
        /**
         * Matched by inboundPorts to build its ORDER BY; every column other than PORT gets fixed
         * tie-breakers so paging through equal values stays stable.
         */
        PORT, COUNT, BYTES, FIRST_SEEN, LAST_SEEN
    }

    /** Totals over all inbound ports of the asset. */
    public InboundPortTotals inboundPortTotals(final UUID organizationId,
                                               final UUID tenantId,
                                               final String mac,
                                               @Nullable final TimeRange lastSeen) {
        // The aggregate always yields exactly one row, so one() never sees an empty result;
        // COALESCE turns the null sums and maxima of an empty set into 0 while COUNT(*) is already
        // 0. bindLastSeen wraps createQuery so the range parameters are bound whenever lastSeenSql
        // added the condition.
        return tormera.getDatabase().withHandle(handle -> bindLastSeen(handle.createQuery("""
                        SELECT
                            COUNT(*) AS ports,
                            COALESCE(SUM(count), 0) AS sessions,
                            COALESCE(SUM(bytes), 0) AS bytes,
                            COALESCE(MAX(count), 0) AS max_sessions,
                            COALESCE(MAX(bytes), 0) AS max_bytes
                        FROM assets_attributes
                        WHERE organization_id = :organization_id
                          AND tenant_id = :tenant_id
                          AND mac = :mac
                          AND dimension = 'INBOUND_PORT'\s""" + lastSeenSql(lastSeen)), lastSeen)
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .map((rs, ctx) -> new InboundPortTotals(
                        rs.getLong("ports"),
                        rs.getLong("sessions"),
                        rs.getLong("bytes"),
                        rs.getLong("max_sessions"),
                        rs.getLong("max_bytes")
                ))
                .one());
    }

    /**
     * Returns one page of the asset's INBOUND_PORT attributes, optionally limited to a last_seen
     * range, sorted by the chosen column and direction; limit and offset apply in the database,
     * and inboundPortTotals gives the totals for the same range.
     */
    public List<AttributeEntry> inboundPorts(final UUID organizationId,
                                             final UUID tenantId,
                                             final String mac,
                                             @Nullable final TimeRange lastSeen,
                                             final InboundPortOrder order,
                                             final OrderDirection direction,
                                             final int limit,
                                             final int offset) {
        // The direction and the ORDER BY text come only from enums and are concatenated into the
        // SQL, since sort terms cannot be passed as bind parameters.
        final String dir = direction == OrderDirection.ASC ? "ASC" : "DESC";
        // PORT sorts numerically by the digits found after the '/' of the value instead of a plain text sort.
        final String orderBy = switch (order) {
            // split_part takes the text between the first and second '/', regexp_replace strips
            // every non-digit from it, and NULLIF turns an empty result into NULL before the
            // integer cast, so values without digits there sort as NULL instead of failing the
            // cast. Example: a value such as "TCP/80" yields 80 and sorts before "TCP/443"
            // ascending, whereas a text sort puts "TCP/443" first. Ties fall back to the value in
            // the same direction.
            case PORT -> "NULLIF(regexp_replace(split_part(value, '/', 2), '\\D', '', 'g'), '')::int "
                    + dir + ", value " + dir;
            // Equal counts fall back to larger bytes, then value alphabetically, whatever
            // direction was chosen.
            case COUNT -> "count " + dir + ", bytes DESC, value ASC";
            // Equal byte totals fall back to the larger count, then value alphabetically.
            case BYTES -> "bytes " + dir + ", count DESC, value ASC";
            // The value tie-breaker gives equal timestamps a fixed order, so LIMIT and OFFSET
            // pages neither overlap nor skip rows.
            case FIRST_SEEN -> "first_seen " + dir + ", value ASC";
            case LAST_SEEN -> "last_seen " + dir + ", value ASC";
        };

        // The last text block begins with \s so a space separates the ORDER BY expression from
        // LIMIT.
        return tormera.getDatabase().withHandle(handle -> bindLastSeen(handle.createQuery("""
                        SELECT dimension, value, count, bytes, first_seen, last_seen
                        FROM assets_attributes
                        WHERE organization_id = :organization_id
                          AND tenant_id = :tenant_id
                          AND mac = :mac
                          AND dimension = 'INBOUND_PORT'\s""" + lastSeenSql(lastSeen) + """
                        ORDER BY\s""" + orderBy + """
                        \sLIMIT :limit OFFSET :offset"""), lastSeen)
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .bind("limit", limit)
                .bind("offset", offset)
                .map((rs, ctx) -> new AttributeEntry(
                        rs.getString("dimension"),
                        rs.getString("value"),
                        rs.getLong("count"),
                        rs.getLong("bytes"),
                        dateTime(rs.getTimestamp("first_seen")),
                        dateTime(rs.getTimestamp("last_seen"))
                ))
                .list());
    }

    /**
     * Returns the INBOUND_PORT_PROTOCOL attributes belonging to the given port strings, most
     * frequent first. A row belongs to a port when the text before its first space equals that
     * port string exactly; a value with no space is compared as a whole.
     */
    public List<AttributeEntry> inboundPortProtocols(final UUID organizationId,
                                                     final UUID tenantId,
                                                     final String mac,
                                                     @Nullable final TimeRange lastSeen,
                                                     final List<String> ports) {
        // An empty ports list returns at once without a query, which also keeps the IN (<ports>)
        // list from being bound empty.
        if(ports.isEmpty()) {
            return List.of();
        }

        // The protocols of the given ports match on the first space-separated part of the value.
        return tormera.getDatabase().withHandle(handle -> bindLastSeen(handle.createQuery("""
                        SELECT dimension, value, count, bytes, first_seen, last_seen
                        FROM assets_attributes
                        WHERE organization_id = :organization_id
                          AND tenant_id = :tenant_id
                          AND mac = :mac
                          AND dimension = 'INBOUND_PORT_PROTOCOL'
                          AND split_part(value, ' ', 1) IN (<ports>)\s""" + lastSeenSql(lastSeen) + """
                        ORDER BY count DESC, value ASC"""), lastSeen)
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .bindList("ports", ports)
                .map((rs, ctx) -> new AttributeEntry(
                        rs.getString("dimension"),
                        rs.getString("value"),
                        rs.getLong("count"),
                        rs.getLong("bytes"),
                        dateTime(rs.getTimestamp("first_seen")),
                        dateTime(rs.getTimestamp("last_seen"))
                ))
                .list());
    }

    /**
     * Returns the optional last_seen condition, inclusive at both ends and ending in a space so
     * more SQL can follow directly, or the empty string for a null range. Every caller must hand
     * the same range to bindLastSeen, which binds the two parameters this fragment names.
     */
    private static String lastSeenSql(@Nullable final TimeRange lastSeen) {
        return lastSeen == null ? "" : "AND last_seen >= :tr_from AND last_seen <= :tr_to ";
    }

    /**
     * Binds the bounds named by lastSeenSql and returns the query unchanged for a null range, so
     * both helpers agree on when the parameters exist; returning the query lets callers wrap
     * createQuery inline before further binds.
     */
    private static Query bindLastSeen(final Query query, @Nullable final TimeRange lastSeen) {
        return lastSeen == null ? query : query
                .bind("tr_from", lastSeen.from())
                .bind("tr_to", lastSeen.to());
    }

    /**
     * Clears all discovered roles and protocols/ports of an asset in order to start
     * the discovery with a clean state.
     */
    public int clearRolesAndProtocols(final UUID organizationId, final UUID tenantId, final String mac) {
        // Deletes the rows of each dimension in ROLES_AND_PROTOCOLS_DIMENSIONS, matched by the
        // enum constant names as stored strings, and returns how many rows were removed, 0 when
        // the asset had none; attributes of other dimensions stay.
        return tormera.getDatabase().withHandle(handle -> handle
                .createUpdate("""
                        DELETE FROM assets_attributes
                        WHERE organization_id = :organization_id
                          AND tenant_id = :tenant_id
                          AND mac = :mac
                          AND dimension IN (<dimensions>)""")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .bindList("dimensions", ROLES_AND_PROTOCOLS_DIMENSIONS.stream().map(Enum::name).toList())
                .execute());
    }

    /**
     * The number of assets that use the asset with the given MAC as their gateway.
     */
    public long countAssetsUsingGateway(final UUID organizationId, final UUID tenantId, final String gatewayMac) {
        // Counts GATEWAY_MAC attribute rows of any asset in the tenant whose value equals the
        // given MAC. The comparison is an exact string match, so the MAC must come in the same
        // textual form as stored. COUNT(*) always yields one row, so one() returns 0 rather than
        // failing when nothing matches.
        return tormera.getDatabase().withHandle(handle -> handle
                .createQuery("""
                        SELECT COUNT(*)
                        FROM assets_attributes
                        WHERE organization_id = :organization_id
                          AND tenant_id = :tenant_id
                          AND dimension = 'GATEWAY_MAC'
                          AND value = :mac""")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", gatewayMac)
                .mapTo(Long.class)
                .one());
    }

    /**
     * Returns the asset's communication peers for the days covered by timeRange, heaviest first by
     * total bytes and then by sessions, capped at limit groups. Both range ends are reduced to
     * their calendar dates in the range's time zone and compared inclusively with the daily
     * buckets, so the time of day is ignored. Example: a range from 10:00 one day to 09:00 two
     * days later covers all three days in full.
     */
    public List<CommunicationEdge> communication(final UUID organizationId,
                                                 final UUID tenantId,
                                                 final String mac,
                                                 final TimeRange timeRange,
                                                 final int limit) {
        // Rows of all buckets in range that share direction, l4_type, peer_type, peer_key, port
        // and protocol merge into one edge with summed sessions and bytes, the earliest first_seen
        // and the latest last_seen. Peer details are not grouping keys; MAX picks one non-null
        // value per group, and host() renders the address without its mask. The nullable numbers
        // are read with getObject and cast, because getInt or getDouble would turn a null into 0.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("""
                        SELECT direction, l4_type, peer_type, peer_key, port, protocol,
                               MAX(peer_mac) AS peer_mac,
                               MAX(host(peer_address)) AS peer_address,
                               MAX(peer_asn_number) AS peer_asn_number,
                               MAX(peer_asn_name) AS peer_asn_name,
                               MAX(peer_country_code) AS peer_country_code,
                               MAX(peer_city) AS peer_city,
                               MAX(peer_latitude) AS peer_latitude,
                               MAX(peer_longitude) AS peer_longitude,
                               SUM(sessions) AS sessions,
                               SUM(bytes_rx) AS bytes_rx,
                               SUM(bytes_tx) AS bytes_tx,
                               MIN(first_seen) AS first_seen,
                               MAX(last_seen) AS last_seen
                        FROM assets_communication
                        WHERE organization_id = :organization_id
                          AND tenant_id = :tenant_id
                          AND mac = :mac
                          AND bucket >= :tr_from::date AND bucket <= :tr_to::date
                        GROUP BY direction, l4_type, peer_type, peer_key, port, protocol
                        ORDER BY SUM(bytes_rx + bytes_tx) DESC, SUM(sessions) DESC
                        LIMIT :limit""")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .bind("tr_from", timeRange.from().toLocalDate().toString())
                .bind("tr_to", timeRange.to().toLocalDate().toString())
                .bind("limit", limit)
                .map((rs, ctx) -> new CommunicationEdge(
                        rs.getString("direction"),
                        rs.getString("l4_type"),
                        rs.getString("peer_type"),
                        rs.getString("peer_key"),
                        rs.getString("peer_mac"),
                        rs.getString("peer_address"),
                        (Integer) rs.getObject("peer_asn_number"),
                        rs.getString("peer_asn_name"),
                        rs.getString("peer_country_code"),
                        rs.getString("peer_city"),
                        (Double) rs.getObject("peer_latitude"),
                        (Double) rs.getObject("peer_longitude"),
                        rs.getInt("port"),
                        rs.getString("protocol"),
                        rs.getLong("sessions"),
                        rs.getLong("bytes_rx"),
                        rs.getLong("bytes_tx"),
                        dateTime(rs.getTimestamp("first_seen")),
                        dateTime(rs.getTimestamp("last_seen"))
                ))
                .list());
    }

    /**
     * Sort columns of timeline; TIMESTAMP sorts by event time alone, while TYPE and VALUE add
     * tie-breakers there.
     */
    public enum TimelineOrder {
        TIMESTAMP, TYPE, VALUE
    }

    /**
     * All timeline event sources of an asset, projected to the common columns type, ts, value and detail.
     */
    private static final String TIMELINE_UNION = """
            SELECT 'ASSET_FIRST_SEEN' AS type, a.first_seen AS ts, a.mac AS value, NULL AS detail
            FROM assets AS a
            WHERE a.id = :asset_id
            UNION ALL
            SELECT 'HOSTNAME', h.first_seen, h.hostname, h.source
            FROM assets_hostnames AS h
            WHERE h.asset_id = :asset_id
            UNION ALL
            SELECT 'IP_ADDRESS', i.first_seen, host(i.address), i.source
            FROM assets_ip_addresses AS i
            WHERE i.asset_id = :asset_id
            UNION ALL
            SELECT 'ATTRIBUTE', at.first_seen, at.value, at.dimension
            FROM assets_attributes AS at
            WHERE at.organization_id = :organization_id
              AND at.tenant_id = :tenant_id
              AND at.mac = :mac
              AND at.dimension <> 'INBOUND_PORT_PROTOCOL'
            UNION ALL
            SELECT 'ALERT', da.created_at, da.detection_type, da.uuid::text
            FROM detection_alerts AS da
            WHERE da.organization_id = :organization_id
              AND da.tenant_id = :tenant_id
              AND EXISTS (
                  SELECT 1 FROM detection_alert_attributes AS aa
                  WHERE aa.detection_alert_id = da.id
                    AND aa.attribute_value = :mac
              ) """;

    /**
     * Counts the asset's timeline events inside timeRange that pass filters, over the same union,
     * window and filter fragment as timeline, so it gives the total for that method's pages.
     */
    public long countTimeline(final AssetEntry asset, final TimeRange timeRange, final Filters filters) {
        // The fragment is generated from the caller's filters against AssetTimelineFilters; its
        // SQL is appended right after the time condition and its bindings are added in
        // bindTimeline.
        final FilterSqlFragment filterFragment = FilterSql.generate(filters, new AssetTimelineFilters());

        // The union is wrapped as a subquery so the window and filters apply to its common columns
        // type, ts, value and detail whatever the source table; both window ends are inclusive.
        return tormera.getDatabase().withHandle(handle -> bindTimeline(handle.createQuery(
                        "SELECT COUNT(*) FROM (" + TIMELINE_UNION + ") AS t "
                                + "WHERE t.ts >= :tr_from AND t.ts <= :tr_to "
                                + filterFragment.whereSql()),
                asset, timeRange, filterFragment)
                .mapTo(Long.class)
                .one());
    }

    /**
     * Returns one page of the asset's timeline events in the window that pass the filters, in the
     * requested order; limit and offset apply after sorting.
     */
    public List<TimelineEvent> timeline(final AssetEntry asset,
                                        final TimeRange timeRange,
                                        final Filters filters,
                                        final TimelineOrder order,
                                        final OrderDirection direction,
                                        final int limit,
                                        final int offset) {
        // Direction and ORDER BY text are built from enums and concatenated, because sort terms
        // cannot be bound as parameters.
        final String dir = direction == OrderDirection.ASC ? "ASC" : "DESC";
        final String orderBy = switch (order) {
            // Sorting by type also sorts by detail in the same direction, which is the dimension
            // for attributes and the alert UUID for alerts; equal keys fall back to newest first.
            case TYPE -> "t.type " + dir + ", t.detail " + dir + ", t.ts DESC";
            // Equal values fall back to newest first.
            case VALUE -> "t.value " + dir + ", t.ts DESC";
            // No tie-breaker here, so events sharing a timestamp have no defined order relative to
            // each other.
            case TIMESTAMP -> "t.ts " + dir;
        };

        // Generated the same way as in countTimeline, so count and page agree for the same
        // filters.
        final FilterSqlFragment filterFragment = FilterSql.generate(filters, new AssetTimelineFilters());

        return tormera.getDatabase().withHandle(handle -> bindTimeline(handle.createQuery(
                        "SELECT * FROM (" + TIMELINE_UNION + ") AS t "
                                + "WHERE t.ts >= :tr_from AND t.ts <= :tr_to "
                                + filterFragment.whereSql()
                                + " ORDER BY " + orderBy
                                + " LIMIT :limit OFFSET :offset"),
                asset, timeRange, filterFragment)
                .bind("limit", limit)
                .bind("offset", offset)
                .map((rs, ctx) -> new TimelineEvent(
                        rs.getString("type"),
                        dateTime(rs.getTimestamp("ts")),
                        rs.getString("value"),
                        rs.getString("detail")
                ))
                .list());
    }

    /**
     * Counts timeline events per time bucket over the same window and filters, newest bucket
     * first; buckets without events are absent rather than zero.
     */
    public List<GenericIntegerHistogramEntry> timelineHistogram(final AssetEntry asset,
                                                                final TimeRange timeRange,
                                                                final Filters filters,
                                                                final Bucketing.BucketingConfiguration bucketing) {
        final FilterSqlFragment filterFragment = FilterSql.generate(filters, new AssetTimelineFilters());

        // date_trunc receives the unit name of the bucketing type as a bound text parameter and
        // truncates each event time to the start of its unit. Example: with an hourly unit, events
        // at 10:05 and 10:55 both land in the 10:00 bucket with a value of 2. The bucket and value
        // columns are mapped to GenericIntegerHistogramEntry through mapTo.
        return tormera.getDatabase().withHandle(handle -> bindTimeline(handle.createQuery(
                        "SELECT date_trunc(:date_trunc, t.ts) AS bucket, COUNT(*) AS value"
                                + " FROM (" + TIMELINE_UNION + ") AS t"
                                + " WHERE t.ts >= :tr_from AND t.ts <= :tr_to "
                                + filterFragment.whereSql()
                                + " GROUP BY bucket ORDER BY bucket DESC"),
                asset, timeRange, filterFragment)
                .bind("date_trunc", bucketing.type().getDateTruncName())
                .mapTo(GenericIntegerHistogramEntry.class)
                .list());
    }

    /**
     * Binds every parameter the union and the window use: the asset id for the asset, hostname and
     * IP branches, organization, tenant and MAC for the attribute and alert branches, the
     * inclusive window bounds, and the filter fragment's own bindings. All three timeline queries
     * go through it, so a new union parameter needs adding only here.
     */
    private Query bindTimeline(final Query query,
                               final AssetEntry asset,
                               final TimeRange timeRange,
                               final FilterSqlFragment filterFragment) {
        return query
                .bind("asset_id", asset.id())
                .bind("organization_id", asset.organizationId())
                .bind("tenant_id", asset.tenantId())
                .bind("mac", asset.mac())
                .bind("tr_from", timeRange.from())
                .bind("tr_to", timeRange.to())
                .bindMap(filterFragment.bindings());
    }

    /**
     * Summarises, per detection type, every alert with at least one attribute whose value is the
     * asset's MAC, most recently seen type first.
     */
    public List<AlertSummary> alerts(final UUID organizationId, final UUID tenantId, final String mac) {
        // The join gives one row per matching attribute, so an alert whose MAC appears under two
        // keys would count twice; COUNT(DISTINCT da.id) counts it once while STRING_AGG still
        // collects both keys. An alert is active when unresolved and last seen within
        // active_minutes, bound to 5 below. The key string is split back on commas into
        // attributeKeys.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("""
                        SELECT da.detection_type,
                               COUNT(DISTINCT da.id) AS count,
                               COUNT(DISTINCT da.id) FILTER (WHERE NOT da.is_resolved AND da.last_seen > NOW() - make_interval(mins => :active_minutes)) AS active_count,
                               MAX(da.last_seen) AS last_seen,
                               STRING_AGG(DISTINCT aa.attribute_key, ',') AS keys
                        FROM detection_alerts AS da
                        JOIN detection_alert_attributes AS aa ON aa.detection_alert_id = da.id
                        WHERE da.organization_id = :organization_id
                          AND da.tenant_id = :tenant_id
                          AND aa.attribute_value = :mac
                        GROUP BY da.detection_type
                        ORDER BY last_seen DESC""")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .bind("active_minutes", 5)
                .map((rs, ctx) -> new AlertSummary(
                        rs.getString("detection_type"),
                        rs.getLong("count"),
                        rs.getLong("active_count"),
                        dateTime(rs.getTimestamp("last_seen")),
                        Arrays.asList(rs.getString("keys").split(","))
                ))
                .list());
    }

    /**
     * Summaries of all detection findings the asset is involved in. Every detection keeps its findings in
     * its own table with its own column layout, so each is queried separately.
     */
    public List<FindingSummary> findings(final UUID organizationId, final UUID tenantId, final String mac) {
        // Entries are appended in the order of the finding calls below; types without findings are
        // left out by finding.
        final List<FindingSummary> result = new ArrayList<>();

        // All queries run one after another on a single handle; a failing query is logged and
        // skipped inside finding, so the list can be partial.
        tormera.getDatabase().useHandle(handle -> {
            // --- Reconnaissance ---
            finding(handle, result, "RECON_SCAN", "ACTOR",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM recon_scans " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND source_mac = :mac",
                    organizationId, tenantId, mac);

            // --- Beacons --- (asset is a source address of these beacons)
            for(final String classification : List.of("UNKNOWN", "BENIGN", "SUSPICIOUS", "MALICIOUS")) {
                // The classification comes from the fixed list above and is concatenated into the
                // SQL, giving one entry per classification, each counting only beacon source rows
                // of beacons with that classification where the asset is the source.
                finding(handle, result, "BEACON_" + classification, "ACTOR",
                        "SELECT COUNT(*) AS c, MAX(bs.last_seen) AS ls FROM beacon_sources AS bs " +
                        "JOIN beacons AS b ON b.id = bs.beacon_id " +
                        "WHERE b.organization_id = :organization_id AND b.tenant_id = :tenant_id " +
                        "AND bs.source_mac = :mac AND b.classification = '" + classification + "'",
                        organizationId, tenantId, mac);
            }

            // --- Identity ---
            finding(handle, result, "IDENTITY_DUPLICATE_MAC", "SUBJECT",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM assets_identity_duplicate_findings " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND mac = :mac",
                    organizationId, tenantId, mac);
            // Counts change findings recorded for the asset's own MAC.
            finding(handle, result, "IDENTITY_CHANGE", "SUBJECT",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM assets_identity_change_findings " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND mac = :mac",
                    organizationId, tenantId, mac);
            // A MAC change link counts whether the asset is the predecessor or the successor,
            // links with status DISMISSED are left out, and detected_at stands in for last seen.
            finding(handle, result, "IDENTITY_MAC_CHANGE", "SUBJECT",
                    "SELECT COUNT(*) AS c, MAX(detected_at) AS ls FROM assets_links " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id " +
                    "AND (predecessor_mac = :mac OR successor_mac = :mac) AND status <> 'DISMISSED'",
                    organizationId, tenantId, mac);

            // --- Tunnels ---
            finding(handle, result, "DNS_TUNNEL", "ACTOR",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM dns_tunnel_findings " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND client_mac = :mac",
                    organizationId, tenantId, mac);
            // ICMP tunnels are summarised twice from one table: as ACTOR where the asset is the
            // source and, below, as VICTIM where it is the destination.
            finding(handle, result, "ICMP_TUNNEL", "ACTOR",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM icmp_tunnels " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND source_mac = :mac",
                    organizationId, tenantId, mac);
            finding(handle, result, "ICMP_TUNNEL", "VICTIM",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM icmp_tunnels " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND destination_mac = :mac",
                    organizationId, tenantId, mac);

            // --- ICMP evasion ---
            finding(handle, result, "ICMP_TRACEROUTE", "ACTOR",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM icmp_traceroutes " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND source_mac = :mac",
                    organizationId, tenantId, mac);
            // Redirects split the same way: the sender is ACTOR and, below, the target is VICTIM.
            finding(handle, result, "ICMP_REDIRECT", "ACTOR",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM icmp_redirects " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND sender_mac = :mac",
                    organizationId, tenantId, mac);
            finding(handle, result, "ICMP_REDIRECT", "VICTIM",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM icmp_redirects " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND target_mac = :mac",
                    organizationId, tenantId, mac);

            // --- Spoofing ---
            finding(handle, result, "SPOOFING_ARP", "ACTOR",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM spoofing_arp_findings " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND spoofer_mac = :mac",
                    organizationId, tenantId, mac);
            // A finding counts toward VICTIM when the asset is its owner MAC or appears in its
            // victims table; EXISTS keeps a finding with several matching victim rows from
            // counting more than once.
            finding(handle, result, "SPOOFING_ARP", "VICTIM",
                    "SELECT COUNT(*) AS c, MAX(f.last_seen) AS ls FROM spoofing_arp_findings AS f " +
                    "WHERE f.organization_id = :organization_id AND f.tenant_id = :tenant_id " +
                    "AND (f.owner_mac = :mac OR EXISTS (SELECT 1 FROM spoofing_arp_victims AS v " +
                    "WHERE v.finding_id = f.id AND v.mac = :mac))",
                    organizationId, tenantId, mac);
            // For DHCP spoofing the actor is the server MAC of the finding.
            finding(handle, result, "SPOOFING_DHCP", "ACTOR",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM spoofing_dhcp_findings " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND server_mac = :mac",
                    organizationId, tenantId, mac);
            // DHCP victims come only from the victims table; unlike ARP and DNS there is no owner
            // column check.
            finding(handle, result, "SPOOFING_DHCP", "VICTIM",
                    "SELECT COUNT(*) AS c, MAX(f.last_seen) AS ls FROM spoofing_dhcp_findings AS f " +
                    "WHERE f.organization_id = :organization_id AND f.tenant_id = :tenant_id " +
                    "AND EXISTS (SELECT 1 FROM spoofing_dhcp_victims AS v " +
                    "WHERE v.finding_id = f.id AND v.mac = :mac)",
                    organizationId, tenantId, mac);
            finding(handle, result, "SPOOFING_DNS", "ACTOR",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM spoofing_dns_findings " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND spoofer_mac = :mac",
                    organizationId, tenantId, mac);
            // Same owner-or-victim rule as the ARP victim query.
            finding(handle, result, "SPOOFING_DNS", "VICTIM",
                    "SELECT COUNT(*) AS c, MAX(f.last_seen) AS ls FROM spoofing_dns_findings AS f " +
                    "WHERE f.organization_id = :organization_id AND f.tenant_id = :tenant_id " +
                    "AND (f.owner_mac = :mac OR EXISTS (SELECT 1 FROM spoofing_dns_victims AS v " +
                    "WHERE v.finding_id = f.id AND v.mac = :mac))",
                    organizationId, tenantId, mac);
            finding(handle, result, "SPOOFING_NAME_RESOLUTION", "ACTOR",
                    "SELECT COUNT(*) AS c, MAX(last_seen) AS ls FROM spoofing_nameres_findings " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND responder_mac = :mac",
                    organizationId, tenantId, mac);
            // Name resolution victims come only from the victims table, again counted once per
            // finding through EXISTS.
            finding(handle, result, "SPOOFING_NAME_RESOLUTION", "VICTIM",
                    "SELECT COUNT(*) AS c, MAX(f.last_seen) AS ls FROM spoofing_nameres_findings AS f " +
                    "WHERE f.organization_id = :organization_id AND f.tenant_id = :tenant_id " +
                    "AND EXISTS (SELECT 1 FROM spoofing_nameres_victims AS v " +
                    "WHERE v.finding_id = f.id AND v.mac = :mac)",
                    organizationId, tenantId, mac);
        });

        // Empty when the asset has no findings or every query failed.
        return result;
    }

    /**
     * Performs the count query of a single finding type and adds the summary entry if the asset
     * is involved in at least one finding of that type.
     */
    private void finding(final Handle handle,
                         final List<FindingSummary> result,
                         final String type,
                         final String role,
                         final String sql,
                         final UUID organizationId,
                         final UUID tenantId,
                         final String mac) {
        // Any exception, including SQL errors from the query itself, is caught here so the caller
        // simply moves on to the next finding call.
        try {
            // Each query yields exactly one aggregate row with columns c and ls; findOne maps it,
            // and the filter drops it when c is 0, the case in which ls would be null. Type and
            // role are copied from the arguments, not read from the row.
            handle.createQuery(sql)
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .bind("mac", mac)
                    .map((rs, ctx) -> new FindingSummary(type, role, rs.getLong("c"), dateTime(rs.getTimestamp("ls"))))
                    .findOne()
                    .filter(s -> s.count() > 0)
                    .ifPresent(result::add);
        } catch (Exception e) {
            // A failing summary query must not break the whole result.
            LOG.error("Could not query findings [{}/{}] of asset [{}].", type, role, mac, e);
        }
    }

    /**
     * Aggregates the TLS sessions of the asset by TLS version.
     */
    public TlsSummary tls(final UUID organizationId,
                          final UUID tenantId,
                          final String mac,
                          final TimeRange timeRange) {
        // TLS sessions are scoped by tap rather than by organization and tenant, so the tenant's
        // tap UUIDs are looked up first.
        final List<UUID> taps = Tools.getTapUuids(tormera, organizationId, tenantId);
        // Without taps there is nothing to query and the IN (<taps>) list could not be bound
        // empty, so an all-zero summary with an empty map is returned directly.
        if(taps.isEmpty()) {
            return new TlsSummary(0, Map.of(), 0, 0);
        }

        return tormera.getDatabase().withHandle(handle -> {
            // LinkedHashMap keeps the versions in the query's ascending order.
            final Map<String, Long> versions = new LinkedHashMap<>();
            // An array because the row mapper lambda cannot assign to captured local variables;
            // index 0 holds sessions, 1 self-signed and 2 untrusted.
            final long[] totals = new long[3]; // sessions, self-signed, untrusted

            // One row per version, with sessions lacking a version grouped under 'Unknown'. The
            // self-signed filter counts only true values and the untrusted filter only an explicit
            // false, so a null chain_trusted counts in neither.
            handle.createQuery("""
                            SELECT COALESCE(version, 'Unknown') AS version,
                                   COUNT(*) AS c,
                                   COUNT(*) FILTER (WHERE server_leaf_self_signed) AS self_signed,
                                   COUNT(*) FILTER (WHERE chain_trusted = false) AS untrusted
                            FROM tls_sessions
                            WHERE source_mac = :mac
                              AND tap_uuid IN (<taps>)
                              AND established_at >= :tr_from
                              AND established_at <= :tr_to
                            GROUP BY version
                            ORDER BY version""")
                    .bind("mac", mac)
                    .bindList("taps", taps)
                    .bind("tr_from", timeRange.from())
                    .bind("tr_to", timeRange.to())
                    .map((rs, ctx) -> {
                        // The mapper is used only for its side effects on versions and totals; it
                        // returns null and the list from list() is discarded.
                        versions.put(rs.getString("version"), rs.getLong("c"));
                        // Summing the per-version counts gives the total; for example versions
                        // with 30 and 12 sessions give sessions 42.
                        totals[0] += rs.getLong("c");
                        totals[1] += rs.getLong("self_signed");
                        totals[2] += rs.getLong("untrusted");
                        return null;
                    })
                    .list();

            // Built after list() has run every row through the mapper, so all totals are complete
            // here.
            return new TlsSummary(totals[0], versions, totals[1], totals[2]);
        });
    }

    /**
     * Finds all exclusions an asset matches: by MAC address against the matchers for DHCP fingerprints
     * and asset identity, by MAC or address CIDR for the rest.
     */
    public List<ExclusionMatch> exclusions(final UUID organizationId,
                                           final UUID tenantId,
                                           final String mac,
                                           final List<String> ipAddresses) {
        // Matches are appended per exclusion type in a fixed order (DHCP fingerprint, asset
        // identity, spoofing, beacon, ICMP, recon, DNS tunnel) and by name within each type.
        final List<ExclusionMatch> result = new ArrayList<>();
        // Trimmed and upper-cased once so every matcher and matchedBy compare against the same
        // form.
        final String normalizedMac = mac.trim().toUpperCase();

        // All seven exclusion tables are loaded on one handle, each scoped to the organization and
        // tenant.
        tormera.getDatabase().useHandle(handle -> {
            final List<DHCPFingerprintExclusionEntry> dhcp = handle.createQuery("""
                            SELECT * FROM dhcp_fingerprint_exclusions
                            WHERE organization_id = :organization_id AND tenant_id = :tenant_id
                            ORDER BY name ASC""")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .mapTo(DHCPFingerprintExclusionEntry.class)
                    .list();
            // Each DHCP fingerprint exclusion is turned into a matcher and only its MAC test is
            // used; when building or evaluating the matcher throws, the exclusion is logged at
            // debug level and skipped while the other results stand.
            for(final DHCPFingerprintExclusionEntry exclusion : dhcp) {
                try {
                    if(DHCPFingerprintExclusionMatcher.create(exclusion).matchesMac(normalizedMac)) {
                        // Only the MAC is tested here, so the match always reports "MAC address".
                        result.add(new ExclusionMatch("DHCP_FINGERPRINT", exclusion.uuid(), exclusion.name(),
                                exclusion.enabled(), "MAC address", exclusion.matchCount(), exclusion.lastMatchedAt()));
                    }
                } catch (Exception e) {
                    LOG.debug("Skipping unparseable DHCP fingerprint exclusion [{}].", exclusion.uuid(), e);
                }
            }

            final List<AssetIdentityExclusionEntry> assetIdentity = handle.createQuery("""
                            SELECT * FROM assets_identity_exclusions
                            WHERE organization_id = :organization_id AND tenant_id = :tenant_id
                            ORDER BY name ASC""")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .mapTo(AssetIdentityExclusionEntry.class)
                    .list();
            // Same pattern as for DHCP fingerprints: matcher per exclusion, MAC test only,
            // failures skipped.
            for(final AssetIdentityExclusionEntry exclusion : assetIdentity) {
                try {
                    if(AssetIdentityExclusionMatcher.create(exclusion).matchesMac(normalizedMac)) {
                        result.add(new ExclusionMatch("ASSET_IDENTITY", exclusion.uuid(), exclusion.name(),
                                exclusion.enabled(), "MAC address", exclusion.matchCount(), exclusion.lastMatchedAt()));
                    }
                } catch (Exception e) {
                    LOG.debug("Skipping unparseable asset identity exclusion [{}].", exclusion.uuid(), e);
                }
            }

            final List<SpoofingExclusionEntry> spoofing = handle.createQuery("""
                            SELECT * FROM spoofing_exclusions
                            WHERE organization_id = :organization_id AND tenant_id = :tenant_id
                            ORDER BY name ASC""")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .mapTo(SpoofingExclusionEntry.class)
                    .list();
            // Spoofing exclusions carry an optional MAC and an optional address CIDR; matchedBy
            // tries the MAC first and then each IP address of the asset.
            for(final SpoofingExclusionEntry exclusion : spoofing) {
                final String matchedBy = matchedBy(exclusion.mac(), exclusion.addressCidr(), normalizedMac, ipAddresses);
                // null means neither the MAC nor any address matched, and the exclusion is not
                // listed.
                if(matchedBy != null) {
                    result.add(new ExclusionMatch("SPOOFING", exclusion.uuid(), exclusion.name(), exclusion.enabled(),
                            matchedBy, exclusion.matchCount(), exclusion.lastMatchedAt()));
                }
            }

            final List<BeaconExclusionEntry> beacons = handle.createQuery("""
                            SELECT * FROM beacon_exclusions
                            WHERE organization_id = :organization_id AND tenant_id = :tenant_id
                            ORDER BY name ASC""")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .mapTo(BeaconExclusionEntry.class)
                    .list();
            // Beacon exclusions are compared by their source MAC and source CIDR.
            for(final BeaconExclusionEntry exclusion : beacons) {
                final String matchedBy = matchedBy(exclusion.sourceMac(), exclusion.sourceCidr(), normalizedMac, ipAddresses);
                if(matchedBy != null) {
                    result.add(new ExclusionMatch("BEACON", exclusion.uuid(), exclusion.name(), exclusion.enabled(),
                            matchedBy, exclusion.matchCount(), exclusion.lastMatchedAt()));
                }
            }

            final List<IcmpExclusionEntry> icmp = handle.createQuery("""
                            SELECT * FROM icmp_exclusions
                            WHERE organization_id = :organization_id AND tenant_id = :tenant_id
                            ORDER BY name ASC""")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .mapTo(IcmpExclusionEntry.class)
                    .list();
            // ICMP exclusions use the same source MAC and source CIDR rule.
            for(final IcmpExclusionEntry exclusion : icmp) {
                final String matchedBy = matchedBy(exclusion.sourceMac(), exclusion.sourceCidr(), normalizedMac, ipAddresses);
                if(matchedBy != null) {
                    result.add(new ExclusionMatch("ICMP", exclusion.uuid(), exclusion.name(), exclusion.enabled(),
                            matchedBy, exclusion.matchCount(), exclusion.lastMatchedAt()));
                }
            }

            final List<ReconExclusionEntry> recon = handle.createQuery("""
                            SELECT * FROM recon_exclusions
                            WHERE organization_id = :organization_id AND tenant_id = :tenant_id
                            ORDER BY name ASC""")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .mapTo(ReconExclusionEntry.class)
                    .list();
            // Recon exclusions use the same source MAC and source CIDR rule.
            for(final ReconExclusionEntry exclusion : recon) {
                final String matchedBy = matchedBy(exclusion.sourceMac(), exclusion.sourceCidr(), normalizedMac, ipAddresses);
                if(matchedBy != null) {
                    result.add(new ExclusionMatch("RECON", exclusion.uuid(), exclusion.name(), exclusion.enabled(),
                            matchedBy, exclusion.matchCount(), exclusion.lastMatchedAt()));
                }
            }

            // DNS tunnel exclusions match by client address only.
            final List<DnsTunnelExclusionEntry> dnsTunnels = handle.createQuery("""
                            SELECT * FROM dns_tunnel_exclusions
                            WHERE organization_id = :organization_id AND tenant_id = :tenant_id
                            ORDER BY name ASC""")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .mapTo(DnsTunnelExclusionEntry.class)
                    .list();
            for(final DnsTunnelExclusionEntry exclusion : dnsTunnels) {
                // No MAC is passed, so only the client CIDR can match, and an exclusion without a
                // CIDR never matches.
                final String matchedBy = matchedBy(null, exclusion.clientAddressCidr(), normalizedMac, ipAddresses);
                if(matchedBy != null) {
                    result.add(new ExclusionMatch("DNS_TUNNEL", exclusion.uuid(), exclusion.name(), exclusion.enabled(),
                            matchedBy, exclusion.matchCount(), exclusion.lastMatchedAt()));
                }
            }
        });

        // Empty when the asset matches no exclusion of any type.
        return result;
    }

    /**
     * @return what of the asset the exclusion matches ("MAC address" or the matching IP address) or null
     */
    @Nullable
    private static String matchedBy(@Nullable final String exclusionMac,
                                    @Nullable final String exclusionCidr,
                                    final String mac,
                                    final List<String> ipAddresses) {
        // The exclusion MAC is trimmed, upper-cased and has '-' turned into ':' before the
        // comparison; for example " aa-bb-cc-dd-ee-ff " becomes "AA:BB:CC:DD:EE:FF". Because the
        // MAC is checked first, a MAC match wins over any CIDR match.
        if(!Strings.isNullOrEmpty(exclusionMac)
                && exclusionMac.trim().toUpperCase().replace("-", ":").equals(mac)) {
            return "MAC address";
        }

        // A null or empty CIDR skips the address check entirely.
        if(!Strings.isNullOrEmpty(exclusionCidr)) {
            final CIDR cidr;
            try {
                // An unparseable CIDR yields no match, leaving this exclusion out instead of
                // failing the whole lookup.
                cidr = CIDR.parse(exclusionCidr.trim());
            } catch (IllegalArgumentException e) {
                return null;
            }

            for(final String address : ipAddresses) {
                if(cidrContains(cidr, address)) {
                    return "IP address " + address;
                }
            }
        }

        // Reached when neither the MAC nor any address matched.
        return null;
    }

    /**
     * Whether the address lies within the CIDR. False for null or unparseable addresses and for
     * addresses of another IP version than the CIDR.
     */
    public static boolean cidrContains(final CIDR cidr, @Nullable final String address) {
        // The string is checked as an IP literal first, so forString below cannot throw and no
        // host name lookup is involved.
        if(address == null || !InetAddresses.isInetAddress(address)) {
            return false;
        }

        final InetAddress addr = InetAddresses.forString(address);
        final byte[] addrBytes = addr.getAddress();
        final byte[] networkBytes = cidr.address().getAddress();
        // IPv4 addresses have 4 bytes and IPv6 addresses 16, so an address of the other family
        // never matches.
        if(addrBytes.length != networkBytes.length) {
            return false;
        }

        // Compares the first prefix bits of the address with those of the network, most
        // significant first; later bits are ignored, so the network address need not have them
        // cleared. With prefix 0 the loop does nothing and any address of the same family matches.
        final int prefix = cidr.prefix();
        for(int i = 0; i < prefix; i++) {
            final int mask = 1 << (7 - (i % 8));
            if((addrBytes[i / 8] & mask) != (networkBytes[i / 8] & mask)) {
                return false;
            }
        }

        // Every prefix bit matched.
        return true;
    }

    @Nullable
    private static DateTime dateTime(@Nullable final Timestamp ts) {
        // Converts a JDBC timestamp to a DateTime in the JVM default zone through Joda's object
        // constructor, passing null through for nullable columns such as an aggregate over no
        // rows.
        return ts == null ? null : new DateTime(ts);
    }

}
