/*
 * Reads per-tenant disconnection anomaly detection settings from the registry and queries, counts,
 * buckets and deletes stored anomalies, plus the raw connection frames behind them. Each anomaly
 * query first returns an empty result when the tap list, or a non-null BSSID list, is empty.
 * Otherwise it builds SQL from the shared scope text, a generated filter fragment and an optional
 * BSSID clause, and bindScope binds the matching parameters. Rows are limited to anomaly types the
 * enum knows, so the mapping in anomaly() can convert every type it reads. Connection frame
 * queries follow the same pattern through bindConnectionFrames and clientRestriction.
 */
package app.tormera.core.dot11.disco;

import app.tormera.core.TormeraNode;
import app.tormera.core.database.OrderDirection;
import app.tormera.core.dot11.db.filters.Dot11DiscoAnomalyFilters;
import app.tormera.core.dot11.db.monitoring.MonitoredBSSID;
import app.tormera.core.dot11.db.monitoring.MonitoredSSID;
import app.tormera.core.util.Bucketing;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.FilterSqlFragment;
import app.tormera.core.util.filters.Filters;
import app.tormera.plugin.RegistryKey;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.core.statement.SqlStatement;
import org.joda.time.DateTime;

public class DiscoAnomalies {

    /**
     * Gives access to the registry, the dot11 monitoring lookups and the database used by every
     * method.
     */
    private final TormeraNode tormera;

    public DiscoAnomalies(TormeraNode tormera) {
        this.tormera = tormera;
    }

    /**
     * Each constant maps to a fixed column name, which findAll splices into ORDER BY as a template
     * define rather than a bound value, so only these six columns can be sorted on.
     */
    public enum OrderColumn {
        ANOMALY_TYPE("anomaly_type"),
        BSSID("bssid"),
        CLIENT("client"),
        FRAME_COUNT("frame_count"),
        FIRST_SEEN("first_seen"),
        LAST_SEEN("last_seen");

        private final String columnName;
        OrderColumn(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }
    }

    /**
     * One row of dot11_disco_anomalies as built by anomaly(); the nullable components come from
     * columns read with getObject, which yields null for SQL NULL.
     */
    public record Anomaly(
            UUID uuid,
            UUID tapUuid,
            DiscoAnomalyType type,
            String bssid,
            @Nullable String client,
            DateTime firstSeen,
            DateTime lastSeen,
            long frameCount,
            long framesFromBssid,
            @Nullable Integer peak,
            @Nullable Integer threshold,
            @Nullable Double signalStrength,
            @Nullable Double referenceSignalStrength,
            List<Integer> reasonCodes,
            List<String> frameTypes,
            List<String> sampleClients
    ) { }

    public record TypeCount(DiscoAnomalyType type, long anomalies) { }

    public record HistogramBucket(DateTime bucket, DiscoAnomalyType type, long anomalies) { }

    /**
     * One row of dot11_connection_frames; signalStrengthAverage is null when the column is NULL,
     * via the wasNull check in findConnectionFrames.
     */
    public record ConnectionFrame(
            long id,
            UUID tapUuid,
            String frameType,
            String transmitter,
            String receiver,
            String bssid,
            @Nullable Integer algorithm,
            @Nullable Integer transaction,
            @Nullable Integer statusCode,
            @Nullable Integer frequency,
            @Nullable Float signalStrengthAverage,
            long frameCount,
            long retryFrames,
            DateTime firstSeen,
            DateTime lastSeen
    ) { }

    // ----- configuration -----

    public DiscoDetectionConfiguration getConfiguration(UUID organizationId, UUID tenantId) {
        // Arguments are positional, so their order must match the component order of
        // DiscoDetectionConfiguration exactly; each value is looked up in the registry afresh on
        // every call.
        return new DiscoDetectionConfiguration(
                booleanValue(DiscoDetectionRegistryKeys.MONITORED_NETWORKS_ONLY, organizationId, tenantId),
                booleanValue(DiscoDetectionRegistryKeys.UNPROTECTED_FRAME_ENABLED, organizationId, tenantId),
                booleanValue(DiscoDetectionRegistryKeys.UNPROTECTED_FRAME_IGNORE_MISSING_STATE, organizationId, tenantId),
                booleanValue(DiscoDetectionRegistryKeys.MIRRORED_FRAMES_ENABLED, organizationId, tenantId),
                booleanValue(DiscoDetectionRegistryKeys.REPEATED_FRAMES_ENABLED, organizationId, tenantId),
                booleanValue(DiscoDetectionRegistryKeys.REPEATED_FRAMES_IGNORE_MISSING_STATE, organizationId, tenantId),
                intValue(DiscoDetectionRegistryKeys.REPEATED_FRAMES_MINIMUM_SEQUENCE_NUMBERS, organizationId, tenantId),
                intValue(DiscoDetectionRegistryKeys.REPEATED_FRAMES_MINIMUM_FRAMES, organizationId, tenantId),
                booleanValue(DiscoDetectionRegistryKeys.SIGNAL_MISMATCH_ENABLED, organizationId, tenantId),
                intValue(DiscoDetectionRegistryKeys.SIGNAL_MISMATCH_MINIMUM_DIFFERENCE, organizationId, tenantId),
                booleanValue(DiscoDetectionRegistryKeys.AUTHENTICATION_FLOOD_ENABLED, organizationId, tenantId),
                intValue(DiscoDetectionRegistryKeys.AUTHENTICATION_FLOOD_MINIMUM_TRANSMITTERS, organizationId, tenantId),
                booleanValue(DiscoDetectionRegistryKeys.EAPOL_FLOOD_ENABLED, organizationId, tenantId),
                intValue(DiscoDetectionRegistryKeys.EAPOL_FLOOD_MINIMUM_FRAMES, organizationId, tenantId),
                booleanValue(DiscoDetectionRegistryKeys.EAP_FAILURE_ENABLED, organizationId, tenantId),
                intValue(DiscoDetectionRegistryKeys.EAP_FAILURE_MINIMUM_FAILURES, organizationId, tenantId),
                booleanValue(DiscoDetectionRegistryKeys.FRAME_OVERFLOW_ENABLED, organizationId, tenantId)
        );
    }

    /**
     * bssid (upper case) -> monitored networks defining it.
     * @param enabledOnly when true, monitored networks that are not enabled are skipped.
     */
    public Map<String, List<MonitoredSSID>> monitoredNetworksByBssid(UUID organizationId,
                                                                     UUID tenantId,
                                                                     boolean enabledOnly) {
        // Keys are upper-cased BSSIDs; a BSSID defined by two networks maps to both, and a network
        // is added once per matching BSSID row it has.
        Map<String, List<MonitoredSSID>> monitored = Maps.newHashMap();

        for (MonitoredSSID network : tormera.getDot11().findAllMonitoredSSIDs(organizationId, tenantId)) {
            // Disabled networks are dropped only when enabledOnly is set; otherwise every network
            // of the tenant counts.
            if (enabledOnly && !network.isEnabled()) {
                continue;
            }
            for (MonitoredBSSID bssid : tormera.getDot11().findMonitoredBSSIDsOfMonitoredNetwork(network.id())) {
                monitored.computeIfAbsent(bssid.bssid().toUpperCase(), b -> Lists.newArrayList()).add(network);
            }
        }

        return monitored;
    }

    /**
     * A stored value wins over the default. The key must carry a default value, otherwise
     * orElseThrow throws NoSuchElementException.
     */
    public String stringValue(RegistryKey key, UUID organizationId, UUID tenantId) {
        return tormera.getDatabaseCoreRegistry().getValue(key.key(), organizationId, tenantId)
                .orElse(key.defaultValue().orElseThrow());
    }

    public boolean booleanValue(RegistryKey key, UUID organizationId, UUID tenantId) {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
        // stored text reads as false.
        return Boolean.parseBoolean(stringValue(key, organizationId, tenantId));
    }

    public int intValue(RegistryKey key, UUID organizationId, UUID tenantId) {
        try {
            // Example: a stored "abc" fails to parse and the key's default is used instead; if the
            // default itself is not a number, NumberFormatException propagates.
            return Integer.parseInt(stringValue(key, organizationId, tenantId));
        } catch (NumberFormatException e) {
            // an unparseable stored value falls back to the default
            return Integer.parseInt(key.defaultValue().orElseThrow());
        }
    }

    // ----- anomaly queries -----

    private static final List<String> KNOWN_TYPES = Arrays.stream(DiscoAnomalyType.values())
            .map(Enum::name)
            .toList();

    /**
     * Selects anomalies whose first_seen to last_seen span overlaps the range: with a range of
     * 10:00 to 11:00, an anomaly from 09:30 to 10:05 matches while one starting at 11:05 does not.
     */
    private static final String SCOPE_SQL =
            "WHERE last_seen >= :tr_from AND first_seen <= :tr_to " +
                    "AND tap_uuid IN (<taps>) " +
                    "AND anomaly_type IN (<known_types>) ";

    /**
     * Pages anomalies in the given order; limit and offset apply after sorting.
     */
    public List<Anomaly> findAll(TimeRange timeRange,
                                 Filters filters,
                                 @Nullable List<String> bssids,
                                 List<UUID> taps,
                                 OrderColumn orderColumn,
                                 OrderDirection orderDirection,
                                 int limit,
                                 int offset) {
        // No taps, or a BSSID list given but empty, means nothing can match; returning early also
        // avoids binding an empty IN list.
        if (isEmpty(taps, bssids)) {
            return Collections.emptyList();
        }

        FilterSqlFragment filterFragment = FilterSql.generate(filters, new Dot11DiscoAnomalyFilters());

        // The id DESC tie-breaker gives rows with equal sort values a fixed order, so pages do not
        // overlap or skip rows; NULLS LAST sends missing values to the end in both directions.
        return tormera.getDatabase().withHandle(handle -> bindScope(
                        handle.createQuery("SELECT * FROM dot11_disco_anomalies " + SCOPE_SQL +
                                filterFragment.whereSql() + " " + bssidRestriction(bssids) +
                                "ORDER BY <order_column> <order_direction> NULLS LAST, id DESC LIMIT :limit OFFSET :offset"),
                        timeRange, taps, filterFragment, bssids)
                .define("order_column", orderColumn.getColumnName())
                .define("order_direction", orderDirection)
                .bind("limit", limit)
                .bind("offset", offset)
                .map((rs, ctx) -> anomaly(rs))
                .list()
        );
    }

    /**
     * Uses the same WHERE text and bindings as findAll, so the total matches what findAll pages
     * over.
     */
    public long count(TimeRange timeRange, Filters filters, @Nullable List<String> bssids, List<UUID> taps) {
        if (isEmpty(taps, bssids)) {
            return 0L;
        }

        FilterSqlFragment filterFragment = FilterSql.generate(filters, new Dot11DiscoAnomalyFilters());

        return tormera.getDatabase().withHandle(handle -> bindScope(
                        handle.createQuery("SELECT COUNT(*) FROM dot11_disco_anomalies " + SCOPE_SQL +
                                filterFragment.whereSql() + " " + bssidRestriction(bssids)),
                        timeRange, taps, filterFragment, bssids)
                .mapTo(Long.class)
                .one()
        );
    }

    /**
     * Yields one entry per anomaly type present in the scope, most frequent first; types without
     * rows are absent rather than zero.
     */
    public List<TypeCount> countByType(TimeRange timeRange, Filters filters, @Nullable List<String> bssids, List<UUID> taps) {
        if (isEmpty(taps, bssids)) {
            return Collections.emptyList();
        }

        FilterSqlFragment filterFragment = FilterSql.generate(filters, new Dot11DiscoAnomalyFilters());

        // The known-types restriction in the scope keeps valueOf below from meeting a type name
        // the enum lacks.
        return tormera.getDatabase().withHandle(handle -> bindScope(
                        handle.createQuery("SELECT anomaly_type, COUNT(*) AS anomalies FROM dot11_disco_anomalies " +
                                SCOPE_SQL + filterFragment.whereSql() + " " + bssidRestriction(bssids) +
                                "GROUP BY anomaly_type ORDER BY anomalies DESC"),
                        timeRange, taps, filterFragment, bssids)
                .map((rs, ctx) -> new TypeCount(
                        DiscoAnomalyType.valueOf(rs.getString("anomaly_type")),
                        rs.getLong("anomalies")
                ))
                .list()
        );
    }

    /**
     * Bucketed over first_seen.
     */
    public List<HistogramBucket> histogram(TimeRange timeRange,
                                           Bucketing.BucketingConfiguration bucketing,
                                           Filters filters,
                                           @Nullable List<String> bssids,
                                           List<UUID> taps) {
        // Unlike SCOPE_SQL, this requires first_seen itself inside the range: an anomaly from
        // 09:30 to 10:05 counts in findAll for a 10:00 to 11:00 range but appears in no bucket
        // here.
        if (isEmpty(taps, bssids)) {
            return Collections.emptyList();
        }

        FilterSqlFragment filterFragment = FilterSql.generate(filters, new Dot11DiscoAnomalyFilters());

        // The DATE_TRUNC unit is a bound parameter taken from the bucketing type; buckets with no
        // anomalies produce no row, and each bucket can yield one row per type.
        return tormera.getDatabase().withHandle(handle -> bindScope(
                        handle.createQuery("SELECT DATE_TRUNC(:date_trunc, first_seen) AS bucket, anomaly_type, " +
                                "COUNT(*) AS anomalies FROM dot11_disco_anomalies " +
                                "WHERE first_seen >= :tr_from AND first_seen <= :tr_to AND last_seen >= :tr_from " +
                                "AND tap_uuid IN (<taps>) AND anomaly_type IN (<known_types>) " +
                                filterFragment.whereSql() + " " + bssidRestriction(bssids) +
                                "GROUP BY bucket, anomaly_type ORDER BY bucket DESC"),
                        timeRange, taps, filterFragment, bssids)
                .bind("date_trunc", bucketing.type().getDateTruncName())
                .map((rs, ctx) -> new HistogramBucket(
                        new DateTime(rs.getTimestamp("bucket")),
                        DiscoAnomalyType.valueOf(rs.getString("anomaly_type")),
                        rs.getLong("anomalies")
                ))
                .list()
        );
    }

    /**
     * Matches the UUID only within the caller's taps, so an anomaly recorded by another tap is not
     * found.
     */
    public Optional<Anomaly> findOne(UUID uuid, List<UUID> taps) {
        if (taps.isEmpty()) {
            return Optional.empty();
        }

        return tormera.getDatabase().withHandle(handle -> handle.createQuery(
                        "SELECT * FROM dot11_disco_anomalies WHERE uuid = :uuid AND tap_uuid IN (<taps>) AND anomaly_type IN (<known_types>)")
                .bind("uuid", uuid)
                .bindList("taps", taps)
                .bindList("known_types", KNOWN_TYPES) // only types this build can map to the enum
                .map((rs, ctx) -> anomaly(rs))
                .findOne()
        );
    }

    /**
     * Deletes only rows whose UUID is listed and whose tap is in taps; the result is the number of
     * rows removed, zero when either list is empty.
     */
    public int delete(List<UUID> uuids, List<UUID> taps) {
        if (uuids.isEmpty() || taps.isEmpty()) {
            return 0;
        }

        // No known-types restriction applies here, so listed rows of any stored type are removed.
        return tormera.getDatabase().withHandle(handle -> handle.createUpdate(
                        "DELETE FROM dot11_disco_anomalies WHERE uuid IN (<uuids>) AND tap_uuid IN (<taps>)")
                .bindList("uuids", uuids)
                .bindList("taps", taps)
                .execute()
        );
    }

    /**
     * Deletes everything the scope and filters select over the time range; null is passed for the
     * BSSIDs, so no BSSID clause is added or bound.
     */
    public int delete(TimeRange timeRange, Filters filters, List<UUID> taps) {
        if (taps.isEmpty()) {
            return 0;
        }

        FilterSqlFragment filterFragment = FilterSql.generate(filters, new Dot11DiscoAnomalyFilters());

        return tormera.getDatabase().withHandle(handle -> bindScope(
                        handle.createUpdate("DELETE FROM dot11_disco_anomalies " + SCOPE_SQL +
                                filterFragment.whereSql()),
                        timeRange, taps, filterFragment, null)
                .execute()
        );
    }

    // ----- the raw frames behind an anomaly -----

    private static final String CONNECTION_FRAMES_SQL =
            "WHERE bssid = :bssid AND tap_uuid = :tap_uuid " +
                    "AND created_at >= :from AND created_at <= :to::timestamptz + interval '3 minutes' " +
                    "AND last_seen >= :from AND first_seen <= :to " +
                    // only the requested frame classes
                    "AND frame_type IN (<frame_types>) " +
                    "";

    /**
     * Returns the buffered connection frames of a BSSID on one tap, limited to the supplied
     * {@code frameTypes} and to frames seen between {@code from} and {@code to}. Rows created up to
     * three minutes after {@code to} are included.
     *
     * An empty {@code frameTypes} list returns no frames without querying the database.
     *
     * @param client if set, only frames transmitted or received by this client are returned.
     */
    public List<ConnectionFrame> findConnectionFrames(UUID tapUuid,
                                                      String bssid,
                                                      @Nullable String client,
                                                      List<String> frameTypes,
                                                      DateTime from,
                                                      DateTime to,
                                                      int limit,
                                                      int offset) {
        if (frameTypes.isEmpty()) {
            // an empty IN () list is not valid SQL
            return Collections.emptyList();
        }

        // Ordered by first_seen then id, so equal timestamps keep a fixed order across pages.
        return tormera.getDatabase().withHandle(handle -> bindConnectionFrames(
                        handle.createQuery("SELECT * FROM dot11_connection_frames " + CONNECTION_FRAMES_SQL +
                                clientRestriction(client) + "ORDER BY first_seen ASC, id ASC " +
                                "LIMIT :limit OFFSET :offset"),
                        tapUuid, bssid, client, frameTypes, from, to)
                .bind("limit", limit)
                .bind("offset", offset)
                .map((rs, ctx) -> {
                    // getFloat never yields null; the wasNull idiom keeps the nullable column honest
                    float signal = rs.getFloat("signal_strength_average");
                    boolean signalIsNull = rs.wasNull();

                    return new ConnectionFrame(
                            rs.getLong("id"),
                            UUID.fromString(rs.getString("tap_uuid")),
                            rs.getString("frame_type"),
                            rs.getString("transmitter"),
                            rs.getString("receiver"),
                            rs.getString("bssid"),
                            rs.getObject("algorithm", Integer.class),
                            rs.getObject("transaction", Integer.class),
                            rs.getObject("status_code", Integer.class),
                            rs.getObject("frequency", Integer.class),
                            signalIsNull ? null : signal,
                            rs.getLong("frame_count"),
                            rs.getLong("retry_frames"),
                            new DateTime(rs.getTimestamp("first_seen")),
                            new DateTime(rs.getTimestamp("last_seen"))
                    );
                })
                .list()
        );
    }

    /** Counts the frames that findConnectionFrames pages over for the same arguments. */
    public long countConnectionFrames(UUID tapUuid,
                                      String bssid,
                                      @Nullable String client,
                                      List<String> frameTypes,
                                      DateTime from,
                                      DateTime to) {
        // Mirrors findConnectionFrames, including the early return for an empty frame type list.
        if (frameTypes.isEmpty()) {
            return 0L;
        }

        return tormera.getDatabase().withHandle(handle -> bindConnectionFrames(
                        handle.createQuery("SELECT COUNT(*) FROM dot11_connection_frames " +
                                CONNECTION_FRAMES_SQL + clientRestriction(client)),
                        tapUuid, bssid, client, frameTypes, from, to)
                .mapTo(Long.class)
                .one()
        );
    }

    private static String clientRestriction(@Nullable String client) {
        // The same named parameter appears twice; bindConnectionFrames binds it only when client
        // is non-null, so the two null checks must stay in step.
        return client == null ? "" : "AND (transmitter = :client OR receiver = :client) ";
    }

    /**
     * Binds the parameters named in CONNECTION_FRAMES_SQL and, when present, the client clause.
     */
    private static Query bindConnectionFrames(Query query,
                                              UUID tapUuid,
                                              String bssid,
                                              @Nullable String client,
                                              List<String> frameTypes,
                                              DateTime from,
                                              DateTime to) {
        query.bind("tap_uuid", tapUuid)
                .bind("bssid", bssid)
                .bind("from", from)
                .bind("to", to)
                .bindList("frame_types", frameTypes);
        if (client != null) {
            query.bind("client", client);
        }
        return query;
    }

    private static boolean isEmpty(List<UUID> taps, @Nullable List<String> bssids) {
        // A null BSSID list means no BSSID restriction, while an empty one means match nothing.
        return taps.isEmpty() || (bssids != null && bssids.isEmpty());
    }

    private static String bssidRestriction(@Nullable List<String> bssids) {
        return bssids == null ? "" : "AND bssid IN (<bssids>) ";
    }

    /**
     * Generic over SqlStatement so one method binds both queries and the range delete.
     */
    private static <T extends SqlStatement<T>> T bindScope(T query,
                                                           TimeRange timeRange,
                                                           List<UUID> taps,
                                                           FilterSqlFragment filterFragment,
                                                           @Nullable List<String> bssids) {
        // Binds every parameter that SCOPE_SQL names, plus the generated filter's bindings.
        query.bind("tr_from", timeRange.from())
                .bind("tr_to", timeRange.to())
                .bindList("taps", taps)
                .bindList("known_types", KNOWN_TYPES)
                .bindMap(filterFragment.bindings());

        // Bound only when bssidRestriction added the clause that names it.
        if (bssids != null) {
            query.bindList("bssids", bssids);
        }

        return query;
    }

    /**
     * Maps the current row; the three array columns must be non-NULL, since getArray returns null
     * for SQL NULL and the following getArray call would throw. Arrays.asList returns fixed-size
     * lists backed by the JDBC arrays.
     */
    private static Anomaly anomaly(ResultSet rs) throws SQLException {
        return new Anomaly(
                UUID.fromString(rs.getString("uuid")),
                UUID.fromString(rs.getString("tap_uuid")),
                DiscoAnomalyType.valueOf(rs.getString("anomaly_type")),
                rs.getString("bssid"),
                rs.getString("client"),
                new DateTime(rs.getTimestamp("first_seen")),
                new DateTime(rs.getTimestamp("last_seen")),
                rs.getLong("frame_count"),
                rs.getLong("frames_from_bssid"),
                rs.getObject("peak", Integer.class),
                rs.getObject("threshold", Integer.class),
                rs.getObject("signal_strength", Double.class),
                rs.getObject("reference_signal_strength", Double.class),
                Arrays.asList((Integer[]) rs.getArray("reason_codes").getArray()),
                Arrays.asList((String[]) rs.getArray("frame_types").getArray()),
                Arrays.asList((String[]) rs.getArray("sample_clients").getArray())
        );
    }

}
