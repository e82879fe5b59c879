/*
 * The 802.11 service of the node: looks up the tenants' monitored networks with their BSSIDs and
 * gives access to the stored disconnection anomalies and channel switches, and to what the
 * monitors, the briefing and the locations read.
 */
package app.tormera.core.dot11;

import app.tormera.core.TormeraNode;
import app.tormera.core.database.OrderDirection;
import app.tormera.core.database.generic.TwoColumnHistogramOrderColumn;
import app.tormera.core.dot11.channelswitches.ChannelSwitchMonitorRule;
import app.tormera.core.dot11.db.BSSIDAndSSIDCountHistogramEntry;
import app.tormera.core.dot11.db.ChannelSwitchChannelCount;
import app.tormera.core.dot11.db.ChannelSwitchEntry;
import app.tormera.core.dot11.db.ChannelSwitchHistogramEntry;
import app.tormera.core.dot11.db.DiscoHistogramEntry;
import app.tormera.core.dot11.db.Dot11MacFrameCount;
import app.tormera.core.dot11.db.filters.Dot11ChannelSwitchFilters;
import app.tormera.core.dot11.db.monitoring.MonitoredBSSID;
import app.tormera.core.dot11.db.monitoring.MonitoredChannel;
import app.tormera.core.dot11.db.monitoring.MonitoredFingerprint;
import app.tormera.core.dot11.db.monitoring.MonitoredSSID;
import app.tormera.core.dot11.disco.DiscoAnomalies;
import app.tormera.core.dot11.fingerprints.FingerprintResolution;
import app.tormera.core.dot11.hidden.HiddenAccessPoints;
import app.tormera.core.dot11.signal.FrameSignalAnalysis;
import app.tormera.core.util.Bucketing;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.FilterSqlFragment;
import app.tormera.core.util.filters.Filters;
import app.tormera.core.util.filters.GeneratedSql;
import app.tormera.core.util.filters.SqlFilterProvider;
import jakarta.annotation.Nullable;
import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.Query;
import org.joda.time.DateTime;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Every query takes its own handle from the node's database; the only state held is the
 * DiscoAnomalies instance. Most queries over channel switches go through channelSwitchQuery, which
 * adds the tap, time range, BSSID and filter conditions in one place.
 */
public class Dot11 {

    private final TormeraNode tormera;
    private final DiscoAnomalies discoAnomalies;

    public Dot11(TormeraNode tormera) {
        this.tormera = tormera;
        // Created once per Dot11 and handed out by discoAnomalies(), unlike the hidden access
        // point and sibling helpers, which are made anew on each call.
        this.discoAnomalies = new DiscoAnomalies(tormera);
    }

    // ----- monitored networks -----

    public List<MonitoredSSID> findAllMonitoredSSIDs(UUID organizationId, UUID tenantId) {
        // Ordered by SSID and then id, so networks with the same SSID keep a stable order.
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT * FROM dot11_monitored_networks " +
                                "WHERE organization_id = :organization_id AND tenant_id = :tenant_id ORDER BY ssid ASC, id ASC")
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .map((rs, ctx) -> monitoredSSID(rs))
                        .list()
        );
    }

    public Optional<MonitoredSSID> findMonitoredSSID(UUID uuid) {
        // Looks up by uuid alone, without an organization or tenant condition.
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT * FROM dot11_monitored_networks WHERE uuid = :uuid")
                        .bind("uuid", uuid)
                        .map((rs, ctx) -> monitoredSSID(rs))
                        .findOne()
        );
    }

    public List<MonitoredBSSID> findMonitoredBSSIDsOfMonitoredNetwork(long monitoredNetworkId) {
        // fingerprint_resolution goes through FingerprintResolution.valueOf, so a stored name that
        // is not a constant throws IllegalArgumentException and fails the whole list.
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT * FROM dot11_monitored_networks_bssids " +
                                "WHERE monitored_network_id = :monitored_network_id ORDER BY bssid ASC")
                        .bind("monitored_network_id", monitoredNetworkId)
                        .map((rs, ctx) -> MonitoredBSSID.create(
                                rs.getLong("id"),
                                rs.getLong("monitored_network_id"),
                                UUID.fromString(rs.getString("uuid")),
                                rs.getString("bssid"),
                                FingerprintResolution.valueOf(rs.getString("fingerprint_resolution"))
                        ))
                        .list()
        );
    }

    private static MonitoredSSID monitoredSSID(ResultSet rs) throws SQLException {
        // Reads the SELECT * row by column name, so every column read here must exist in
        // dot11_monitored_networks. The UUID columns are parsed from their text.
        return MonitoredSSID.builder()
                .id(rs.getLong("id"))
                .uuid(UUID.fromString(rs.getString("uuid")))
                .organizationId(UUID.fromString(rs.getString("organization_id")))
                .tenantId(UUID.fromString(rs.getString("tenant_id")))
                .ssid(rs.getString("ssid"))
                .isEnabled(rs.getBoolean("is_enabled"))
                .enabledUnexpectedBSSID(rs.getBoolean("enabled_unexpected_bssid"))
                .enabledUnexpectedChannel(rs.getBoolean("enabled_unexpected_channel"))
                .enabledUnexpectedSecuritySuites(rs.getBoolean("enabled_unexpected_security_suites"))
                .enabledUnexpectedFingerprint(rs.getBoolean("enabled_unexpected_fingerprint"))
                .enabledUnexpectedSignalTracks(rs.getBoolean("enabled_unexpected_signal_tracks"))
                .enabledDiscoMonitor(rs.getBoolean("enabled_disco_monitor"))
                .enabledChannelSwitchMonitor(rs.getBoolean("enabled_channel_switch_monitor"))
                .enabledMultipleChannels(rs.getBoolean("enabled_multiple_channels"))
                .enabledSimilarLookingSSID(rs.getBoolean("enabled_similar_looking_ssid"))
                .enabledSSIDSubstring(rs.getBoolean("enabled_ssid_substring"))
                .enabledClientMonitoring(rs.getBoolean("enabled_client_monitoring"))
                .enabledClientEventing(rs.getBoolean("enabled_client_eventing"))
                .detectionConfigChannelSwitchBurstThreshold(rs.getInt("detection_config_channel_switch_burst_threshold"))
                .detectionConfigChannelSwitchDisabledRules(rs.getString("detection_config_channel_switch_disabled_rules"))
                .build();
    }

    // ----- disconnection anomalies -----

    public DiscoAnomalies discoAnomalies() {
        return discoAnomalies;
    }

    // ----- monitoring -----

    public List<TenantId> findTenantsMonitoringMultipleChannels() {
        // DISTINCT gives each tenant once, however many of its enabled networks watch for multiple
        // channels; disabled networks are left out even with the flag set.
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT DISTINCT organization_id, tenant_id FROM dot11_monitored_networks " +
                                "WHERE is_enabled = true AND enabled_multiple_channels = true")
                        .map((rs, ctx) -> new TenantId(UUID.fromString(rs.getString("organization_id")),
                                UUID.fromString(rs.getString("tenant_id"))))
                        .list()
        );
    }

    /**
     * The BSSIDs that the taps recorded on more than one frequency in [since, until).
     */
    public List<String> findBssidsDeclaringSeveralFrequencies(List<UUID> taps, List<String> bssids,
                                                              DateTime since, DateTime until) {
        // Skips the query for empty input, as an empty IN list could match nothing.
        if (taps.isEmpty() || bssids.isEmpty()) {
            return List.of();
        }
        // Inner joins to SSIDs and channels, so a BSSID without an SSID or channel row is never
        // counted. The BSSIDs are compared as given, without the UPPER used by the channel switch
        // queries. Example: channel rows at 2412 and 2437 for one BSSID give two distinct
        // frequencies, so the BSSID is returned.
        return tormera.getDatabase().withHandle(handle ->
                declaredFrequencies(handle.createQuery("SELECT b.bssid " + DECLARED_FREQUENCIES +
                                "GROUP BY b.bssid HAVING COUNT(DISTINCT c.frequency) > 1"), taps, bssids, since, until)
                        .mapTo(String.class)
                        .list()
        );
    }

    /**
     * The latest recorded frequencies of the BSSIDs, each from at least minimumFrames frames, at
     * most limit rows.
     */
    public List<DeclaredFrequency> findDeclaredFrequencies(List<UUID> taps, List<String> bssids,
                                                           DateTime since, DateTime until,
                                                           int minimumFrames, int limit) {
        if (taps.isEmpty() || bssids.isEmpty()) {
            return List.of();
        }
        // One row per channel row, latest first. The limit caps the rows overall, so one busy
        // BSSID can fill them all. A channel row whose frame_count is below minimumFrames is
        // dropped.
        return tormera.getDatabase().withHandle(handle ->
                declaredFrequencies(handle.createQuery("SELECT b.bssid, b.tap_uuid, b.created_at, c.frequency " +
                                DECLARED_FREQUENCIES + "AND c.frame_count >= :minimum_frames " +
                                "ORDER BY b.created_at DESC LIMIT :limit"), taps, bssids, since, until)
                        .bind("minimum_frames", minimumFrames)
                        .bind("limit", limit)
                        .map((rs, ctx) -> new DeclaredFrequency(rs.getString("bssid"),
                                UUID.fromString(rs.getString("tap_uuid")),
                                new DateTime(rs.getTimestamp("created_at").getTime()),
                                rs.getInt("frequency")))
                        .list()
        );
    }

    /**
     * One recorded channel of a BSSID: the tap and time of the BSSID row, and the frequency of the
     * channel row.
     */
    public record DeclaredFrequency(String bssid, UUID tapUuid, DateTime at, int frequency) {}

    // The channels the taps recorded the BSSIDs on in [since, until).
    private static final String DECLARED_FREQUENCIES = "FROM dot11_bssids b JOIN dot11_ssids s ON s.bssid_id = b.id " +
            "JOIN dot11_channels c ON c.ssid_id = s.id WHERE b.tap_uuid IN (<taps>) AND b.bssid IN (<bssids>) " +
            "AND b.created_at >= :since AND b.created_at < :until ";

    /**
     * Binds the four parameters DECLARED_FREQUENCIES names and returns the query so the caller can
     * bind its own. The fragment ends in a space so that the caller's GROUP BY or AND can follow
     * it directly.
     */
    private static Query declaredFrequencies(Query query, List<UUID> taps, List<String> bssids,
                                             DateTime since, DateTime until) {
        return query.bindList("taps", taps)
                .bindList("bssids", bssids)
                .bind("since", new Timestamp(since.getMillis()))
                .bind("until", new Timestamp(until.getMillis()));
    }

    // ----- briefing -----

    public HiddenAccessPoints hiddenAccessPoints() {
        // A new helper on every call, holding only the node.
        return new HiddenAccessPoints(tormera);
    }

    public List<MonitoredChannel> findMonitoredChannelsOfMonitoredNetwork(long monitoredNetworkId) {
        // Ordered by frequency; the frequency is read as a long.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT id, monitored_network_id, uuid, " +
                        "frequency FROM dot11_monitored_networks_channels WHERE monitored_network_id = :id ORDER BY frequency")
                .bind("id", monitoredNetworkId)
                .map((rs, ctx) -> MonitoredChannel.create(rs.getLong("id"),
                        rs.getLong("monitored_network_id"), rs.getObject("uuid", UUID.class), rs.getLong("frequency")))
                .list());
    }

    /**
     * The expected security suites of the network, as stored (for example "WPA2-PSK-CCMP").
     */
    public List<String> findMonitoredSecuritySuitesOfMonitoredNetwork(long monitoredNetworkId) {
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT suites " +
                        "FROM dot11_monitored_networks_security_suites WHERE monitored_network_id = :id ORDER BY suites")
                .bind("id", monitoredNetworkId)
                .mapTo(String.class)
                .list());
    }

    public List<MonitoredFingerprint> findMonitoredFingerprintsOfMonitoredBSSID(long monitoredBSSIDId) {
        // Ordered by fingerprint text; frame_types is read as an int.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT monitored_network_bssid_id, uuid, " +
                        "fingerprint, parameters, frame_types FROM dot11_monitored_networks_fingerprints " +
                        "WHERE monitored_network_bssid_id = :id ORDER BY fingerprint")
                .bind("id", monitoredBSSIDId)
                .map((rs, ctx) -> MonitoredFingerprint.create(
                        rs.getLong("monitored_network_bssid_id"), rs.getObject("uuid", UUID.class),
                        rs.getString("fingerprint"), rs.getString("parameters"), rs.getInt("frame_types")))
                .list());
    }

    /**
     * Distinct BSSIDs and SSIDs per bucket, recorded by the taps in the time range. Filters: bssid.
     */
    public List<BSSIDAndSSIDCountHistogramEntry> getBSSIDAndSSIDCountHistogram(
            TimeRange timeRange, Bucketing.BucketingConfiguration bucketing, Filters filters, List<UUID> taps) {
        // Without taps nothing can match, so no query runs.
        if (taps.isEmpty()) {
            return List.of();
        }
        // Only the bssid field can be filtered here; bssidFilter throws for any other field.
        final FilterSqlFragment filter = FilterSql.generate(filters, bssidFilter("b.bssid"));
        // The LEFT JOIN keeps BSSIDs without SSIDs in bssid_count, and COUNT(DISTINCT) skips their
        // null SSID. Both ends of the range are inclusive. Buckets without any row are absent
        // rather than zero.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT date_trunc(:bucket, b.created_at) " +
                        "AS bucket, COUNT(DISTINCT b.bssid) AS bssid_count, COUNT(DISTINCT s.ssid) AS ssid_count " +
                        "FROM dot11_bssids b LEFT JOIN dot11_ssids s ON s.bssid_id = b.id " +
                        "WHERE b.tap_uuid IN (<taps>) AND b.created_at >= :tr_from AND b.created_at <= :tr_to" +
                        filter.whereSql() + " GROUP BY 1 ORDER BY 1")
                .bindList("taps", taps)
                .bindMap(filter.bindings())
                .bind("bucket", bucketing.type().getDateTruncName())
                .bind("tr_from", timestamp(timeRange.from()))
                .bind("tr_to", timestamp(timeRange.to()))
                .map((rs, ctx) -> BSSIDAndSSIDCountHistogramEntry.create(
                        new DateTime(rs.getTimestamp("bucket")), rs.getLong("bssid_count"), rs.getLong("ssid_count")))
                .list());
    }

    /**
     * Disconnection frames per bucket, recorded by the taps in the time range, of the BSSIDs if
     * given. Filters: bssid.
     */
    public List<DiscoHistogramEntry> getDiscoHistogram(TimeRange timeRange,
                                                                                 Bucketing.BucketingConfiguration bucketing,
                                                                                 List<UUID> taps, Filters filters,
                                                                                 @Nullable List<String> bssids) {
        // A null BSSID list means all BSSIDs; an empty one means none and returns at once.
        if (taps.isEmpty() || (bssids != null && bssids.isEmpty())) {
            return List.of();
        }
        final FilterSqlFragment filter = FilterSql.generate(filters, bssidFilter("bssid"));
        return tormera.getDatabase().withHandle(handle -> {
            // Both sides are upper-cased, so BSSIDs match regardless of letter case.
            final Query query = handle.createQuery("SELECT date_trunc(:bucket, created_at) AS bucket, " +
                            "SUM(frame_count) AS frames FROM dot11_disco_frames " +
                            "WHERE tap_uuid IN (<taps>) AND created_at >= :tr_from AND created_at <= :tr_to" +
                            (bssids == null ? "" : " AND UPPER(bssid) IN (<bssids>)") + filter.whereSql() +
                            " GROUP BY 1 ORDER BY 1")
                    .bindList("taps", taps)
                    .bindMap(filter.bindings())
                    .bind("bucket", bucketing.type().getDateTruncName())
                    .bind("tr_from", timestamp(timeRange.from()))
                    .bind("tr_to", timestamp(timeRange.to()));
            // Bound only when the IN clause was added above; the two null checks must stay alike.
            if (bssids != null) {
                query.bindList("bssids", bssids.stream().map(String::toUpperCase).toList());
            }
            return query.map((rs, ctx) -> DiscoHistogramEntry.create(
                    new DateTime(rs.getTimestamp("bucket")), rs.getLong("frames"))).list();
        });
    }

    private static SqlFilterProvider bssidFilter(String column) {
        // The provider gets the bind name, the field name and the operator. Only bssid is known,
        // and it is matched as a MAC address on the given column, which is b.bssid in one
        // histogram and bssid in the other.
        return (bindId, fieldName, operator) -> {
            if (!fieldName.equals("bssid")) {
                throw new RuntimeException("Unknown field name [" + fieldName + "].");
            }
            return GeneratedSql.create(FilterSql.macAddressMatch(bindId, column, operator), "");
        };
    }

    /**
     * The channel number of a frequency in MHz (2.4, 5 and 6 GHz bands), 0 if it is in none.
     */
    public static int frequencyToChannel(int frequency) {
        // Channel 14 is handled first, as it sits 12 MHz above channel 13 and does not follow the
        // 5 MHz steps.
        if (frequency == 2484) {
            return 14;
        }
        // 2.4 GHz: 2412 gives (2412 - 2407) / 5 = 1, and 2472 gives 13. Integer division rounds
        // down, so 2414 also gives 1.
        if (frequency > 2407 && frequency < 2484) {
            return (frequency - 2407) / 5;
        }
        // 5 GHz: 5180 gives 36 and 5825 gives 165.
        if (frequency >= 5000 && frequency <= 5900) {
            return (frequency - 5000) / 5;
        }
        // 6 GHz: 5955 gives 1 and 7115 gives 233; 5950 itself is excluded.
        if (frequency > 5950 && frequency <= 7115) {
            return (frequency - 5950) / 5;
        }
        // Any other frequency, including 2407 and below and the gap from 5901 to 5950, gives 0.
        return 0;
    }

    // ----- locations -----

    public AccessPointSiblings accessPointSiblings() {
        // A new helper on every call.
        return new AccessPointSiblings(tormera);
    }

    // a monitored network of the tenant that expects a BSSID
    public record MonitoredNetworkOfBSSID(String bssid, UUID networkUuid, String ssid) {
    }

    public List<MonitoredNetworkOfBSSID> findMonitoredNetworksOfBSSIDs(UUID organizationId, UUID tenantId,
                                                                      List<String> bssids) {
        // Skips the query for an empty list.
        if (bssids.isEmpty()) {
            return List.of();
        }
        // Compares BSSIDs as given, without UPPER. A BSSID expected by several networks of the
        // tenant gives one row per network, ordered by SSID.
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT b.bssid, n.uuid, n.ssid FROM dot11_monitored_networks_bssids b " +
                                "JOIN dot11_monitored_networks n ON n.id = b.monitored_network_id " +
                                "WHERE n.organization_id = :organization_id AND n.tenant_id = :tenant_id " +
                                "AND b.bssid IN (<bssids>) ORDER BY n.ssid")
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .bindList("bssids", bssids)
                        .map((rs, ctx) -> new MonitoredNetworkOfBSSID(rs.getString("bssid"),
                                UUID.fromString(rs.getString("uuid")), rs.getString("ssid")))
                        .list()
        );
    }

    // ----- channel switches -----

    /**
     * Outcomes of an announcement that mean the access point did not follow it.
     */
    private static final String NOT_FOLLOWED_SQL = "outcome IN ('STAYED', 'BOTH_CHANNELS')";
    // An announcement with an anomaly, or not followed.
    private static final String CHANNEL_SWITCH_ANOMALOUS_SQL = "(cardinality(anomalies) > 0 OR " + NOT_FOLLOWED_SQL + ")";
    // The BURST_RATE rule: announcements in beacons at or above the burst threshold.
    private static final String CHANNEL_SWITCH_BURST_SQL = "(frame_type = 'BEACON' AND peak_frames_per_second >= :burst_threshold)";
    /**
     * The columns channelSwitchEntry reads by name; the two must stay in step.
     */
    private static final String CHANNEL_SWITCH_COLUMNS = "id, tap_uuid, bssid, frame_type, announcement_type, switch_mode, " +
            "frequency, new_operating_class, new_channel, new_frequency, count_min, count_max, frame_count, " +
            "peak_frames_per_second, timestamp_repetitions, timestamp_mismatch_frames, interleaved_beacons, " +
            "trailing_element_frames, anomalies, outcome, signal_strength_min, signal_strength_max, " +
            "signal_strength_average, created_at";

    /**
     * Both ids of a tenant, as returned by the tenant searches below.
     */
    public record TenantId(UUID organizationId, UUID tenantId) {}

    /**
     * The alerting announcements of one BSSID recorded by one tap: their anomalies that alert,
     * highest rate, whether any was not followed, and the frame type, announced channel and
     * frequency of the latest.
     */
    public record AlertingChannelSwitches(UUID tapUuid, String bssid, DateTime earliest, DateTime latest,
                                          List<String> anomalies, int peakFramesPerSecond, boolean notFollowed,
                                          String frameType, int newChannel, @Nullable Integer frequency,
                                          List<String> ssids) {}

    /**
     * The number of announcements with an anomaly or outcome, in a bucket or (bucket null) overall.
     */
    public record ChannelSwitchAnomalyTypeCount(@Nullable DateTime bucket, String type, long announcements) {}

    /**
     * The count of announcements with an anomaly or a not followed outcome in one bucket.
     */
    public record ChannelSwitchAnomalyBucket(DateTime bucket, long announcements) {}

    /**
     * All frames of a bucket, and the part of them that belongs to highlighted announcements.
     */
    public record HighlightedChannelSwitchBucket(DateTime bucket, long frameCount, long highlightedFrameCount) {}

    /**
     * The columns announcements can be sorted by. The column name goes into ORDER BY as text, and
     * only these values can reach it.
     */
    public enum ChannelSwitchOrderColumn {
        CREATED_AT("created_at"),
        BSSID("bssid"),
        FRAME_TYPE("frame_type"),
        NEW_CHANNEL("new_channel"),
        FRAME_COUNT("frame_count"),
        PEAK_FRAMES_PER_SECOND("peak_frames_per_second"),
        OUTCOME("outcome");

        private final String columnName;

        ChannelSwitchOrderColumn(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }
    }

    public List<TenantId> findTenantsWithChannelSwitches(DateTime since) {
        // Also includes announcements recorded earlier but resolved since that time. This is the
        // same condition alertingChannelSwitches uses, so a tenant is found whenever a late
        // outcome could make an old announcement alert.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT DISTINCT t.organization_id, t.tenant_id " +
                        "FROM dot11_channel_switches c JOIN taps t ON t.uuid = c.tap_uuid WHERE (c.created_at >= :since OR c.outcome_resolved_at >= :since)")
                .bind("since", timestamp(since))
                .map((rs, ctx) -> tenantId(rs))
                .list());
    }

    public List<TenantId> findTenantsWithUnjudgedChannelSwitchSignals(DateTime announcedBefore) {
        // Tenants come from the taps table, so announcements of taps missing there are never
        // found.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT DISTINCT t.organization_id, t.tenant_id " +
                        "FROM dot11_channel_switches c JOIN taps t ON t.uuid = c.tap_uuid " +
                        "WHERE c.signal_judged_at IS NULL AND c.created_at < :before")
                .bind("before", timestamp(announcedBefore))
                .map((rs, ctx) -> tenantId(rs))
                .list());
    }

    /**
     * Closes the signal judgement of unjudged announcements from before announcedAfter, except
     * those of taps whose late data the replay of the given name still has to judge.
     */
    public void closeChannelSwitchSignalJudgements(DateTime now, DateTime announcedAfter, String replayName) {
        // Gives unjudged announcements a judged time without running the signal check, so they
        // never get SIGNAL_MISMATCH. The subquery excludes every tap with a backfill for which the
        // named replay has no row or has not finished. When no such replay exists, the LEFT JOIN
        // leaves r.finished null.
        tormera.getDatabase().useHandle(handle -> handle.createUpdate("UPDATE dot11_channel_switches SET signal_judged_at = :now " +
                        "WHERE signal_judged_at IS NULL AND created_at < :after AND tap_uuid NOT IN (" +
                        "SELECT b.tap_uuid FROM tap_backfills b LEFT JOIN detection_replays r " +
                        "ON r.backfill_id = b.id AND r.replay_name = :name WHERE r.finished IS NULL OR r.finished = false)")
                .bind("now", timestamp(now))
                .bind("after", timestamp(announcedAfter))
                .bind("name", replayName)
                .execute());
    }

    /**
     * Judges the signal strength of up to limit unjudged announcements of the taps recorded in
     * [announcedAfter, announcedBefore): an announcement whose signal lies at least
     * minimumDifference outside the range of the access point's beacons on the same tap and
     * frequency (the minute of the announcement and the five before) gets the SIGNAL_MISMATCH
     * anomaly. Returns the number of judged announcements.
     */
    public int judgeChannelSwitchSignals(List<UUID> taps, DateTime now, DateTime announcedAfter, DateTime announcedBefore,
                                         int minimumDifference, int limit) {
        // No taps, no judgement, and 0 without a query. The bound reference_from lies six minutes
        // before announcedAfter, covering the minute of the earliest possible announcement and the
        // five before it.
        if (taps.isEmpty()) {
            return 0;
        }
        // picked takes up to limit of the oldest unjudged announcements, and every picked row gets
        // signal_judged_at, mismatched or not. reference weights the beacons of the same tap,
        // BSSID and frequency by frames. It covers the announcement's minute and the five before,
        // and needs at least 10 beacon frames; with fewer, the announcement is judged but never
        // mismatched. Without a histogram, the average stands for all the announcement's frames.
        // SIGNAL_MISMATCH is appended only once.
        return tormera.getDatabase().withHandle(handle -> handle.createUpdate("WITH picked AS (SELECT id, tap_uuid, bssid, " +
                        "frequency, created_at, signal_strength_average, signal_histogram, frame_count FROM dot11_channel_switches " +
                        "WHERE tap_uuid IN (<taps>) AND signal_judged_at IS NULL AND created_at >= :after AND created_at < :before " +
                        "ORDER BY created_at LIMIT :limit), " +
                        FrameSignalAnalysis.beaconsCte("{tap} IN (<taps>) AND {bssid} IN (SELECT DISTINCT bssid FROM picked)") +
                        ", reference AS (SELECT p.id, SUM(b.signal_strength * b.frames)::float / SUM(b.frames) AS reference, " +
                        "MIN(b.signal_strength) AS reference_min, MAX(b.signal_strength) AS reference_max " +
                        "FROM picked p JOIN beacons b ON b.tap_uuid = p.tap_uuid AND b.bssid = p.bssid AND b.frequency = p.frequency " +
                        "AND date_trunc('minute', b.created_at) <= date_trunc('minute', p.created_at) " +
                        "AND date_trunc('minute', b.created_at) >= date_trunc('minute', p.created_at) - make_interval(mins => 5) " +
                        "GROUP BY p.id HAVING SUM(b.frames) >= 10), " +
                        "mismatched AS (SELECT p.id FROM picked p JOIN reference c ON c.id = p.id " +
                        "CROSS JOIN LATERAL (SELECT SUM(x.frames) AS frames, " +
                        "COALESCE(SUM(x.frames) FILTER (WHERE " + FrameSignalAnalysis.outsideSql("x.signal", "c") + "), 0) AS outside_frames " +
                        "FROM (SELECT e.key::float AS signal, e.value::bigint AS frames FROM jsonb_each_text(p.signal_histogram) e " +
                        "UNION ALL SELECT p.signal_strength_average::float, p.frame_count " +
                        "WHERE p.signal_histogram IS NULL OR p.signal_histogram = '{}'::jsonb) x) v " +
                        "WHERE p.signal_strength_average IS NOT NULL AND " + FrameSignalAnalysis.mismatchSql("v.outside_frames", "v.frames") + ") " +
                        "UPDATE dot11_channel_switches c SET signal_judged_at = :now, anomalies = CASE " +
                        "WHEN c.id IN (SELECT id FROM mismatched) AND NOT ('SIGNAL_MISMATCH' = ANY(c.anomalies)) " +
                        "THEN array_append(c.anomalies, 'SIGNAL_MISMATCH') ELSE c.anomalies END " +
                        "WHERE c.id IN (SELECT id FROM picked)")
                .bindList("taps", taps)
                .bind("now", timestamp(now))
                .bind("after", timestamp(announcedAfter))
                .bind("before", timestamp(announcedBefore))
                .bind("reference_from", timestamp(announcedAfter.minusMinutes(6)))
                .bind("reference_to", timestamp(announcedBefore))
                .bind("minimum_difference", minimumDifference)
                .bind("limit", limit)
                .execute());
    }

    /**
     * Resolves the outcome of up to limit announcements without one that were recorded before
     * announcedBefore, in beacons and probe responses (inBeacons) or in action frames: FOLLOWED
     * when the tap saw beacons of the access point on the announced frequency within six minutes
     * after the announcement, STAYED when only on the frequency of the announcement, BOTH_CHANNELS
     * when on both, UNKNOWN when on neither. Returns the number of resolved announcements.
     */
    public int resolveChannelSwitchOutcomes(DateTime now, DateTime announcedBefore, boolean inBeacons, int limit) {
        // picked takes up to limit unresolved announcements, oldest first, of one frame family:
        // beacons and probe responses with inBeacons, all other types otherwise. The LEFT JOIN
        // keeps announcements with no beacon in the six minutes after them; bool_or is then null
        // and the CASE gives UNKNOWN. Example: beacons on the new frequency only give FOLLOWED, on
        // both give BOTH_CHANNELS. Every picked row gets a non-null outcome, so it is not picked
        // again.
        return tormera.getDatabase().withHandle(handle -> handle.createUpdate("WITH picked AS (SELECT id, tap_uuid, bssid, " +
                        "frequency, new_frequency, created_at FROM dot11_channel_switches " +
                        "WHERE outcome IS NULL AND created_at < :before AND (frame_type IN ('BEACON', 'PROBE_RESPONSE')) = :in_beacons " +
                        "ORDER BY created_at LIMIT :limit), " +
                        FrameSignalAnalysis.beaconsCte("{tap} IN (SELECT tap_uuid FROM picked) AND {bssid} IN (SELECT bssid FROM picked)") +
                        ", seen AS (SELECT p.id, " +
                        "bool_or(b.frequency = p.new_frequency) AS on_new, bool_or(b.frequency = p.frequency) AS on_old " +
                        "FROM picked p LEFT JOIN beacons b ON b.tap_uuid = p.tap_uuid AND b.bssid = p.bssid " +
                        "AND b.created_at > p.created_at AND b.created_at <= p.created_at + make_interval(mins => 6) " +
                        "GROUP BY p.id) " +
                        "UPDATE dot11_channel_switches c SET outcome_resolved_at = :now, outcome = CASE " +
                        "WHEN s.on_new AND s.on_old THEN 'BOTH_CHANNELS' WHEN s.on_new THEN 'FOLLOWED' " +
                        "WHEN s.on_old THEN 'STAYED' ELSE 'UNKNOWN' END " +
                        "FROM seen s WHERE c.id = s.id")
                .bind("now", timestamp(now))
                .bind("before", timestamp(announcedBefore))
                .bind("in_beacons", inBeacons)
                .bind("limit", limit)
                .bind("reference_from", timestamp(announcedBefore.minusDays(1)))
                .bind("reference_to", timestamp(now))
                .execute());
    }

    /**
     * The announcements of the BSSIDs recorded or resolved since the given time that alert under
     * the burst threshold and the rules not disabled, one row per tap and BSSID.
     */
    public List<AlertingChannelSwitches> findAlertingChannelSwitches(List<UUID> taps, List<String> bssids, DateTime since,
                                                                      int burstThreshold, Set<ChannelSwitchMonitorRule> disabledRules) {
        // Nothing can match without taps or BSSIDs.
        if (taps.isEmpty() || bssids.isEmpty()) {
            return List.of();
        }
        // Integer.MAX_VALUE leaves the rows uncapped; the BSSIDs are upper-cased on both sides.
        return alertingChannelSwitches(taps, "AND UPPER(bssid) IN (<bssids>)", since, burstThreshold, disabledRules, Integer.MAX_VALUE,
                q -> q.bindList("bssids", bssids.stream().map(String::toUpperCase).toList()));
    }

    /**
     * Like findAlertingChannelSwitches, for the BSSIDs outside of the tenant's monitored networks,
     * those with the most announcing frames first, at most limit rows.
     */
    public List<AlertingChannelSwitches> findAlertingChannelSwitchesOfOtherNetworks(List<UUID> taps, UUID organizationId, UUID tenantId,
                                                                                     DateTime since, int burstThreshold,
                                                                                     Set<ChannelSwitchMonitorRule> disabledRules, int limit) {
        // Without taps nothing matches; the monitored BSSIDs are excluded in SQL, so an empty set
        // of them needs no check here.
        if (taps.isEmpty()) {
            return List.of();
        }
        // The NOT IN list holds the upper-cased BSSIDs of all the tenant's monitored networks,
        // enabled or not.
        return alertingChannelSwitches(taps, "AND UPPER(bssid) NOT IN (SELECT UPPER(b.bssid) FROM dot11_monitored_networks_bssids b " +
                        "JOIN dot11_monitored_networks n ON n.id = b.monitored_network_id " +
                        "WHERE n.organization_id = :organization_id AND n.tenant_id = :tenant_id)",
                since, burstThreshold, disabledRules, limit,
                q -> q.bind("organization_id", organizationId).bind("tenant_id", tenantId));
    }

    /**
     * bssidCondition is SQL text appended to the WHERE of the alerting CTE, and bindBssids binds
     * whatever parameters that text names.
     */
    private List<AlertingChannelSwitches> alertingChannelSwitches(List<UUID> taps, String bssidCondition, DateTime since,
                                                                  int burstThreshold, Set<ChannelSwitchMonitorRule> disabledRules,
                                                                  int limit, Consumer<Query> bindBssids) {
        // A disabled BURST_RATE rule stops the computed BURST_RATE anomaly; a disabled
        // NOT_FOLLOWED rule stops the not followed flag.
        final boolean burst = !disabledRules.contains(ChannelSwitchMonitorRule.BURST_RATE);
        final boolean notFollowed = !disabledRules.contains(ChannelSwitchMonitorRule.NOT_FOLLOWED);
        return tormera.getDatabase().withHandle(handle -> {
            // alerting keeps the stored anomalies not named by a disabled rule, adds BURST_RATE
            // for beacons at the threshold or above, and flags not followed outcomes; COALESCE
            // turns a null outcome into false. Only rows with an alerting anomaly or the flag
            // remain, grouped per tap and BSSID. The LEFT JOIN LATERAL keeps flag-only rows, whose
            // null anomaly is filtered out of the array. array_agg ordered by created_at DESC with
            // [1] takes the latest announcement's frame type, channel and frequency.
            final Query query = handle.createQuery("WITH alerting AS (SELECT tap_uuid, bssid, ssid, created_at, frame_type, new_channel, " +
                            "frequency, frame_count, peak_frames_per_second, " +
                            "ARRAY(SELECT a FROM unnest(anomalies) a WHERE NOT (a = ANY(:disabled))) " +
                            "|| CASE WHEN :burst AND " + CHANNEL_SWITCH_BURST_SQL + " THEN ARRAY['BURST_RATE'] ELSE '{}'::text[] END AS alerting_anomalies, " +
                            "(:not_followed AND COALESCE(" + NOT_FOLLOWED_SQL + ", false)) AS not_followed " +
                            "FROM dot11_channel_switches WHERE tap_uuid IN (<taps>) AND (created_at >= :since OR outcome_resolved_at >= :since) " + bssidCondition + ") " +
                            "SELECT a.tap_uuid, a.bssid, MIN(a.created_at) AS earliest, MAX(a.created_at) AS latest, " +
                            "COALESCE(array_agg(DISTINCT x.anomaly) FILTER (WHERE x.anomaly IS NOT NULL), '{}') AS anomalies, " +
                            "MAX(a.peak_frames_per_second) AS peak, bool_or(a.not_followed) AS not_followed, " +
                            "(array_agg(a.frame_type ORDER BY a.created_at DESC))[1] AS frame_type, " +
                            "(array_agg(a.new_channel ORDER BY a.created_at DESC))[1] AS new_channel, " +
                            "(array_agg(a.frequency ORDER BY a.created_at DESC))[1] AS frequency, " +
                            "COALESCE(array_agg(DISTINCT a.ssid) FILTER (WHERE a.ssid IS NOT NULL), '{}') AS ssids " +
                            "FROM alerting a LEFT JOIN LATERAL unnest(a.alerting_anomalies) x(anomaly) ON true " +
                            "WHERE cardinality(a.alerting_anomalies) > 0 OR a.not_followed " +
                            "GROUP BY a.tap_uuid, a.bssid ORDER BY SUM(a.frame_count) DESC LIMIT :limit")
                    .bindList("taps", taps)
                    .bind("since", timestamp(since))
                    .bind("disabled", disabledRules.stream().map(Enum::name).toArray(String[]::new))
                    .bind("burst", burst)
                    .bind("burst_threshold", burstThreshold)
                    .bind("not_followed", notFollowed)
                    .bind("limit", limit);
            // Runs after the common bindings, so the caller's condition parameters are bound last.
            bindBssids.accept(query);
            // The COALESCE in the SQL turns empty aggregates into '{}', so the getArray casts get
            // an array even when nothing was collected.
            return query.map((rs, ctx) -> new AlertingChannelSwitches(
                    rs.getObject("tap_uuid", UUID.class),
                    rs.getString("bssid"),
                    new DateTime(rs.getTimestamp("earliest")),
                    new DateTime(rs.getTimestamp("latest")),
                    List.of((String[]) rs.getArray("anomalies").getArray()),
                    rs.getInt("peak"),
                    rs.getBoolean("not_followed"),
                    rs.getString("frame_type"),
                    rs.getInt("new_channel"),
                    rs.getObject("frequency", Integer.class),
                    List.of((String[]) rs.getArray("ssids").getArray())
            )).list();
        });
    }

    /**
     * Frames per bucket, and the frames of announcements with an anomaly or a not followed
     * outcome; no taps or an empty BSSID list give an empty list.
     */
    public List<ChannelSwitchHistogramEntry> getChannelSwitchHistogram(TimeRange timeRange, Bucketing.BucketingConfiguration bucketing,
                                                                       List<UUID> taps, Filters filters, @Nullable List<String> bssids) {
        return channelSwitchQuery("SELECT date_trunc(:bucket, created_at) AS bucket, SUM(frame_count) AS frames, " +
                        "COALESCE(SUM(frame_count) FILTER (WHERE " + CHANNEL_SWITCH_ANOMALOUS_SQL + "), 0) AS anomalous " +
                        "FROM dot11_channel_switches WHERE <where> GROUP BY bucket ORDER BY bucket",
                timeRange, filters, bssids, taps, List.of(),
                q -> q.bind("bucket", bucketing.type().getDateTruncName()),
                (rs, ctx) -> ChannelSwitchHistogramEntry.create(new DateTime(rs.getTimestamp("bucket")),
                        rs.getLong("frames"), rs.getLong("anomalous")));
    }

    public long countChannelSwitches(TimeRange timeRange, Filters filters, @Nullable List<String> bssids, List<UUID> taps) {
        // Goes through channelSwitchCount, which gives 0 when the query is skipped.
        return channelSwitchCount("SELECT COUNT(*) FROM dot11_channel_switches WHERE <where>", timeRange, filters, bssids, taps);
    }

    public List<ChannelSwitchEntry> findChannelSwitches(TimeRange timeRange, Filters filters, @Nullable List<String> bssids,
                                                        int limit, int offset, ChannelSwitchOrderColumn orderColumn,
                                                        OrderDirection orderDirection, List<UUID> taps) {
        // No condition or bindings beyond the page's own.
        return channelSwitchPage("", timeRange, filters, bssids, limit, offset, orderColumn, orderDirection, taps, q -> {});
    }

    public Optional<ChannelSwitchEntry> findChannelSwitch(long id, List<UUID> taps) {
        // Without taps no announcement is visible, so none is returned.
        if (taps.isEmpty()) {
            return Optional.empty();
        }
        // The tap condition limits the lookup to announcements of the given taps; an id belonging
        // to another tap gives empty.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT " + CHANNEL_SWITCH_COLUMNS +
                        " FROM dot11_channel_switches WHERE id = :id AND tap_uuid IN (<taps>)")
                .bind("id", id)
                .bindList("taps", taps)
                .map((rs, ctx) -> channelSwitchEntry(rs))
                .findOne());
    }

    /**
     * Deletes only the ids that belong to the given taps, and returns the number of rows deleted.
     */
    public int deleteChannelSwitches(List<Long> ids, List<UUID> taps) {
        if (ids.isEmpty() || taps.isEmpty()) {
            return 0;
        }
        return tormera.getDatabase().withHandle(handle -> handle.createUpdate("DELETE FROM dot11_channel_switches " +
                        "WHERE id IN (<ids>) AND tap_uuid IN (<taps>)")
                .bindList("ids", ids)
                .bindList("taps", taps)
                .execute());
    }

    public int deleteChannelSwitches(TimeRange timeRange, Filters filters, List<UUID> taps, boolean anomaliesOnly) {
        if (taps.isEmpty()) {
            return 0;
        }
        final FilterSqlFragment filter = FilterSql.generate(filters, new Dot11ChannelSwitchFilters());
        // The range is inclusive at both ends. With anomaliesOnly, only announcements with an
        // anomaly or a not followed outcome are deleted. Returns the number of rows deleted.
        return tormera.getDatabase().withHandle(handle -> handle.createUpdate("DELETE FROM dot11_channel_switches " +
                        "WHERE tap_uuid IN (<taps>) AND created_at >= :tr_from AND created_at <= :tr_to" +
                        (anomaliesOnly ? " AND " + CHANNEL_SWITCH_ANOMALOUS_SQL : "") + filter.whereSql())
                .bindList("taps", taps)
                .bindMap(filter.bindings())
                .bind("tr_from", timestamp(timeRange.from()))
                .bind("tr_to", timestamp(timeRange.to()))
                .execute());
    }

    public long countChannelSwitchAnomalies(TimeRange timeRange, Filters filters, List<UUID> taps) {
        // Passes null BSSIDs, which channelSwitchQuery takes as all BSSIDs.
        return channelSwitchCount("SELECT COUNT(*) FROM dot11_channel_switches WHERE <where> AND " + CHANNEL_SWITCH_ANOMALOUS_SQL,
                timeRange, filters, null, taps);
    }

    public List<ChannelSwitchEntry> findChannelSwitchAnomalies(TimeRange timeRange, Filters filters, int limit, int offset,
                                                               ChannelSwitchOrderColumn orderColumn, OrderDirection orderDirection,
                                                               List<UUID> taps) {
        // Uses the same condition as countChannelSwitchAnomalies, so pages and totals agree.
        return channelSwitchPage(" AND " + CHANNEL_SWITCH_ANOMALOUS_SQL, timeRange, filters, null, limit, offset,
                orderColumn, orderDirection, taps, q -> {});
    }

    public List<ChannelSwitchAnomalyTypeCount> countChannelSwitchAnomaliesByType(TimeRange timeRange, Filters filters, List<UUID> taps) {
        // Each announcement gives one row per stored anomaly, plus one for a not followed outcome:
        // anomalies {A, B} with outcome STAYED count once each for A, B and STAYED. A null outcome
        // makes the CASE fall to the empty array. The NULL bucket marks the counts as overall for
        // anomalyTypeCount.
        return channelSwitchQuery("SELECT NULL::timestamptz AS bucket, type, COUNT(*) AS announcements FROM dot11_channel_switches, " +
                        "LATERAL unnest(anomalies || CASE WHEN " + NOT_FOLLOWED_SQL + " THEN ARRAY[outcome] ELSE '{}'::text[] END) type " +
                        "WHERE <where> GROUP BY type ORDER BY announcements DESC, type",
                timeRange, filters, null, taps, List.of(), q -> {}, (rs, ctx) -> anomalyTypeCount(rs));
    }

    public List<ChannelSwitchAnomalyTypeCount> getChannelSwitchAnomalyTypeHistogram(TimeRange timeRange, Bucketing.BucketingConfiguration bucketing,
                                                                                   Filters filters, List<UUID> taps) {
        // Same expansion as countChannelSwitchAnomaliesByType, counted per bucket and type and
        // ordered by bucket, then type.
        return channelSwitchQuery("SELECT date_trunc(:bucket, created_at) AS bucket, type, COUNT(*) AS announcements " +
                        "FROM dot11_channel_switches, " +
                        "LATERAL unnest(anomalies || CASE WHEN " + NOT_FOLLOWED_SQL + " THEN ARRAY[outcome] ELSE '{}'::text[] END) type " +
                        "WHERE <where> GROUP BY bucket, type ORDER BY bucket, type",
                timeRange, filters, null, taps, List.of(),
                q -> q.bind("bucket", bucketing.type().getDateTruncName()), (rs, ctx) -> anomalyTypeCount(rs));
    }

    public List<ChannelSwitchAnomalyBucket> getChannelSwitchAnomalyHistogram(TimeRange timeRange, Bucketing.BucketingConfiguration bucketing,
                                                                            Filters filters, List<UUID> taps) {
        // Counts each anomalous announcement once however many anomalies it has, unlike the type
        // histogram.
        return channelSwitchQuery("SELECT date_trunc(:bucket, created_at) AS bucket, COUNT(*) AS announcements " +
                        "FROM dot11_channel_switches WHERE <where> AND " + CHANNEL_SWITCH_ANOMALOUS_SQL +
                        " GROUP BY bucket ORDER BY bucket",
                timeRange, filters, null, taps, List.of(),
                q -> q.bind("bucket", bucketing.type().getDateTruncName()),
                (rs, ctx) -> new ChannelSwitchAnomalyBucket(new DateTime(rs.getTimestamp("bucket")), rs.getLong("announcements")));
    }

    public long countChannelSwitchesAtBurstThreshold(TimeRange timeRange, List<String> bssids, int burstThreshold, List<UUID> taps) {
        // Checks the burst rule on its own, beacons at the threshold or above, ignoring stored
        // anomalies and outcomes; empty input gives 0 without a query.
        if (bssids.isEmpty() || taps.isEmpty()) {
            return 0;
        }
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT COUNT(*) FROM dot11_channel_switches " +
                        "WHERE tap_uuid IN (<taps>) AND created_at >= :tr_from AND created_at <= :tr_to " +
                        "AND UPPER(bssid) IN (<bssids>) AND " + CHANNEL_SWITCH_BURST_SQL)
                .bindList("taps", taps)
                .bindList("bssids", bssids.stream().map(String::toUpperCase).toList())
                .bind("tr_from", timestamp(timeRange.from()))
                .bind("tr_to", timestamp(timeRange.to()))
                .bind("burst_threshold", burstThreshold)
                .mapTo(Long.class)
                .one());
    }

    public List<ChannelSwitchEntry> findChannelSwitchesAtBurstThreshold(TimeRange timeRange, List<String> bssids, int burstThreshold,
                                                                        int limit, int offset, ChannelSwitchOrderColumn orderColumn,
                                                                        OrderDirection orderDirection, List<UUID> taps) {
        // An empty BSSID list returns at once; missing taps are caught by channelSwitchQuery.
        if (bssids.isEmpty()) {
            return List.of();
        }
        // No filters, only the burst condition. Its threshold is bound through the binds callback,
        // because channelSwitchPage binds only the limit and offset.
        return channelSwitchPage(" AND " + CHANNEL_SWITCH_BURST_SQL, timeRange, Filters.create(Map.of()), bssids, limit, offset,
                orderColumn, orderDirection, taps, q -> q.bind("burst_threshold", burstThreshold));
    }

    /**
     * Frames per bucket and those of announcements the monitor alerts on under the threshold and
     * the rules not disabled.
     */
    public List<HighlightedChannelSwitchBucket> getChannelSwitchMonitorHistogram(TimeRange timeRange, Bucketing.BucketingConfiguration bucketing,
                                                                                List<String> bssids, int burstThreshold,
                                                                                Set<ChannelSwitchMonitorRule> disabledRules, List<UUID> taps) {
        // The highlighted condition repeats the alerting rule of alertingChannelSwitches, so this
        // histogram marks the frames the monitor would alert on. A change to either rule must be
        // made in both.
        return highlightedChannelSwitchHistogram("(EXISTS (SELECT 1 FROM unnest(anomalies) a WHERE NOT (a = ANY(:disabled))) " +
                        "OR (:burst AND " + CHANNEL_SWITCH_BURST_SQL + ") OR (:not_followed AND COALESCE(" + NOT_FOLLOWED_SQL + ", false)))",
                timeRange, bucketing, bssids, taps, q -> q
                        .bind("burst_threshold", burstThreshold)
                        .bind("disabled", disabledRules.stream().map(Enum::name).toArray(String[]::new))
                        .bind("burst", !disabledRules.contains(ChannelSwitchMonitorRule.BURST_RATE))
                        .bind("not_followed", !disabledRules.contains(ChannelSwitchMonitorRule.NOT_FOLLOWED)));
    }

    public List<HighlightedChannelSwitchBucket> getChannelSwitchSimulationHistogram(TimeRange timeRange, Bucketing.BucketingConfiguration bucketing,
                                                                                   List<String> bssids, int burstThreshold, List<UUID> taps) {
        // Highlights only the burst rule, at a threshold that may differ from the stored one, and
        // ignores other anomalies and disabled rules.
        return highlightedChannelSwitchHistogram(CHANNEL_SWITCH_BURST_SQL, timeRange, bucketing, bssids, taps,
                q -> q.bind("burst_threshold", burstThreshold));
    }

    /**
     * highlighted is SQL text placed in a FILTER clause; binds supplies its parameters after the
     * bucket is bound.
     */
    private List<HighlightedChannelSwitchBucket> highlightedChannelSwitchHistogram(String highlighted, TimeRange timeRange,
                                                                                   Bucketing.BucketingConfiguration bucketing,
                                                                                   List<String> bssids, List<UUID> taps,
                                                                                   Consumer<Query> binds) {
        // An empty BSSID list returns at once, before channelSwitchQuery is reached.
        if (bssids.isEmpty()) {
            return List.of();
        }
        return channelSwitchQuery("SELECT date_trunc(:bucket, created_at) AS bucket, SUM(frame_count) AS frames, " +
                        "COALESCE(SUM(frame_count) FILTER (WHERE " + highlighted + "), 0) AS highlighted " +
                        "FROM dot11_channel_switches WHERE <where> GROUP BY bucket ORDER BY bucket",
                timeRange, Filters.create(Map.of()), bssids, taps, List.of(),
                q -> binds.accept(q.bind("bucket", bucketing.type().getDateTruncName())),
                (rs, ctx) -> new HighlightedChannelSwitchBucket(new DateTime(rs.getTimestamp("bucket")),
                        rs.getLong("frames"), rs.getLong("highlighted")));
    }

    public long countChannelSwitchBssids(TimeRange timeRange, Filters filters, @Nullable List<String> bssids, List<UUID> taps) {
        // UPPER makes the count case-insensitive, so a BSSID recorded in lower and upper case
        // counts once.
        return channelSwitchCount("SELECT COUNT(DISTINCT UPPER(bssid)) FROM dot11_channel_switches WHERE <where>",
                timeRange, filters, bssids, taps);
    }

    public List<Dot11MacFrameCount> getChannelSwitchBssidHistogram(TimeRange timeRange, Filters filters, @Nullable List<String> bssids,
                                                                   int limit, int offset, TwoColumnHistogramOrderColumn orderColumn,
                                                                   OrderDirection orderDirection, List<UUID> taps) {
        // The sort column is picked from the enum, and the direction is the OrderDirection
        // constant's name, so only enum values reach the ORDER BY text. mac breaks ties for stable
        // paging.
        return channelSwitchQuery("SELECT UPPER(bssid) AS mac, SUM(frame_count) AS frames FROM dot11_channel_switches " +
                        "WHERE <where> GROUP BY UPPER(bssid) ORDER BY " +
                        (orderColumn == TwoColumnHistogramOrderColumn.KEY ? "mac" : "frames") + " " + orderDirection.name() +
                        ", mac LIMIT :limit OFFSET :offset",
                timeRange, filters, bssids, taps, List.of(),
                q -> q.bind("limit", limit).bind("offset", offset),
                (rs, ctx) -> Dot11MacFrameCount.create(rs.getString("mac"), rs.getLong("frames")));
    }

    public long countChannelSwitchChannels(TimeRange timeRange, Filters filters, @Nullable List<String> bssids, List<UUID> taps) {
        // Counts distinct pairs of channel and frequency, so one channel number announced with two
        // frequencies counts twice.
        return channelSwitchCount("SELECT COUNT(*) FROM (SELECT DISTINCT new_channel, new_frequency FROM dot11_channel_switches " +
                "WHERE <where>) c", timeRange, filters, bssids, taps);
    }

    public List<ChannelSwitchChannelCount> getChannelSwitchChannelHistogram(TimeRange timeRange, Filters filters, @Nullable List<String> bssids,
                                                                            int limit, int offset, TwoColumnHistogramOrderColumn orderColumn,
                                                                            OrderDirection orderDirection, List<UUID> taps) {
        // Grouped like countChannelSwitchChannels, so the page rows and the total agree.
        // new_frequency is read with getObject to keep a null.
        return channelSwitchQuery("SELECT new_channel, new_frequency, SUM(frame_count) AS frames FROM dot11_channel_switches " +
                        "WHERE <where> GROUP BY new_channel, new_frequency ORDER BY " +
                        (orderColumn == TwoColumnHistogramOrderColumn.KEY ? "new_channel" : "frames") + " " + orderDirection.name() +
                        ", new_channel, new_frequency LIMIT :limit OFFSET :offset",
                timeRange, filters, bssids, taps, List.of(),
                q -> q.bind("limit", limit).bind("offset", offset),
                (rs, ctx) -> ChannelSwitchChannelCount.create(rs.getInt("new_channel"),
                        rs.getObject("new_frequency", Integer.class), rs.getLong("frames")));
    }

    /**
     * condition is SQL appended right after the common WHERE, so it must start with AND or be
     * empty.
     */
    private List<ChannelSwitchEntry> channelSwitchPage(String condition, TimeRange timeRange, Filters filters, @Nullable List<String> bssids,
                                                       int limit, int offset, ChannelSwitchOrderColumn orderColumn,
                                                       OrderDirection orderDirection, List<UUID> taps, Consumer<Query> binds) {
        // The column comes only from ChannelSwitchOrderColumn. id DESC breaks ties, so OFFSET
        // pages neither repeat nor skip rows with equal values.
        return channelSwitchQuery("SELECT " + CHANNEL_SWITCH_COLUMNS + " FROM dot11_channel_switches WHERE <where>" + condition +
                        " ORDER BY " + orderColumn.getColumnName() + " " + orderDirection.name() + ", id DESC LIMIT :limit OFFSET :offset",
                timeRange, filters, bssids, taps, List.of(),
                q -> binds.accept(q.bind("limit", limit).bind("offset", offset)),
                (rs, ctx) -> channelSwitchEntry(rs));
    }

    private long channelSwitchCount(String sql, TimeRange timeRange, Filters filters, @Nullable List<String> bssids, List<UUID> taps) {
        // List.of(0L) is what channelSwitchQuery returns when it skips the query, and orElse
        // covers an empty result.
        return channelSwitchQuery(sql, timeRange, filters, bssids, taps, List.of(0L), q -> {}, (rs, ctx) -> rs.getLong(1))
                .stream().findFirst().orElse(0L);
    }

    /**
     * Runs a query over the announcements of the taps in the time range that match the filters
     * and, unless bssids is null, the BSSIDs. The query's <where> holds those conditions. Without
     * taps, or with an empty BSSID list, nothing matches and none is returned.
     */
    private <T> List<T> channelSwitchQuery(String sql, TimeRange timeRange, Filters filters, @Nullable List<String> bssids,
                                           List<UUID> taps, List<T> none, Consumer<Query> binds, RowMapper<T> mapper) {
        // Returns the caller's none value without touching the database.
        if (taps.isEmpty() || (bssids != null && bssids.isEmpty())) {
            return none;
        }
        final FilterSqlFragment filter = FilterSql.generate(filters, new Dot11ChannelSwitchFilters());
        // The filter SQL follows the fixed conditions; the range is inclusive at both ends.
        final String where = "tap_uuid IN (<taps>) AND created_at >= :tr_from AND created_at <= :tr_to" +
                (bssids == null ? "" : " AND UPPER(bssid) IN (<bssids>)") + filter.whereSql();
        return tormera.getDatabase().withHandle(handle -> {
            // <where> is replaced in Java before Jdbi sees the text, so only the <taps> and
            // <bssids> inside it reach Jdbi's list expansion.
            final Query query = handle.createQuery(sql.replace("<where>", where))
                    .bindList("taps", taps)
                    .bindMap(filter.bindings())
                    .bind("tr_from", timestamp(timeRange.from()))
                    .bind("tr_to", timestamp(timeRange.to()));
            if (bssids != null) {
                query.bindList("bssids", bssids.stream().map(String::toUpperCase).toList());
            }
            // Caller bindings come last, so they can bind any parameter the caller's SQL adds.
            binds.accept(query);
            return query.map(mapper).list();
        });
    }

    private static ChannelSwitchEntry channelSwitchEntry(ResultSet rs) throws SQLException {
        // Nullable integer columns are read with getObject so null stays null instead of becoming
        // 0; anomalies must be a non-null text array for the cast.
        return ChannelSwitchEntry.builder()
                .id(rs.getLong("id"))
                .tapUuid(rs.getObject("tap_uuid", UUID.class))
                .bssid(rs.getString("bssid"))
                .frameType(rs.getString("frame_type"))
                .announcementType(rs.getString("announcement_type"))
                .switchMode(rs.getInt("switch_mode"))
                .frequency(rs.getObject("frequency", Integer.class))
                .newOperatingClass(rs.getObject("new_operating_class", Integer.class))
                .newChannel(rs.getInt("new_channel"))
                .newFrequency(rs.getObject("new_frequency", Integer.class))
                .countMin(rs.getInt("count_min"))
                .countMax(rs.getInt("count_max"))
                .frameCount(rs.getLong("frame_count"))
                .peakFramesPerSecond(rs.getInt("peak_frames_per_second"))
                .timestampRepetitions(rs.getInt("timestamp_repetitions"))
                .timestampMismatchFrames(rs.getLong("timestamp_mismatch_frames"))
                .interleavedBeacons(rs.getLong("interleaved_beacons"))
                .trailingElementFrames(rs.getLong("trailing_element_frames"))
                .anomalies(List.of((String[]) rs.getArray("anomalies").getArray()))
                .outcome(rs.getString("outcome"))
                .signalStrengthMin(rs.getObject("signal_strength_min", Integer.class))
                .signalStrengthMax(rs.getObject("signal_strength_max", Integer.class))
                .signalStrengthAverage(rs.getObject("signal_strength_average", Float.class))
                .createdAt(new DateTime(rs.getTimestamp("created_at")))
                .build();
    }

    private static ChannelSwitchAnomalyTypeCount anomalyTypeCount(ResultSet rs) throws SQLException {
        // Null for the overall type counts, whose bucket column is NULL.
        final Timestamp bucket = rs.getTimestamp("bucket");
        return new ChannelSwitchAnomalyTypeCount(bucket == null ? null : new DateTime(bucket),
                rs.getString("type"), rs.getLong("announcements"));
    }

    /**
     * Reads the UUIDs as objects, while the monitored network queries parse them from text.
     */
    private static TenantId tenantId(ResultSet rs) throws SQLException {
        return new TenantId(rs.getObject("organization_id", UUID.class), rs.getObject("tenant_id", UUID.class));
    }

    /**
     * Keeps the instant as milliseconds since the epoch.
     */
    private static Timestamp timestamp(DateTime time) {
        return new Timestamp(time.getMillis());
    }

}
