/*
 * Reads the NDP messages and router advertisements stored in the database and reports on them for
 * a set of taps and a time range. User filters become SQL through NdpFilters (messages) or
 * NdpRouterAdvertisementFilters (advertisements). Every public query returns an empty result
 * without querying when the tap list is empty. The count and find methods each build one statement
 * with their own ordering and paging. The histogram methods pass a grouped SELECT and an ORDER BY
 * text to the private histogram helper, which returns one page plus the total group count under a
 * statement time limit. The shared MAC expressions keep grouping, filtering and ordering on the
 * same derived MAC.
 */
package app.tormera.core.ethernet.ndp;

import app.tormera.core.TormeraNode;
import app.tormera.core.database.OrderDirection;
import app.tormera.core.database.StatementTimeLimit;
import app.tormera.core.database.generic.AggregationPage;
import app.tormera.core.database.generic.ThreeColumnHistogramOrderColumn;
import app.tormera.core.database.generic.ThreeColumnWithKeyHistogramOrderColumn;
import app.tormera.core.ethernet.Ethernet;
import app.tormera.core.util.Bucketing;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.FilterSqlFragment;
import app.tormera.core.util.filters.Filters;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.core.statement.StatementContext;
import org.joda.time.DateTime;

/**
 * Ethernet Neighbor Discovery Protocol (NDP) analysis: queries over the recorded NDP messages
 * ({@code ndp_messages}) and router advertisements ({@code ndp_router_advertisements}).
 */
public class NDP {

    // NDP message types as carried in ndp_messages.message_type.
    public static final String ROUTER_SOLICITATION = "ROUTER_SOLICITATION";
    public static final String NEIGHBOR_SOLICITATION = "NEIGHBOR_SOLICITATION";
    public static final String NEIGHBOR_ADVERTISEMENT = "NEIGHBOR_ADVERTISEMENT";
    /**
     * getStatistics writes these same three strings directly into its FILTER clauses, so changing
     * a constant's value also means changing that SQL.
     */
    public static final List<String> MESSAGE_TYPES = List.of(
            ROUTER_SOLICITATION, NEIGHBOR_SOLICITATION, NEIGHBOR_ADVERTISEMENT
    );

    // SQL expressions for MAC addresses that are derived from several columns rather than read from one.
    public static final String ROUTER_MAC = "COALESCE(source_link_layer_address, source_mac)";
    /**
     * Evaluates to the first non-NULL of the three columns. For example, a row with no target
     * link-layer address but source link-layer address aa:bb:cc:dd:ee:ff yields aa:bb:cc:dd:ee:ff
     * even when source_mac differs. NdpFilters uses this expression for neighbor_mac, so filtering
     * and grouping see the same MAC.
     */
    public static final String NEIGHBOR_MAC = "COALESCE(target_link_layer_address, source_link_layer_address, source_mac)";
    // The source MAC if it differs from the router's MAC, otherwise NULL.
    private static final String OTHER_SENDER = "CASE WHEN source_mac IS DISTINCT FROM " + ROUTER_MAC + " THEN source_mac END";

    // One announced network element in CIDR notation.
    private static final String ANNOUNCED_NETWORK = "(elem ->> 'prefix') || '/' || (elem ->> 'prefix_length')";

    // The announced list fields of a router advertisement, each with its JSONB element function and the
    // expression that turns one element into a value.
    public enum Announcement {
        /**
         * jsonb_array_elements yields JSON objects, which the network expression reads with ->>.
         * jsonb_array_elements_text yields plain text, so a DNS server element is used as it is.
         * If either prefix key is missing, the || concatenation gives NULL, and getAnnouncedValues
         * drops such values.
         */
        PREFIXES("prefixes", "jsonb_array_elements", ANNOUNCED_NETWORK, true),
        ROUTES("routes", "jsonb_array_elements", ANNOUNCED_NETWORK, true),
        DNS_SERVERS("dns_servers", "jsonb_array_elements_text", "elem", false);

        /**
         * column is pasted into SQL as an identifier, and value refers to the alias elem. Both
         * containsSql and getAnnouncedValues name the element set elem, so any new expression must
         * use that alias.
         */
        private final String column;
        private final String elements;
        private final String value;
        private final boolean network;

        Announcement(String column, String elements, String value, boolean network) {
            this.column = column;
            this.elements = elements;
            this.value = value;
            this.network = network;
        }

        public String column() {
            return column;
        }

        /** True iff this list holds the given value, either as written or, for networks, as the prefix alone. */
        public String containsSql(String bindId) {
            // For PREFIXES with bindId f0, this produces EXISTS (SELECT 1 FROM
            // jsonb_array_elements(prefixes) AS elem WHERE lower(:f0) IN (<prefix>/<length>, elem
            // ->> 'prefix')). A bound 2001:db8::/64 or 2001:db8:: both match {prefix: 2001:db8::,
            // prefix_length: 64}. Only the bound value is lowercased; elements are compared as
            // stored.
            return "EXISTS (SELECT 1 FROM " + elements + "(" + column + ") AS elem WHERE lower(:" + bindId + ") IN ("
                    + value + (network ? ", elem ->> 'prefix'" : "") + "))";
        }
    }

    /**
     * getColumnName is inserted into ORDER BY through define, which is text substitution and not a
     * bound parameter. Only these enum values can reach that SQL.
     */
    public enum MessageOrderColumn {
        LAST_SEEN("last_seen"),
        MESSAGE_TYPE("message_type"),
        SOURCE_MAC("source_mac"),
        SOURCE_ADDRESS("source_address"),
        DESTINATION_ADDRESS("destination_address"),
        TARGET_ADDRESS("target_address"),
        HOP_LIMIT("hop_limit"),
        PACKET_COUNT("packet_count");

        private final String columnName;

        MessageOrderColumn(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }
    }

    /**
     * SOURCE_MAC sorts by the ROUTER_MAC expression, not the raw source_mac column, so
     * advertisements order by the same MAC the routers histogram groups on.
     */
    public enum RouterAdvertisementOrderColumn {
        LAST_SEEN("last_seen"),
        SOURCE_MAC(ROUTER_MAC),
        SOURCE_ADDRESS("source_address"),
        PREFERENCE("preference"),
        ROUTER_LIFETIME("router_lifetime"),
        HOP_LIMIT("hop_limit"),
        PACKET_COUNT("packet_count");

        private final String columnName;

        RouterAdvertisementOrderColumn(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }
    }

    /**
     * The three Booleans come from nullableBoolean, so a NULL column stays null instead of
     * becoming false. The address fields hold host() text, without a prefix length.
     */
    public record Message(UUID tapUuid,
                          String messageType,
                          @Nullable String sourceMac,
                          @Nullable String destinationMac,
                          String sourceAddress,
                          String destinationAddress,
                          int hopLimit,
                          @Nullable String targetAddress,
                          @Nullable String sourceLinkLayerAddress,
                          @Nullable String targetLinkLayerAddress,
                          @Nullable Boolean router,
                          @Nullable Boolean solicited,
                          @Nullable Boolean overrides,
                          long packetCount,
                          DateTime firstSeen,
                          DateTime lastSeen) {}

    /**
     * prefixes, routes, dnsServers and dnsSearchList hold the columns cast to text by the query
     * and are not parsed here. mtu and dnsServersLifetime are null when their column is NULL.
     */
    public record RouterAdvertisement(UUID tapUuid,
                                      @Nullable String sourceMac,
                                      @Nullable String destinationMac,
                                      String sourceAddress,
                                      String destinationAddress,
                                      int hopLimit,
                                      @Nullable String sourceLinkLayerAddress,
                                      int currentHopLimit,
                                      boolean managed,
                                      boolean otherConfiguration,
                                      String preference,
                                      int routerLifetime,
                                      long reachableTime,
                                      long retransmitTimer,
                                      @Nullable Long mtu,
                                      String prefixes,
                                      String routes,
                                      String dnsServers,
                                      @Nullable Long dnsServersLifetime,
                                      String dnsSearchList,
                                      long packetCount,
                                      DateTime firstSeen,
                                      DateTime lastSeen) {}

    // One bin of the NDP traffic histogram: per-type packet counts.
    public record StatisticsBucket(DateTime bucket,
                                   long neighborSolicitations,
                                   long neighborAdvertisements,
                                   long routerSolicitations) {}

    // One neighbor MAC in a message-type histogram: its distinct-target count and packets.
    public record SourceTargets(String mac, long targets, long packets) {}

    // One MAC/address pair in a message-type histogram.
    public record AddressPair(String mac, String address, long packets) {}

    // One advertising router's histogram row.
    public record Router(String mac, String address, @Nullable String otherSender, long packets) {}

    /**
     * routers counts one per (router MAC, other sender) group announcing the value, so one MAC
     * seen with two different other senders counts twice. Groups whose router MAC is NULL are not
     * counted in routers, but their packets are still added.
     */
    public record AnnouncedValue(String value, long routers, long packets) {}

    // One row of a histogram query: the total number of groups and, unless the page is empty, one page row.
    private record HistogramRow<T>(long total, @Nullable T value) {
    }

    // Statement timeout for histogram queries.
    private static final int HISTOGRAM_TIMEOUT_MS = 30_000;

    /**
     * Source of the database handle for every query; set once in the constructor.
     */
    private final TormeraNode tormera;

    public NDP(Ethernet ethernet) {
        this.tormera = ethernet.getTormera();
    }

    /**
     * Overall message count up to the given filters.
     */
    public long countAllMessages(TimeRange timeRange, Filters filters, List<UUID> taps) {
        // With no taps, returns 0 without querying, so a caller with no tap access sees an empty
        // count.
        if (taps.isEmpty()) {
            return 0L;
        }

        // whereSql is appended after the fixed conditions, so when it is not empty it must begin
        // with its own connector. Its named bindings are supplied by bindMap.
        FilterSqlFragment filterFragment = FilterSql.generate(filters, new NdpFilters());

        // Both ends of the range are inclusive and tested against last_seen, so a row counts if it
        // was last seen inside the range, whenever it was first seen.
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT COUNT(*) FROM ndp_messages WHERE last_seen >= :tr_from AND last_seen <= :tr_to AND tap_uuid IN (<taps>) " + filterFragment.whereSql())
                    .bindList("taps", taps)
                    .bindMap(filterFragment.bindings())
                    .bind("tr_from", timeRange.from())
                    .bind("tr_to", timeRange.to())
                    .mapTo(Long.class)
                    .one()
        );
    }

    /**
     * Paginated, ordered list of messages up to the given filters.
     */
    public List<Message> findAllMessages(TimeRange timeRange, Filters filters, int limit, int offset,
                                         MessageOrderColumn orderColumn, OrderDirection orderDirection, List<UUID> taps) {
        // With no taps, returns an empty list without querying.
        if (taps.isEmpty()) {
            return Collections.emptyList();
        }

        FilterSqlFragment filterFragment = FilterSql.generate(filters, new NdpFilters());

        // Order column and direction are substituted as text. id DESC is then the tie-breaker, so
        // rows with equal sort values keep a fixed order, and LIMIT/OFFSET pages neither repeat
        // nor skip them.
        return tormera.getDatabase().withHandle(handle -> handle
                .createQuery("SELECT tap_uuid, message_type, source_mac, destination_mac, host(source_address) AS source_address, host(destination_address) AS destination_address, hop_limit, host(target_address) AS target_address, source_link_layer_address, target_link_layer_address, router, solicited, overrides, packet_count, first_seen, last_seen FROM ndp_messages WHERE last_seen >= :tr_from AND last_seen <= :tr_to AND tap_uuid IN (<taps>) " + filterFragment.whereSql() + " ORDER BY <order_column> <order_direction>, id DESC LIMIT :limit OFFSET :offset")
                .bindList("taps", taps)
                .bindMap(filterFragment.bindings())
                .bind("tr_from", timeRange.from())
                .bind("tr_to", timeRange.to())
                .bind("limit", limit)
                .bind("offset", offset)
                .define("order_column", orderColumn.getColumnName())
                .define("order_direction", orderDirection)
                .map((rs, ctx) -> new Message(
                        UUID.fromString(rs.getString("tap_uuid")),
                        rs.getString("message_type"),
                        rs.getString("source_mac"),
                        rs.getString("destination_mac"),
                        rs.getString("source_address"),
                        rs.getString("destination_address"),
                        rs.getInt("hop_limit"),
                        rs.getString("target_address"),
                        rs.getString("source_link_layer_address"),
                        rs.getString("target_link_layer_address"),
                        nullableBoolean(rs, "router"),
                        nullableBoolean(rs, "solicited"),
                        nullableBoolean(rs, "overrides"),
                        rs.getLong("packet_count"),
                        new DateTime(rs.getTimestamp("first_seen")),
                        new DateTime(rs.getTimestamp("last_seen"))))
                .list()
        );
    }

    /**
     * Per-bucket, per-type packet counts, newest bucket first.
     */
    public List<StatisticsBucket> getStatistics(TimeRange timeRange, Bucketing.BucketingConfiguration bucketing,
                                                Filters filters, List<UUID> taps) {
        // With no taps, returns no buckets without querying.
        if (taps.isEmpty()) {
            return Collections.emptyList();
        }

        // Uses the message filter provider because the query reads ndp_messages only. Router
        // advertisements live in another table and do not appear in these buckets.
        FilterSqlFragment filterFragment = FilterSql.generate(filters, new NdpFilters());

        // The date_trunc unit is bound as a value. Each FILTER sum totals one message type per
        // bucket, and COALESCE turns a missing type into 0. A bucket with no rows at all is absent
        // from the result rather than present with zeros.
        return tormera.getDatabase().withHandle(handle -> handle
                .createQuery("SELECT date_trunc(:date_trunc, last_seen) AS bucket, COALESCE(SUM(packet_count) FILTER (WHERE message_type = 'NEIGHBOR_SOLICITATION'), 0) AS neighbor_solicitations, COALESCE(SUM(packet_count) FILTER (WHERE message_type = 'NEIGHBOR_ADVERTISEMENT'), 0) AS neighbor_advertisements, COALESCE(SUM(packet_count) FILTER (WHERE message_type = 'ROUTER_SOLICITATION'), 0) AS router_solicitations FROM ndp_messages WHERE last_seen >= :tr_from AND last_seen <= :tr_to AND tap_uuid IN (<taps>) " + filterFragment.whereSql() + " GROUP BY bucket ORDER BY bucket DESC")
                .bind("date_trunc", bucketing.type().getDateTruncName())
                .bind("tr_from", timeRange.from())
                .bind("tr_to", timeRange.to())
                .bindMap(filterFragment.bindings())
                .bindList("taps", taps)
                .map((rs, ctx) -> new StatisticsBucket(
                        new DateTime(rs.getTimestamp("bucket")),
                        rs.getLong("neighbor_solicitations"),
                        rs.getLong("neighbor_advertisements"),
                        rs.getLong("router_solicitations")))
                .list()
        );
    }

    /**
     * Neighbor MACs of one message type, with how many distinct target addresses each has and the
     * packets involved. Paginated and ordered in the database under a statement timeout.
     */
    public AggregationPage<SourceTargets> getMessageSources(String messageType, TimeRange timeRange, Filters filters,
                                                            int limit, int offset, ThreeColumnWithKeyHistogramOrderColumn orderColumn, OrderDirection orderDirection,
                                                            List<UUID> taps) {
        // Maps the histogram column to a groups-SQL alias. mac is appended after it as a
        // tie-breaker, so equal counts still page in a fixed order.
        String order = switch (orderColumn) {
            case KEY -> "mac";
            case VALUE1 -> "targets";
            case VALUE2 -> "packets";
        };
        // The inner query yields one row per neighbor MAC and target address pair; the outer query
        // counts those pairs per MAC. For example, MAC A with target fe80::1 in two rows of 2 and
        // 1 packets, plus fe80::2 with 1 packet, gives targets 2 and packets 4. The <filters>
        // placeholder is filled in by histogram, which also binds :message_type.
        return histogram("SELECT mac, COUNT(*) AS targets, SUM(packets) AS packets FROM (SELECT " + NEIGHBOR_MAC + " AS mac, SUM(packet_count) AS packets FROM ndp_messages WHERE last_seen >= :tr_from AND last_seen <= :tr_to AND tap_uuid IN (<taps>) AND message_type = :message_type AND " + NEIGHBOR_MAC + " IS NOT NULL AND target_address IS NOT NULL <filters> GROUP BY " + NEIGHBOR_MAC + ", target_address) AS pairs GROUP BY mac",
                FilterSql.generate(filters, new NdpFilters()), messageType, order + " <order_direction>, mac", orderDirection, timeRange, taps, limit, offset,
                (rs, ctx) -> new SourceTargets(rs.getString("mac"), rs.getLong("targets"), rs.getLong("packets")));
    }

    /** Distinct neighbor MAC and target address pairs of one message type, paginated and DB-ordered. */
    public AggregationPage<AddressPair> getMessagePairs(String messageType, TimeRange timeRange, Filters filters,
                                                        int limit, int offset, ThreeColumnHistogramOrderColumn orderColumn, OrderDirection orderDirection,
                                                        List<UUID> taps) {
        // The address is ordered by its inet value rather than by its host() text form.
        return histogram("SELECT " + NEIGHBOR_MAC + " AS mac, target_address AS address, host(target_address) AS address_text, SUM(packet_count) AS packets FROM ndp_messages WHERE last_seen >= :tr_from AND last_seen <= :tr_to AND tap_uuid IN (<taps>) AND message_type = :message_type AND " + NEIGHBOR_MAC + " IS NOT NULL AND target_address IS NOT NULL <filters> GROUP BY " + NEIGHBOR_MAC + ", target_address",
                FilterSql.generate(filters, new NdpFilters()), messageType, pairOrder(orderColumn), orderDirection, timeRange, taps, limit, offset, NDP::addressPair);
    }

    /** Distinct advertising routers by MAC, source address and differing source MAC, paginated and
     * DB-ordered. */
    public AggregationPage<Router> getRouters(TimeRange timeRange, Filters filters, int limit, int offset,
                                              ThreeColumnHistogramOrderColumn orderColumn, OrderDirection orderDirection,
                                              List<UUID> taps) {
        // Groups by derived router MAC, source address and other sender. One MAC/address pair
        // therefore appears once for rows where the sender matches the router MAC and once per
        // distinct differing sender. other_sender NULLS FIRST puts the matching-sender row first
        // among ties. A null message type means :message_type is not bound.
        return histogram("SELECT " + ROUTER_MAC + " AS mac, source_address AS address, host(source_address) AS address_text, " + OTHER_SENDER + " AS other_sender, SUM(packet_count) AS packets FROM ndp_router_advertisements WHERE last_seen >= :tr_from AND last_seen <= :tr_to AND tap_uuid IN (<taps>) AND " + ROUTER_MAC + " IS NOT NULL <filters> GROUP BY " + ROUTER_MAC + ", source_address, " + OTHER_SENDER,
                FilterSql.generate(filters, new NdpRouterAdvertisementFilters()), null, pairOrder(orderColumn) + ", other_sender NULLS FIRST", orderDirection, timeRange, taps, limit, offset,
                (rs, ctx) -> new Router(rs.getString("mac"), rs.getString("address_text"),
                        rs.getString("other_sender"), rs.getLong("packets")));
    }

    /** Distinct values of one announced list field, with the routers announcing each and the packets
     * of those advertisements, paginated and DB-ordered by any of the three columns. Values are
     * deduplicated within each advertisement's list, so a repeated entry is counted once. */
    public AggregationPage<AnnouncedValue> getAnnouncedValues(Announcement announcement, TimeRange timeRange,
                                                              Filters filters, int limit, int offset,
                                                              ThreeColumnWithKeyHistogramOrderColumn orderColumn, OrderDirection orderDirection,
                                                              List<UUID> taps) {
        // Maps the histogram column to the alias of the final query, with value as the
        // tie-breaker.
        String order = switch (orderColumn) {
            case KEY -> "value";
            case VALUE1 -> "routers";
            case VALUE2 -> "packets";
        };
        // ra holds the filtered advertisements with their list, router MAC and other sender. The
        // lateral SELECT DISTINCT expands each list, removing duplicates within it. An
        // advertisement whose list is empty produces no rows. per_router sums packets per value,
        // router and sender. For example, two advertisements from router R with 5 and 3 packets,
        // both announcing 2001:db8::/64, give routers 1 and packets 8.
        return histogram("SELECT value, COUNT(router) AS routers, SUM(packets) AS packets FROM (SELECT announced.value AS value, ra.router AS router, SUM(ra.packet_count) AS packets FROM (SELECT " + announcement.column + " AS list, " + ROUTER_MAC + " AS router, " + OTHER_SENDER + " AS other_sender, packet_count FROM ndp_router_advertisements WHERE last_seen >= :tr_from AND last_seen <= :tr_to AND tap_uuid IN (<taps>) <filters>) AS ra CROSS JOIN LATERAL (SELECT DISTINCT " + announcement.value + " AS value FROM " + announcement.elements + "(ra.list) AS elem) AS announced WHERE announced.value IS NOT NULL GROUP BY announced.value, ra.router, ra.other_sender) AS per_router GROUP BY value",
                FilterSql.generate(filters, new NdpRouterAdvertisementFilters()), null, order + " <order_direction>, value", orderDirection, timeRange, taps, limit, offset,
                (rs, ctx) -> new AnnouncedValue(rs.getString("value"), rs.getLong("routers"), rs.getLong("packets")));
    }

    // ORDER BY items for MAC/address histograms: the chosen column, then the others as tie-breakers.
    private static String pairOrder(ThreeColumnHistogramOrderColumn orderColumn) {
        // Only the chosen column takes the requested direction; the tie-breakers always sort
        // ascending. address is the inet column, so fe80::2 sorts before fe80::10, where text
        // order would reverse them.
        return switch (orderColumn) {
            case VALUE1 -> "mac <order_direction>, address";
            case VALUE2 -> "address <order_direction>, mac";
            case VALUE3 -> "packets <order_direction>, mac, address";
        };
    }

    /**
     * Reads address_text, the host() form, while ordering uses the inet address column of the same
     * group.
     */
    private static AddressPair addressPair(ResultSet rs, StatementContext ctx) throws SQLException {
        return new AddressPair(rs.getString("mac"), rs.getString("address_text"), rs.getLong("packets"));
    }

    // Runs a grouped histogram query that returns one page of groups together with the total number of
    // groups, under a statement timeout.
    private <T> AggregationPage<T> histogram(String groupsSql, FilterSqlFragment filterFragment, @Nullable String messageType,
                                             String order, OrderDirection orderDirection,
                                             TimeRange timeRange, List<UUID> taps, int limit, int offset, RowMapper<T> mapper) {
        // With no taps, returns an empty page before the timed query runs.
        if (taps.isEmpty()) {
            return AggregationPage.empty();
        }

        // Runs the callback on a handle under HISTOGRAM_TIMEOUT_MS.
        List<HistogramRow<T>> rows = StatementTimeLimit.run(tormera.getDatabase(), HISTOGRAM_TIMEOUT_MS, handle -> {
            // The total subquery always yields exactly one row, and LEFT JOIN ... ON TRUE keeps it
            // even when the page is empty, so rows is never empty. The outer ORDER BY repeats the
            // page order because the join does not preserve the inner order. For example, with 25
            // groups, limit 10 and offset 20, five rows come back, each with total 25. With offset
            // 30, one row comes back with total 25 and NULL page columns.
            Query query = handle.createQuery("WITH groups AS (" + groupsSql + ") SELECT total.total_groups, page.* FROM (SELECT COUNT(*) AS total_groups FROM groups) AS total LEFT JOIN (SELECT * FROM groups ORDER BY " + order + " LIMIT :limit OFFSET :offset) AS page ON TRUE ORDER BY " + order)
                    .define("filters", filterFragment.whereSql())
                    .define("order_direction", orderDirection)
                    .bindList("taps", taps)
                    .bindMap(filterFragment.bindings())
                    .bind("tr_from", timeRange.from())
                    .bind("tr_to", timeRange.to())
                    .bind("limit", limit)
                    .bind("offset", offset);
            // Only the message histograms refer to :message_type. The router-advertisement ones
            // pass null, so nothing is bound.
            if (messageType != null) {
                query.bind("message_type", messageType);
            }
            // Column 2 is the first page column. Every groups SQL above keeps it non-NULL (mac or
            // value with IS NOT NULL), so NULL marks only the empty-page row, and the mapper is
            // not called on it.
            return query.map((rs, ctx) -> new HistogramRow<T>(
                    rs.getLong("total_groups"),
                    rs.getObject(2) == null ? null : mapper.map(rs, ctx)
            )).list();
        });
        // Every row carries the total; only the single row returned for an empty page has no value.
        return new AggregationPage<>(
                rows.stream().map(HistogramRow::value).filter(Objects::nonNull).toList(),
                rows.get(0).total()
        );
    }

    /**
     * Overall router-advertisement count up to the given filters.
     */
    public long countAllRouterAdvertisements(TimeRange timeRange, Filters filters, List<UUID> taps) {
        // With no taps, returns 0 without querying.
        if (taps.isEmpty()) {
            return 0L;
        }

        // Advertisement filters differ from message filters, so this uses the router-advertisement
        // provider.
        FilterSqlFragment filterFragment = FilterSql.generate(filters, new NdpRouterAdvertisementFilters());

        // Inclusive range on last_seen, as in countAllMessages.
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT COUNT(*) FROM ndp_router_advertisements WHERE last_seen >= :tr_from AND last_seen <= :tr_to AND tap_uuid IN (<taps>) " + filterFragment.whereSql())
                        .bindList("taps", taps)
                        .bindMap(filterFragment.bindings())
                        .bind("tr_from", timeRange.from())
                        .bind("tr_to", timeRange.to())
                        .mapTo(Long.class)
                        .one()
        );
    }

    /**
     * Paginated, ordered list of router advertisements up to the given filters. The list columns are
     * read back as text.
     */
    public List<RouterAdvertisement> findAllRouterAdvertisements(TimeRange timeRange, Filters filters, int limit, int offset,
                                                                 RouterAdvertisementOrderColumn orderColumn, OrderDirection orderDirection, List<UUID> taps) {
        // With no taps, returns an empty list without querying.
        if (taps.isEmpty()) {
            return Collections.emptyList();
        }

        // Uses the same router-advertisement provider as countAllRouterAdvertisements, so a count
        // and its page agree.
        FilterSqlFragment filterFragment = FilterSql.generate(filters, new NdpRouterAdvertisementFilters());

        // The ::text casts return the JSON list columns as strings for the record. When SOURCE_MAC
        // is chosen, the ORDER BY expression is ROUTER_MAC. id DESC keeps paging stable among
        // equal values.
        return tormera.getDatabase().withHandle(handle -> handle
                .createQuery("SELECT tap_uuid, source_mac, destination_mac, host(source_address) AS source_address, host(destination_address) AS destination_address, hop_limit, source_link_layer_address, current_hop_limit, managed, other_configuration, preference, router_lifetime, reachable_time, retransmit_timer, mtu, prefixes::text AS prefixes, routes::text AS routes, dns_servers::text AS dns_servers, dns_servers_lifetime, dns_search_list::text AS dns_search_list, packet_count, first_seen, last_seen FROM ndp_router_advertisements WHERE last_seen >= :tr_from AND last_seen <= :tr_to AND tap_uuid IN (<taps>) " + filterFragment.whereSql() + " ORDER BY <order_column> <order_direction>, id DESC LIMIT :limit OFFSET :offset")
                .bindList("taps", taps)
                .bindMap(filterFragment.bindings())
                .bind("tr_from", timeRange.from())
                .bind("tr_to", timeRange.to())
                .bind("limit", limit)
                .bind("offset", offset)
                .define("order_column", orderColumn.getColumnName())
                .define("order_direction", orderDirection)
                .map((rs, ctx) -> new RouterAdvertisement(
                        UUID.fromString(rs.getString("tap_uuid")),
                        rs.getString("source_mac"),
                        rs.getString("destination_mac"),
                        rs.getString("source_address"),
                        rs.getString("destination_address"),
                        rs.getInt("hop_limit"),
                        rs.getString("source_link_layer_address"),
                        rs.getInt("current_hop_limit"),
                        rs.getBoolean("managed"),
                        rs.getBoolean("other_configuration"),
                        rs.getString("preference"),
                        rs.getInt("router_lifetime"),
                        rs.getLong("reachable_time"),
                        rs.getLong("retransmit_timer"),
                        nullableLong(rs, "mtu"),
                        rs.getString("prefixes"),
                        rs.getString("routes"),
                        rs.getString("dns_servers"),
                        nullableLong(rs, "dns_servers_lifetime"),
                        rs.getString("dns_search_list"),
                        rs.getLong("packet_count"),
                        new DateTime(rs.getTimestamp("first_seen")),
                        new DateTime(rs.getTimestamp("last_seen"))))
                .list()
        );
    }

    /**
     * getBoolean returns false for SQL NULL, so wasNull must be checked after the read to tell
     * NULL apart from false.
     */
    private static @Nullable Boolean nullableBoolean(ResultSet rs, String column) throws SQLException {
        boolean value = rs.getBoolean(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * getLong returns 0 for SQL NULL; checking wasNull after the read keeps a NULL mtu or lifetime
     * distinct from 0.
     */
    private static @Nullable Long nullableLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

}
