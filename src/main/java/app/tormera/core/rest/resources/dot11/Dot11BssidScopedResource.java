/*
 * Base of the 802.11 resources whose lists can be narrowed to BSSIDs: resolves the bssids and
 * monitored_network_id parameters into a BssidSelection (a monitored network wins over the list),
 * scopes the taps parameter to one tenant, tells whether a user may see a monitored network and
 * builds the MAC address responses the web interface links.
 */
package app.tormera.core.rest.resources.dot11;

import app.tormera.core.TormeraNode;
import app.tormera.core.context.db.MacAddressContextEntry;
import app.tormera.core.dot11.db.monitoring.MonitoredSSID;
import app.tormera.core.rest.UserAuthenticatedResource;
import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.core.rest.responses.dot11.Dot11MacAddressContextResponse;
import app.tormera.core.rest.responses.dot11.Dot11MacLinkMetadataResponse;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.Response;
import app.tormera.core.database.StatementTimeLimit;
import app.tormera.core.dot11.channelswitches.ChannelSwitchAlertConfiguration;
import app.tormera.core.dot11.db.filters.Dot11ChannelSwitchFilters;
import app.tormera.core.dot11.signal.FrameSignalAnalysis;
import app.tormera.core.dot11.signal.FrameSource;
import app.tormera.core.rest.responses.dot11.signal.FrameSignalAnalysisResponse;
import app.tormera.core.rest.responses.dot11.signal.FrameSignalChartsResponse;
import app.tormera.core.rest.responses.dot11.signal.FrameSignalFrameResponse;
import app.tormera.core.rest.responses.dot11.signal.FrameSignalTransmitterListResponse;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.FilterSqlFragment;
import app.tormera.core.util.filters.Filters;
import jakarta.ws.rs.core.SecurityContext;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.statement.Query;
import org.joda.time.DateTime;
import tools.jackson.databind.json.JsonMapper;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Abstract; its protected helpers are called by subclasses and all reach the data through the
 * injected node: the 802.11 store, tap manager, database, context service and OUI service.
 */
public abstract class Dot11BssidScopedResource extends UserAuthenticatedResource {

    /**
     * Field-injected after construction, so no helper here can be used from a constructor.
     */
    @Inject
    protected TormeraNode tormera;

    /**
     * Either a ready error response or the BSSIDs to narrow by; null BSSIDs mean no narrowing.
     */
    public record BssidSelection(@Nullable Response error, @Nullable List<String> bssids) {
    }

    /**
     * A monitored network gives its BSSIDs (404 if unknown, 401 if the user may not see it); else
     * the comma separated list, upper-cased; else no narrowing.
     */
    protected BssidSelection resolveBssids(AuthenticatedUser user,
                                           @Nullable String bssidsParameter,
                                           @Nullable UUID monitoredNetworkId) {
        // The monitored network takes precedence: when an ID is given, bssidsParameter is ignored
        // even if it is non-blank.
        if (monitoredNetworkId != null) {
            Optional<MonitoredSSID> network = tormera.getDot11().findMonitoredSSID(monitoredNetworkId);
            if (network.isEmpty()) {
                // The caller must return error as is; bssids is null here only because of the
                // error.
                return new BssidSelection(Response.status(Response.Status.NOT_FOUND).build(), null);
            }
            // Checked only after the lookup, so a missing network answers 404 while an existing
            // one the user may not see answers 401.
            if (!entityAccessible(user, network.get())) {
                return new BssidSelection(Response.status(Response.Status.UNAUTHORIZED).build(), null);
            }
            // Upper-cased to match the list path and the UPPER(bssid) used in the signal SQL; a
            // network with no BSSIDs yields an empty, non-null list, unlike the null of the
            // no-narrowing case.
            return new BssidSelection(null, tormera.getDot11().findMonitoredBSSIDsOfMonitoredNetwork(network.get().id())
                    .stream().map(b -> b.bssid().toUpperCase()).toList());
        }

        // A missing or blank parameter means no narrowing.
        if (bssidsParameter == null || bssidsParameter.isBlank()) {
            return new BssidSelection(null, null);
        }

        // Trims, drops empty items, upper-cases and only then removes duplicates, keeping
        // first-seen order: " aa:bb , ,AA:BB,cc" gives [AA:BB, CC]; a non-blank parameter of only
        // separators such as ", ," gives an empty list. No MAC format check is made.
        return new BssidSelection(null, Arrays.stream(bssidsParameter.split(","))
                .map(String::trim)
                .filter(b -> !b.isEmpty())
                .map(String::toUpperCase)
                .distinct()
                .toList());
    }

    /**
     * The taps parameter ("*" or a list) narrowed to the taps of the tenant the user can access.
     */
    protected List<UUID> tapsOfTenant(AuthenticatedUser user, @Nullable String taps, UUID organizationId, UUID tenantId) {
        // The accessible taps of the tenant; the parsed list is intersected with them, so any
        // requested tap outside this list is dropped without an error.
        List<UUID> tenantTaps = tormera.getTapManager().allTapUUIDsAccessibleByUser(user, organizationId, tenantId);
        // Keeps the order of the parsed list; List.contains is linear, so the cost grows with the
        // product of both list sizes.
        return parseAndValidateTapIds(user, tormera, taps).stream()
                .filter(tenantTaps::contains)
                .toList();
    }

    /**
     * Super administrators see every network; anyone else needs the network's organization, and
     * then either organization administrator rights or the network's own tenant. Example: a tenant
     * user of organization O cannot see a network of another tenant of O unless they are an
     * organization administrator.
     */
    protected boolean entityAccessible(AuthenticatedUser user, MonitoredSSID network) {
        return user.isSuperAdministrator()
                || (network.organizationId().equals(user.getOrganizationId())
                && (user.isOrganizationAdministrator() || network.tenantId().equals(user.getTenantId())));
    }

    /**
     * The address with its OUI vendor, whether the taps recorded it as an access point and the
     * context stored for it in the tenant.
     */
    protected Dot11MacLinkMetadataResponse buildMacResponse(String mac, List<UUID> taps, UUID organizationId, UUID tenantId) {
        // An empty tap list gives false without a query, which also avoids binding an empty list
        // to IN (<taps>); the bssid is compared with = as given, without UPPER.
        boolean isAccessPoint = !taps.isEmpty() && tormera.getDatabase().withHandle(handle -> handle.createQuery(
                        "SELECT EXISTS (SELECT 1 FROM dot11_bssids WHERE bssid = :bssid AND tap_uuid IN (<taps>))")
                .bind("bssid", mac)
                .bindList("taps", taps)
                .mapTo(Boolean.class)
                .one());

        // Looked up as a batch of one; getOrDefault covers a result map without an entry for mac,
        // so the value is an empty Optional, never null.
        Optional<MacAddressContextEntry> context = tormera.getContextService()
                .findMacAddressContexts(List.of(mac), organizationId, tenantId)
                .getOrDefault(mac, Optional.empty());

        // The vendor is null when the OUI service has no match for the address, and the context is
        // null when none is stored.
        return Dot11MacLinkMetadataResponse.create(
                mac,
                tormera.getOuiService().lookup(mac).orElse(null),
                isAccessPoint,
                context.map(c -> Dot11MacAddressContextResponse.create(c.name(), c.description(), c.notes())).orElse(null)
        );
    }

    // ----- signal (channel switches) -----

    // Only the latest records of the time range are compared.
    private static final int SIGNAL_RECORDS = 25_000;
    /**
     * Per-statement limit in milliseconds handed to StatementTimeLimit; a statement running longer
     * makes the endpoint answer 422.
     */
    private static final long SIGNAL_TIMEOUT_MS = 30_000;
    /**
     * Most charts a request may select explicitly; more answers 400.
     */
    private static final int SIGNAL_CHARTS_MAX = 10;
    /**
     * How many tap and frequency pairs are charted when none are selected, taken from the top
     * findings.
     */
    private static final int SIGNAL_CHARTS_DEFAULT = 6;
    /**
     * Row limit per chart, applied separately to frames and to beacons, newest first.
     */
    private static final int SIGNAL_CHART_RECORDS = 1_000;
    /**
     * Parses the signal_histogram JSON text of frame rows; built once and shared across calls.
     */
    private static final JsonMapper SIGNAL_JSON = JsonMapper.builder().build();

    /**
     * Compares the signal strength of the source's frames with the beacons of their access points.
     * With more than two access points left by the filters, only their number is returned.
     */
    protected Response signalAnalysis(FrameSource source, SecurityContext sc, UUID organizationId, UUID tenantId,
                                      String timeRangeParameter, @Nullable String filtersParameter, @Nullable String taps,
                                      int limit, int offset) {
        // Checked before any parameter, so a tenant the caller cannot reach answers 404 even for a
        // malformed request.
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // A limit of 0 means the default of 25; a page size outside 1 to 100 or a negative offset
        // answers 400. Example: limit 0 gives 25, limit 101 gives 400.
        final int pageSize = limit == 0 ? 25 : limit;
        if (pageSize < 0 || pageSize > 100 || offset < 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        final SignalScope scope = signalScope(source, sc, organizationId, tenantId, timeRangeParameter, filtersParameter, taps);
        // No accessible tap: an empty result is returned without touching the database.
        if (scope.taps().isEmpty()) {
            return Response.ok(FrameSignalAnalysisResponse.create(0, scope.minimumDifference(), List.of(), 0, List.of())).build();
        }

        return withSignalTimeLimit(handle -> {
            // Distinct access points among the latest frame records left by the time range, taps
            // and filters.
            final long accessPoints = scope.query(handle, "SELECT COUNT(DISTINCT bssid) FROM frames").mapTo(Long.class).one();
            // Exactly two access points still run the full comparison; three or more return the
            // count with empty totals, a total of 0 and no findings.
            if (accessPoints > 2) {
                return Response.ok(FrameSignalAnalysisResponse.create(accessPoints, scope.minimumDifference(), List.of(), 0, List.of())).build();
            }

            // All findings are read with no effective SQL limit, so the totals and the finding
            // count cover everything; paging is done in memory below.
            final List<FrameSignalAnalysisResponse.Finding> findings = findings(handle, scope, Integer.MAX_VALUE);
            // The TreeMap keeps totals sorted by BSSID; each array holds frames, compared frames
            // and mismatch frames at indexes 0, 1 and 2.
            final Map<String, long[]> totals = new TreeMap<>();
            for (FrameSignalAnalysisResponse.Finding f : findings) {
                final long[] t = totals.computeIfAbsent(f.bssid(), b -> new long[3]);
                t[0] += f.frames();
                t[1] += f.comparedFrames();
                t[2] += f.mismatchFrames();
            }

            // The page bounds are clamped to the list size and the end is computed in long so
            // offset plus page size cannot overflow int. Example: 30 findings with offset 25 and
            // page 25 give findings 25 to 29; offset 40 gives an empty page.
            return Response.ok(FrameSignalAnalysisResponse.create(
                    accessPoints,
                    scope.minimumDifference(),
                    totals.entrySet().stream().map(t -> FrameSignalAnalysisResponse.Totals.create(
                            t.getKey(), t.getValue()[0], t.getValue()[1], t.getValue()[2])).toList(),
                    findings.size(),
                    findings.subList(Math.min(offset, findings.size()), (int) Math.min((long) offset + pageSize, findings.size()))
            )).build();
        });
    }

    /**
     * Charts the frames of up to 10 selected combinations of tap and tuned frequency ("tap:MHz"),
     * or of the 6 most important findings, next to the beacons of their access points.
     */
    protected Response signalCharts(FrameSource source, SecurityContext sc, UUID organizationId, UUID tenantId,
                                    String timeRangeParameter, @Nullable String filtersParameter, @Nullable String taps,
                                    @Nullable String chartsParameter) {
        // Checked before parsing charts, so an unreachable tenant answers 404 even for a malformed
        // charts parameter.
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Selected charts as tap and frequency pairs in request order; filled from the findings
        // inside the callback when left empty.
        final List<Map.Entry<UUID, Integer>> selection = new ArrayList<>();
        // Each comma-separated item is a tap UUID and a frequency joined by one colon, such as
        // "<tap uuid>:2412" for that tap on 2412 MHz.
        if (chartsParameter != null && !chartsParameter.isBlank()) {
            try {
                for (String chart : chartsParameter.split(",")) {
                    final String[] parts = chart.trim().split(":");
                    // An item with no colon or with more than one answers 400.
                    if (parts.length != 2) {
                        return Response.status(Response.Status.BAD_REQUEST).build();
                    }
                    // UUID.fromString and Integer.parseInt both throw IllegalArgumentException or
                    // its subclass NumberFormatException on bad text, which the catch below turns
                    // into 400.
                    selection.add(Map.entry(UUID.fromString(parts[0]), Integer.parseInt(parts[1])));
                }
            } catch (IllegalArgumentException e) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // Checked after parsing, so 11 items answer 400; duplicate items are not removed,
            // count toward the limit and are each charted.
            if (selection.size() > SIGNAL_CHARTS_MAX) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        }

        final SignalScope scope = signalScope(source, sc, organizationId, tenantId, timeRangeParameter, filtersParameter, taps);
        // No accessible tap: an empty chart list is returned without touching the database.
        if (scope.taps().isEmpty()) {
            return Response.ok(FrameSignalChartsResponse.create(List.of())).build();
        }

        return withSignalTimeLimit(handle -> {
            // Without a selection, the charts default to the distinct tap and frequency pairs of
            // the findings in their importance order, at most 6.
            if (selection.isEmpty()) {
                findings(handle, scope, Integer.MAX_VALUE).stream()
                        .map(f -> Map.entry(f.tapUuid(), f.frequency()))
                        .distinct()
                        .limit(SIGNAL_CHARTS_DEFAULT)
                        .forEach(selection::add);
            }

            final List<FrameSignalChartsResponse.Chart> charts = new ArrayList<>();
            for (Map.Entry<UUID, Integer> chart : selection) {
                // The newest frame records of this tap and frequency, read from the records CTE so
                // each row carries its reference, range and outside count for signalFrame.
                final List<FrameSignalFrameResponse> frames = scope.query(handle, "SELECT * FROM records " +
                                "WHERE tap_uuid = :chart_tap AND frequency = :chart_frequency " +
                                "ORDER BY created_at DESC LIMIT " + SIGNAL_CHART_RECORDS)
                        .bind("chart_tap", chart.getKey())
                        .bind("chart_frequency", chart.getValue())
                        .map((rs, ctx) -> signalFrame(rs))
                        .list();
                // Beacons of the same tap and frequency from the range start on, newest first; the
                // BSSID is upper-cased to match the frames.
                final List<FrameSignalChartsResponse.Beacon> beacons = scope.query(handle, "SELECT created_at, " +
                                "UPPER(bssid) AS bssid, signal_strength, frames FROM beacons " +
                                "WHERE tap_uuid = :chart_tap AND frequency = :chart_frequency AND created_at >= :tr_from " +
                                "ORDER BY created_at DESC LIMIT " + SIGNAL_CHART_RECORDS)
                        .bind("chart_tap", chart.getKey())
                        .bind("chart_frequency", chart.getValue())
                        .map((rs, ctx) -> FrameSignalChartsResponse.Beacon.create(new DateTime(rs.getTimestamp("created_at")),
                                rs.getString("bssid"), rs.getDouble("signal_strength"), rs.getLong("frames")))
                        .list();
                // One chart per selected pair, even when it has no frames and no beacons.
                charts.add(FrameSignalChartsResponse.Chart.create(chart.getKey(), chart.getValue(), frames, beacons));
            }
            return Response.ok(FrameSignalChartsResponse.create(charts)).build();
        });
    }

    /**
     * The access points with the most recorded frames that carry a signal strength, with the
     * beacons their frames can be compared with on the taps and frequencies they were recorded on.
     * These frames have no receiver, so the receiver count is zero.
     */
    protected Response signalTransmitters(FrameSource source, SecurityContext sc, UUID organizationId, UUID tenantId,
                                          String timeRangeParameter, @Nullable String taps, int limit, int offset) {
        // Checked before the paging parameters, so an unreachable tenant answers 404 first.
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // A limit of 0 means the default of 10; a page size outside 1 to 25 or a negative offset
        // answers 400.
        final int pageSize = limit == 0 ? 10 : limit;
        if (pageSize < 0 || pageSize > 25 || offset < 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // This list takes no filters: null is passed for the filter parameter.
        final SignalScope scope = signalScope(source, sc, organizationId, tenantId, timeRangeParameter, null, taps);
        if (scope.taps().isEmpty()) {
            return Response.ok(FrameSignalTransmitterListResponse.create(0, List.of())).build();
        }

        // Holds one result row until the MAC responses are built outside the time-limited
        // callback.
        record Row(String bssid, long frames, DateTime lastSeen, long beacons) {}
        // The one-element array and the rows list carry results out of the lambda, which may only
        // return a Response.
        final long[] total = new long[1];
        final List<Row> rows = new ArrayList<>();
        // Null on success; a non-null value is the 422 from the time limit.
        final Response failed = withSignalTimeLimit(handle -> {
            total[0] = scope.query(handle, "SELECT COUNT(DISTINCT bssid) FROM frames").mapTo(Long.class).one();
            // Per access point: its frames, its newest record, and the beacon frames of that BSSID
            // counted only on the tap and frequency pairs its own frames were seen on; ordering by
            // frames then BSSID makes paging stable when frame counts tie.
            rows.addAll(scope.query(handle, "SELECT f.bssid, SUM(f.frame_count) AS frames, MAX(f.created_at) AS last_seen, " +
                            "(SELECT COALESCE(SUM(b.frames), 0) FROM beacons b WHERE UPPER(b.bssid) = f.bssid " +
                            "AND (b.tap_uuid, b.frequency) IN (SELECT g.tap_uuid, g.frequency FROM frames g WHERE g.bssid = f.bssid)) AS beacons " +
                            "FROM frames f GROUP BY f.bssid ORDER BY frames DESC, f.bssid LIMIT :limit OFFSET :offset")
                    .bind("limit", pageSize)
                    .bind("offset", offset)
                    .map((rs, ctx) -> new Row(rs.getString("bssid"), rs.getLong("frames"),
                            new DateTime(rs.getTimestamp("last_seen")), rs.getLong("beacons")))
                    .list());
            // Null marks success for the check after the call.
            return null;
        });
        if (failed != null) {
            return failed;
        }

        // buildMacResponse runs after the time-limited call and costs one existence query and one
        // context lookup per row.
        return Response.ok(FrameSignalTransmitterListResponse.create(total[0], rows.stream()
                .map(r -> FrameSignalTransmitterListResponse.Transmitter.create(
                        buildMacResponse(r.bssid(), scope.taps(), organizationId, tenantId), r.frames(), r.lastSeen(), r.beacons(), 0))
                .toList())).build();
    }

    /**
     * The findings per tap, tuned frequency and access point, most important first: those with
     * mismatches, then by their largest difference, then those that could not be compared.
     */
    private static List<FrameSignalAnalysisResponse.Finding> findings(Handle handle, SignalScope scope, int limit) {
        // Groups the records CTE by tap, frequency and BSSID; compared counts only frames with a
        // beacon reference, and difference is the largest gap between a record's average and its
        // reference. Example: records averaging -60 and -70 with references -62 and -65 give a
        // difference of 5. A group with no reference has a null difference and sorts after all
        // others with mismatches equal; reference bounds are rounded to whole numbers.
        return scope.query(handle, "SELECT tap_uuid, frequency, bssid, SUM(frame_count) AS frames, " +
                        "COALESCE(SUM(frame_count) FILTER (WHERE reference IS NOT NULL), 0) AS compared, " +
                        "SUM(outside_frames) AS mismatches, MAX(ABS(signal_strength_average - reference)) AS difference, " +
                        "ROUND(MIN(reference_min))::int AS reference_min, ROUND(MAX(reference_max))::int AS reference_max " +
                        "FROM records GROUP BY tap_uuid, frequency, bssid " +
                        "ORDER BY SUM(outside_frames) > 0 DESC, difference DESC NULLS LAST, tap_uuid, frequency, bssid LIMIT :limit")
                .bind("limit", limit)
                .map((rs, ctx) -> FrameSignalAnalysisResponse.Finding.create(
                        rs.getObject("tap_uuid", UUID.class),
                        rs.getInt("frequency"),
                        rs.getString("bssid"),
                        rs.getLong("frames"),
                        rs.getLong("compared"),
                        rs.getLong("mismatches"),
                        rs.getObject("difference", Double.class),
                        rs.getObject("reference_min", Integer.class),
                        rs.getObject("reference_max", Integer.class)))
                .list();
    }

    /**
     * Maps one row of the records CTE to a frame response; fields this source has no value for are
     * passed as null, true or false constants.
     */
    private static FrameSignalFrameResponse signalFrame(ResultSet rs) throws SQLException {
        final String histogram = rs.getString("signal_histogram");
        final Map<Integer, Long> signalHistogram = new TreeMap<>();
        // The histogram is JSON text of signal value to frame count, so {"-60": 3} maps -60 to 3;
        // a null column gives an empty map, and a key that is not an integer throws
        // NumberFormatException.
        if (histogram != null) {
            SIGNAL_JSON.readTree(histogram).properties()
                    .forEach(e -> signalHistogram.put(Integer.parseInt(e.getKey()), e.getValue().asLong()));
        }
        // getDouble never reads a SQL null here, since the frames CTE keeps only rows with an
        // average.
        final double signal = rs.getDouble("signal_strength_average");
        // Null when no beacon matched the record's window; then the reference bounds and the
        // difference are null too. Example: average -58 with reference -63.5 gives a difference of
        // 5.5.
        final Double reference = rs.getObject("reference", Double.class);
        return FrameSignalFrameResponse.create(
                new DateTime(rs.getTimestamp("created_at")),
                rs.getString("bssid"),
                null,
                true,
                rs.getString("frame_type"),
                null,
                rs.getObject("new_channel", Integer.class),
                false,
                rs.getLong("frame_count"),
                signal,
                rs.getObject("signal_strength_min", Integer.class),
                rs.getObject("signal_strength_max", Integer.class),
                signalHistogram,
                reference,
                reference == null ? null : (int) Math.round(rs.getDouble("reference_min")),
                reference == null ? null : (int) Math.round(rs.getDouble("reference_max")),
                reference == null ? null : Math.abs(signal - reference),
                rs.getLong("outside_frames") > 0
        );
    }

    /**
     * What the signal endpoints read: the taps of the tenant, the time range, the filters and the
     * tenant's minimum signal difference. query runs SQL after the CTEs frames (the latest records
     * with a signal strength), beacons, compared and records (each frame record with the beacons'
     * reference, its range and the frames outside of it).
     */
    private record SignalScope(List<UUID> taps, TimeRange timeRange, FilterSqlFragment filter, String table, int minimumDifference) {

        /**
         * Prepends the frames, beacons, compared and records CTEs to select and binds every
         * parameter they use; table and the filter SQL are concatenated, values are bound. A
         * beacon counts for a frame record on the same tap, frequency and upper-cased BSSID when
         * its minute lies within the five minutes up to and including the record's minute. The
         * reference weights beacon signal by beacon frames: -60 with 3 frames and -66 with 1 give
         * -61.5. Outside frames sum histogram buckets outside the range, or the whole frame count
         * at the average when the histogram is null or empty; records without a match count 0.
         */
        Query query(Handle handle, String select) {
            return handle.createQuery("WITH frames AS (SELECT id, tap_uuid, UPPER(bssid) AS bssid, frequency, created_at, " +
                            "frame_type, new_channel, frame_count, signal_strength_average, signal_strength_min, " +
                            "signal_strength_max, signal_histogram FROM " + table + " WHERE tap_uuid IN (<taps>) " +
                            "AND created_at >= :tr_from AND created_at <= :tr_to AND frequency IS NOT NULL " +
                            "AND signal_strength_average IS NOT NULL" + filter.whereSql() +
                            " ORDER BY created_at DESC LIMIT " + SIGNAL_RECORDS + "), " +
                            FrameSignalAnalysis.beaconsCte("{tap} IN (<taps>) AND UPPER({bssid}) IN (SELECT bssid FROM frames)") +
                            ", compared AS (SELECT f.id, SUM(b.signal_strength * b.frames)::float / SUM(b.frames) AS reference, " +
                            "MIN(b.signal_strength) AS reference_min, MAX(b.signal_strength) AS reference_max " +
                            "FROM frames f JOIN beacons b ON b.tap_uuid = f.tap_uuid AND UPPER(b.bssid) = f.bssid " +
                            "AND b.frequency = f.frequency " +
                            "AND date_trunc('minute', b.created_at) <= date_trunc('minute', f.created_at) " +
                            "AND date_trunc('minute', b.created_at) >= date_trunc('minute', f.created_at) - make_interval(mins => 5) " +
                            "GROUP BY f.id), " +
                            "records AS (SELECT f.*, c.reference, c.reference_min, c.reference_max, " +
                            "CASE WHEN c.id IS NULL THEN 0 ELSE (SELECT COALESCE(SUM(x.frames) FILTER (WHERE " +
                            FrameSignalAnalysis.outsideSql("x.signal", "c") + "), 0) " +
                            "FROM (SELECT e.key::float AS signal, e.value::bigint AS frames FROM jsonb_each_text(f.signal_histogram) e " +
                            "UNION ALL SELECT f.signal_strength_average::float, f.frame_count " +
                            "WHERE f.signal_histogram IS NULL OR f.signal_histogram = '{}'::jsonb) x) END AS outside_frames " +
                            "FROM frames f LEFT JOIN compared c ON c.id = f.id) " + select)
                    .bindList("taps", taps)
                    .bindMap(filter.bindings())
                    .bind("tr_from", new Timestamp(timeRange.from().getMillis()))
                    .bind("tr_to", new Timestamp(timeRange.to().getMillis()))
                    .bind("reference_from", new Timestamp(timeRange.from().minusMinutes(6).getMillis()))
                    .bind("reference_to", new Timestamp(timeRange.to().plusMinutes(1).getMillis()))
                    .bind("minimum_difference", minimumDifference);
        }

    }

    /**
     * Resolves the shared parameters once per request. The switch expression must cover every
     * FrameSource constant, so adding a constant fails to compile until a case with its table,
     * filter set and minimum difference is added here.
     */
    private SignalScope signalScope(FrameSource source, SecurityContext sc, UUID organizationId, UUID tenantId,
                                    String timeRangeParameter, @Nullable String filtersParameter, @Nullable String taps) {
        final TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        final Filters filters = parseFilters(filtersParameter, sc);
        final List<UUID> tapUuids = tapsOfTenant(getAuthenticatedUser(sc), taps, organizationId, tenantId);
        return switch (source) {
            case CHANNEL_SWITCH -> new SignalScope(tapUuids, timeRange,
                    FilterSql.generate(filters, new Dot11ChannelSwitchFilters()), "dot11_channel_switches",
                    ChannelSwitchAlertConfiguration.load(tormera, organizationId, tenantId).signalMismatchMinimumDifference());
        };
    }

    /**
     * Runs the comparison with a time limit per statement; a statement running past it answers 422.
     */
    @Nullable
    private Response withSignalTimeLimit(HandleCallback<Response, RuntimeException> callback) {
        try {
            // StatementTimeLimit applies SIGNAL_TIMEOUT_MS to the statements run in the callback;
            // whatever the callback returns, including null, is passed through.
            return StatementTimeLimit.run(tormera.getDatabase(), SIGNAL_TIMEOUT_MS, callback);
        } catch (RuntimeException e) {
            // Walks the whole cause chain because the SQLException may arrive wrapped in other
            // runtime exceptions.
            for (Throwable t = e; t != null; t = t.getCause()) {
                // 57014: the statement was cancelled.
                if (t instanceof SQLException s && "57014".equals(s.getSQLState())) {
                    // A cancelled statement answers 422 instead of propagating the exception.
                    return Response.status(422).build();
                }
            }
            // Any other failure, including other SQL errors, propagates unchanged.
            throw e;
        }
    }

}
