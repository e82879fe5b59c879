/*
 * Detects disconnection and connection anomalies in 802.11 traffic that a tenant's taps recorded,
 * stores them as anomaly rows that grow minute by minute, and raises alerts for monitored
 * networks. runForTenant evaluates the minutes since the stored live position. replayForTenant
 * walks pending replay spans of late frames in chunks. Both paths call evaluate, which takes a
 * PostgreSQL advisory lock per tenant and runs every enabled rule query in one transaction through
 * a Scope. Each result row is folded into an Observation keyed by tap, anomaly type, BSSID, client
 * and minute. apply then extends a recent matching anomaly or inserts a new one, and raises at
 * most one alert per network, tap, BSSID and type for the keys it touched.
 */
package app.tormera.core.dot11.disco;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.detection.alerts.ObservationTime;
import app.tormera.core.dot11.db.monitoring.MonitoredSSID;
import app.tormera.core.dot11.signal.FrameSignalAnalysis;
import app.tormera.core.taps.Tap;
import app.tormera.core.taps.intake.DetectionReplay;
import app.tormera.core.taps.intake.StorageErrors;
import app.tormera.core.util.MetricNames;
import app.tormera.plugin.Subsystem;

import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;
import org.joda.time.DateTime;

/**
 * Fields hold only the node and a timer; every run builds its own maps, observations and scope as
 * locals.
 */
public class DiscoAnomalyDetector {

    private static final Logger LOG = LogManager.getLogger(DiscoAnomalyDetector.class);

    /**
     * Normal length of a live window. evaluationStart never starts later than this many minutes
     * before the end, so each live run rereads at least the last five minutes. apply skips minutes
     * an anomaly already covers.
     */
    private static final int EVALUATION_MINUTES = 5;
    /**
     * Minutes younger than this are left to a later live run so taps can deliver them. The
     * mirrored-frame rule also reads this far past the window end.
     */
    private static final int INGEST_DELAY_SECONDS = 20;
    /**
     * Caps how far a live run catches up after a pause, and sets the length of each replay chunk.
     */
    private static final int MAX_CATCH_UP_MINUTES = 30;
    /**
     * Registry key holding the end of the last live evaluation as epoch milliseconds. Replay also
     * reads it to decide where delivered spans end.
     */
    private static final String EVALUATED_UNTIL_KEY = "dot11_disco_detection_evaluated_until";
    /**
     * Names the replay of late frames and prefixes the advisory lock key, so live runs and replays
     * of one tenant exclude each other.
     */
    private static final String REPLAY_NAME = "dot11_disco_anomalies";

    /**
     * Applied with SET LOCAL, so it limits each statement of the evaluation transaction and ends
     * with that transaction.
     */
    private static final int STATEMENT_TIMEOUT_MS = 20_000;

    /**
     * An observation merges into a stored anomaly of the same key when that anomaly was last seen
     * no more than this many minutes before the observation's first frame.
     */
    public static final int MERGE_GAP_MINUTES = 15;

    /**
     * Row limit for each rule query. Reaching it logs a warning because further rows were cut off.
     */
    private static final int MAX_OBSERVATIONS_PER_RULE = 5_000;
    /**
     * Ranked rules keep at most this many station pairs, or receivers, per tap and BSSID, chosen
     * by total frames in the window.
     */
    private static final int MAX_PAIRS_PER_ACCESS_POINT = 10;
    /**
     * Number of new anomalies apply may insert in one run. Further new keys are counted and logged
     * but not stored, while existing anomalies keep being updated.
     */
    public static final int MAX_NEW_ANOMALIES_PER_RUN = 200;
    /**
     * Cap on stored reason codes per anomaly. The same 32 appears as a literal in the
     * unprotected-frame query and in the update statement.
     */
    private static final int MAX_REASON_CODES = 32;
    /**
     * Cap on sampled client addresses per anomaly. The same 25 appears as a literal in the update
     * statement.
     */
    public static final int MAX_SAMPLE_CLIENTS = 25;
    /**
     * How far before the window start the rules look in dot11_bssids for a network's security
     * settings (PMF, EAP key management, WPS).
     */
    private static final int SECURITY_LOOKBACK_MINUTES = 30;
    /**
     * Largest gap allowed between a frame pair and its reversed counterpart in the mirrored-frame
     * rule.
     */
    private static final int MIRROR_SECONDS = 5;
    /**
     * Lead time before unprotected frames within which connection frames of the same stations are
     * taken as a connection attempt.
     */
    private static final int CONNECTING_SECONDS = 60;

    /**
     * jsonb containment pattern: a network matches when its security settings array has an element
     * whose pmf is Required.
     */
    private static final String PMF_REQUIRED = "[{\"pmf\": \"Required\"}]";
    /**
     * SQL/JSON path for jsonb_path_exists that matches any key management mode of any suite
     * starting with DOT1X.
     */
    private static final String EAP_KEY_MANAGEMENT =
            "$[*].suites.key_management_modes[*] ? (@ starts with \"DOT1X\")";

    private static final String FIRST_SEEN = "COALESCE(first_seen, created_at)";
    private static final String LAST_SEEN = "COALESCE(last_seen, created_at)";
    /**
     * Aggregates the distinct non-null reason codes of a group, then slices the array to its first
     * MAX_REASON_CODES elements; 40 distinct codes keep 32.
     */
    private static final String REASON_CODES =
            "(array_agg(DISTINCT reason_code) FILTER (WHERE reason_code IS NOT NULL))[1 : " + MAX_REASON_CODES + "]";
    /**
     * A boolean sorts false before true and DESC reverses that, so rows of monitored BSSIDs come
     * first. Under a LIMIT, monitored networks are therefore the last to be cut.
     */
    private static final String MONITORED_FIRST = "(bssid = ANY(:monitored)) DESC";

    private final TormeraNode tormera;
    private final Timer runTimer;

    public DiscoAnomalyDetector(TormeraNode tormera) {
        this.tormera = tormera;
        this.runTimer = tormera.getMetrics().timer(MetricNames.DOT11_DISCO_ANOMALY_DETECTION_RUN_TIMER);
    }

    /**
     * Identity of an anomaly. client is null for per-access-point types and for broadcast
     * receivers; findActive compares it null-safely.
     */
    private record Key(UUID tapUuid, DiscoAnomalyType type, String bssid, @Nullable String client) {
    }

    /**
     * Stored anomaly as seen during a run. evaluatedUntil is the exclusive end of the last minute
     * counted into it, which apply compares so a minute is never added twice.
     */
    private record Active(long id, UUID uuid, DateTime evaluatedUntil) {
    }

    /**
     * One minute of one key, built from any number of rule rows. frames and framesFromBssid add
     * up, peak keeps the largest value, threshold holds the rule's minimum, and the sets collect
     * values in sorted order.
     */
    private static final class Observation {
        private final Key key;
        private final DateTime minute;
        private DateTime firstSeen;
        private DateTime lastSeen;
        private long frames;
        private long framesFromBssid;
        /**
         * Null until a rule sets it; max() then keeps the largest value seen for the minute.
         */
        @Nullable private Integer peak;
        @Nullable private Integer threshold;
        /**
         * Set only by the signal-mismatch rule, from the row with the largest difference; null for
         * other types.
         */
        @Nullable private Double signal;
        @Nullable private Double referenceSignal;
        /**
         * Tree sets keep values sorted, so the caps in create keep the smallest reason codes and
         * addresses.
         */
        private final Set<Integer> reasonCodes = Sets.newTreeSet();
        private final Set<String> frameTypes = Sets.newTreeSet();
        private final Set<String> clients = Sets.newTreeSet();

        private Observation(Key key, DateTime minute, DateTime firstSeen, DateTime lastSeen) {
            this.key = key;
            this.minute = minute;
            this.firstSeen = firstSeen;
            this.lastSeen = lastSeen;
        }
    }

    /**
     * Groups observations by key and then by minute. The inner TreeMap keeps each key's minutes in
     * time order.
     */
    private static final class Observations {
        private final Map<Key, Map<DateTime, Observation>> byKey = Maps.newHashMap();

        /**
         * Returns the observation for the key and minute, creating it on first use; callers add
         * their counts to the result.
         */
        private Observation of(UUID tapUuid,
                               DiscoAnomalyType type,
                               String bssid,
                               @Nullable String client,
                               DateTime seenAt,
                               DateTime firstSeen,
                               DateTime lastSeen) {
            Key key = new Key(tapUuid, type, bssid, client);
            // Truncates to the minute so rows of the same key and minute share one Observation;
            // 12:03:41.250 becomes 12:03:00.
            DateTime minute = seenAt.withSecondOfMinute(0).withMillisOfSecond(0);
            Observation observation = byKey.computeIfAbsent(key, k -> Maps.newTreeMap())
                    .computeIfAbsent(minute, m -> new Observation(key, m, firstSeen, lastSeen));
            // Widens the seen range when another row of the same minute was seen earlier or later.
            if (firstSeen.isBefore(observation.firstSeen)) {
                observation.firstSeen = firstSeen;
            }
            if (lastSeen.isAfter(observation.lastSeen)) {
                observation.lastSeen = lastSeen;
            }
            return observation;
        }

        private List<Observation> ordered(Set<String> monitored) {
            List<Observation> all = Lists.newArrayList();
            byKey.values().forEach(minutes -> all.addAll(minutes.values()));
            // Observations of monitored BSSIDs come first, then all by minute ascending. apply
            // needs ascending minutes to extend an anomaly one minute after another, and
            // monitored-first decides which keys get created before the new-anomaly cap.
            all.sort(Comparator.comparing((Observation o) -> !monitored.contains(o.key.bssid()))
                    .thenComparing(o -> o.minute));
            return all;
        }
    }

    /**
     * Live detection for one tenant. It evaluates from the stored position up to the last complete
     * minute before the ingest delay. The position advances only when the evaluation ran or
     * nothing needed evaluating. A tenant without taps returns without touching the position.
     */
    public void runForTenant(UUID organizationId, UUID tenantId) {
        Map<UUID, Tap> taps = Maps.newHashMap();
        for (Tap tap : tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId)) {
            taps.put(tap.uuid(), tap);
        }
        if (taps.isEmpty()) {
            return;
        }

        // At 12:07:15 the end becomes 12:06:55, truncated to 12:06:00; minute 12:06 is left for
        // the next run.
        DateTime until = DateTime.now()
                .minusSeconds(INGEST_DELAY_SECONDS).withSecondOfMinute(0).withMillisOfSecond(0);
        DateTime from = evaluationStart(until, organizationId, tenantId);

        DiscoDetectionConfiguration config = tormera.getDot11().discoAnomalies()
                .getConfiguration(organizationId, tenantId);
        Map<String, List<MonitoredSSID>> monitored = tormera.getDot11().discoAnomalies()
                .monitoredNetworksByBssid(organizationId, tenantId, true);
        // Taps in a replay are evaluated by the replay, not by the live detection.
        Set<UUID> replaying = tormera.getTablesService().backfills().replay()
                .tapsInReplay(REPLAY_NAME, organizationId, tenantId);
        // Only taps outside a replay are evaluated here. If every tap is replaying, the position
        // still advances below.
        List<UUID> liveTaps = taps.keySet().stream().filter(tap -> !replaying.contains(tap))
                .collect(Collectors.toList());

        // When no rule can fire or no frames exist, the position advances anyway, so a later run
        // does not catch up over these minutes.
        if (!config.anyEnabled()
                || (config.monitoredNetworksOnly() && monitored.isEmpty())
                || liveTaps.isEmpty() || !hasFrames(liveTaps, from, until)) {
            markEvaluated(until, organizationId, tenantId);
            return;
        }

        // The timer measures only runs that reach evaluate.
        try (Timer.Context ignored = runTimer.time()) {
            // A false result means another node holds the lock. The position stays put and the
            // next run starts from it again.
            if (evaluate(liveTaps, from, until, config, monitored, taps, organizationId, tenantId)) {
                markEvaluated(until, organizationId, tenantId);
            }
        }
    }

    /**
     * Evaluates frames that taps delivered late, span by span and in chunks of at most
     * MAX_CATCH_UP_MINUTES, as long as the budget allows.
     */
    public void replayForTenant(UUID organizationId, UUID tenantId, DetectionReplay.Budget budget) {
        DetectionReplay replay = tormera.getTablesService().backfills().replay();
        // With nothing pending, taps and settings are never loaded.
        List<DetectionReplay.Span> spans = replay.pending(REPLAY_NAME, organizationId, tenantId);
        if (spans.isEmpty()) {
            return;
        }

        Map<UUID, Tap> taps = Maps.newHashMap();
        for (Tap tap : tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId)) {
            taps.put(tap.uuid(), tap);
        }

        DiscoDetectionConfiguration config = tormera.getDot11().discoAnomalies()
                .getConfiguration(organizationId, tenantId);
        Map<String, List<MonitoredSSID>> monitored = tormera.getDot11().discoAnomalies()
                .monitoredNetworksByBssid(organizationId, tenantId, true);
        // If no rule can fire, the tenant's pending replay is skipped as a whole instead of
        // evaluated.
        if (!config.anyEnabled() || (config.monitoredNetworksOnly() && monitored.isEmpty())) {
            replay.skip(REPLAY_NAME, organizationId, tenantId);
            return;
        }

        // Read once per call. It is null when live detection has stored no position yet, and then
        // every span ends at its own evaluable end.
        DateTime liveUntil = tormera.getDatabaseCoreRegistry()
                .getValue(EVALUATED_UNTIL_KEY, organizationId, tenantId)
                .map(value -> new DateTime(Long.parseLong(value)))
                .orElse(null);

        for (DetectionReplay.Span span : spans) {
            // A delivered span is evaluated up to the live detection's position, if there is one.
            DateTime target = (span.delivered() && liveUntil != null ? liveUntil : span.evaluableUntil())
                    .withSecondOfMinute(0).withMillisOfSecond(0);

            // Spans of taps no longer among the tenant's taps are not evaluated, but a delivered
            // one is still finished below.
            if (taps.containsKey(span.tapUuid())) {
                List<UUID> tap = List.of(span.tapUuid());
                // The start comes from the span and may depend on the live position. It is
                // truncated to the minute like the target, so chunk bounds fall on whole minutes.
                DateTime from = span.fromOrLivePosition(liveUntil).withSecondOfMinute(0).withMillisOfSecond(0);

                // From 10:00 to a target of 11:10 the chunks are 10:00–10:30, 10:30–11:00 and
                // 11:00–11:10. Each chunk is advanced on its own, so a run stopped by the budget
                // resumes at the next chunk.
                while (from.isBefore(target)) {
                    // The budget is checked before each chunk. Returning leaves the span at its
                    // last advanced position.
                    if (budget.isUsedUp()) {
                        return;
                    }

                    DateTime chunkStart = from;
                    DateTime chunkEnd = from.plusMinutes(MAX_CATCH_UP_MINUTES).isBefore(target)
                            ? from.plusMinutes(MAX_CATCH_UP_MINUTES)
                            : target;

                    // The chunk is evaluated as of its end.
                    if (hasFrames(tap, chunkStart, chunkEnd)) {
                        // A one-element array lets the lambda hand evaluate's result out of runAt.
                        boolean[] evaluated = {false};
                        try {
                            ObservationTime.runAt(chunkEnd, () -> evaluated[0] =
                                    evaluate(tap, chunkStart, chunkEnd, config, monitored, taps,
                                            organizationId, tenantId));
                        } catch (Exception e) {
                            // Errors that StorageErrors.willPass accepts leave the chunk
                            // unadvanced for the next run. Any other error is logged and the chunk
                            // counts as done, so one failing chunk cannot hold the replay back.
                            if (StorageErrors.willPass(e)) {
                                LOG.warn("Could not evaluate late frames of tap [{}] between [{}] and [{}]. " +
                                                "Trying again with the next run.",
                                        span.tapUuid(), chunkStart, chunkEnd, e);
                                return;
                            }

                            LOG.error("Could not evaluate late frames of tap [{}] between [{}] and [{}]. " +
                                            "Skipping that time.",
                                    span.tapUuid(), chunkStart, chunkEnd, e);
                            evaluated[0] = true;
                        }

                        if (!evaluated[0]) {
                            // Another node holds the lock. Trying again with the next run.
                            return;
                        }
                    }

                    // Chunks without frames are advanced without any evaluation.
                    replay.advance(REPLAY_NAME, span.backfillId(), chunkEnd);
                    from = chunkEnd;
                }
            }

            // Only delivered spans are finished, at the target computed above. Other spans stay
            // pending at the position advanced so far.
            if (span.delivered()) {
                replay.finish(REPLAY_NAME, span.backfillId(), target);
            }
        }
    }

    /**
     * Runs every enabled rule in one transaction and records the observations. Returns false if another
     * node holds the tenant's lock.
     */
    private boolean evaluate(List<UUID> scopeTaps,
                             DateTime from,
                             DateTime until,
                             DiscoDetectionConfiguration config,
                             Map<String, List<MonitoredSSID>> monitored,
                             Map<UUID, Tap> taps,
                             UUID organizationId,
                             UUID tenantId) {
        // The rule queries and every write of apply share one transaction, so they commit or roll
        // back together.
        return tormera.getDatabase().inTransaction(handle -> {
            // pg_try_advisory_xact_lock returns at once instead of waiting and holds the lock
            // until the transaction ends. The key string is hashed from the replay name,
            // organization and tenant, so live and replay runs of one tenant compete for the same
            // lock.
            boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                    .bind("key", REPLAY_NAME + ":" + organizationId + ":" + tenantId)
                    .mapTo(Boolean.class)
                    .one();
            if (!locked) {
                LOG.debug("Disconnection anomaly detection for tenant [{}/{}] is running on another node. Skipping.",
                        organizationId, tenantId);
                return false;
            }

            // Set only after the lock is held, so the timeout binds each rule query and write of
            // this transaction.
            handle.execute("SET LOCAL statement_timeout = " + STATEMENT_TIMEOUT_MS);

            // Monitored BSSIDs are passed as an array for ANY(:monitored), which the
            // monitored-only filter and the monitored-first ordering both use.
            Scope scope = new Scope(handle, scopeTaps, from, until,
                    monitored.keySet().toArray(new String[0]), config.monitoredNetworksOnly());
            // All enabled rules fill the same Observations. The type is part of the key, so rules
            // never share an observation, but one rule's rows for the same key and minute merge.
            Observations observations = new Observations();

            if (config.unprotectedFrameEnabled()) {
                unprotectedFrames(scope, config, observations);
            }
            if (config.mirroredFramesEnabled()) {
                mirroredFrames(scope, observations);
            }
            if (config.repeatedFramesEnabled()) {
                repeatedFrames(scope, config, observations);
            }
            if (config.signalMismatchEnabled()) {
                signalMismatches(scope, config, observations);
            }
            if (config.authenticationFloodEnabled()) {
                authenticationFloods(scope, config, observations);
            }
            if (config.eapolFloodEnabled()) {
                eapolFloods(scope, config, observations);
            }
            if (config.eapFailureEnabled()) {
                eapFailures(scope, config, observations);
            }
            if (config.frameOverflowEnabled()) {
                frameOverflows(scope, observations);
            }

            // apply runs on the same handle, so its lookups, inserts and updates happen under the
            // lock and inside this transaction.
            apply(handle, observations, organizationId, tenantId, taps, monitored);
            return true;
        });
    }

    /**
     * Starts where the last run ended, but no earlier than MAX_CATCH_UP_MINUTES before the end.
     */
    private DateTime evaluationStart(DateTime until, UUID organizationId, UUID tenantId) {
        // With until at 12:06, a stored position of 12:03 or later gives 12:01 and 11:50 gives
        // 11:50. 11:20 is older than 11:36, so it gives 11:36 with a warning.
        DateTime from = until.minusMinutes(EVALUATION_MINUTES);
        Optional<DateTime> evaluatedUntil = tormera.getDatabaseCoreRegistry()
                .getValue(EVALUATED_UNTIL_KEY, organizationId, tenantId)
                .map(value -> new DateTime(Long.parseLong(value)));
        // A stored position at or after from also returns from, so the window never shrinks below
        // EVALUATION_MINUTES.
        if (evaluatedUntil.isEmpty() || !evaluatedUntil.get().isBefore(from)) {
            return from;
        }

        // Minutes older than this limit are dropped from live evaluation for good.
        DateTime earliest = until.minusMinutes(MAX_CATCH_UP_MINUTES);
        if (evaluatedUntil.get().isBefore(earliest)) {
            LOG.warn("Disconnection anomaly detection of tenant [{}/{}] did not run between [{}] and [{}]. " +
                            "Frames of that time are not evaluated.",
                    organizationId, tenantId, evaluatedUntil.get(), earliest);
            return earliest;
        }
        return evaluatedUntil.get();
    }

    /**
     * Stores the end as epoch milliseconds, the format that evaluationStart and replayForTenant
     * parse back.
     */
    private void markEvaluated(DateTime until, UUID organizationId, UUID tenantId) {
        tormera.getDatabaseCoreRegistry()
                .setValue(EVALUATED_UNTIL_KEY, String.valueOf(until.getMillis()), organizationId, tenantId);
    }

    /**
     * True when any of the three tables the rules read has a row of these taps in [from, until).
     * Callers use it to skip the transaction and lock for empty windows.
     */
    private boolean hasFrames(List<UUID> taps, DateTime from, DateTime until) {
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("""
                SELECT EXISTS (SELECT 1 FROM dot11_disco_frames
                    WHERE tap_uuid IN (<taps>) AND created_at >= :from AND created_at < :until)
                OR EXISTS (SELECT 1 FROM dot11_connection_frames
                    WHERE tap_uuid IN (<taps>) AND created_at >= :from AND created_at < :until)
                OR EXISTS (SELECT 1 FROM dot11_frame_overflows
                    WHERE tap_uuid IN (<taps>) AND created_at >= :from AND created_at < :until)
                """)
                .bindList("taps", taps)
                .bind("from", from)
                .bind("until", until)
                .mapTo(Boolean.class)
                .one());
    }

    /**
     * Shared parameters of one evaluation. query binds them to every rule statement, whether or
     * not that statement names them.
     */
    private record Scope(Handle handle, List<UUID> taps, DateTime from, DateTime until,
                         String[] monitored, boolean monitoredOnly) {

        private Query query(String sql) {
            // <monitored_only> expands to a filter on the unqualified bssid column when only
            // monitored networks count, and to nothing otherwise. A statement must place it where
            // such a filter fits.
            return handle.createQuery(sql)
                    .define("monitored_only", monitoredOnly ? "AND bssid = ANY(:monitored) " : "")
                    .bindList("taps", taps)
                    .bind("from", from)
                    .bind("until", until)
                    .bind("monitored", monitored)
                    .bind("limit", MAX_OBSERVATIONS_PER_RULE);
        }

        /**
         * Wraps a rule's aggregate in ranking CTEs. sized sums each pair's frames over every
         * minute of the window, and ranked numbers pairs per tap and BSSID by that sum, with ties
         * ordered by the pair columns, then keeps the top MAX_PAIRS_PER_ACCESS_POINT.
         * commonTableExpressions must be empty or end in a comma and space. observed must return
         * tap_uuid, bssid, frames, the pair columns and the time column.
         */
        private Query ranked(String commonTableExpressions,
                             String observed,
                             List<String> pairColumns,
                             String timeColumn) {
            // The pair columns are qualified once per CTE alias, o for observed and s for sized.
            String ofObserved = pairColumns.stream().map(c -> "o." + c).collect(Collectors.joining(", "));
            String ofSized = pairColumns.stream().map(c -> "s." + c).collect(Collectors.joining(", "));
            // Pairs with 500, 300 and 300 frames at one BSSID rank 1, 2 and 3, the two 300s
            // ordered by their columns. Every minute of a kept pair stays in the result, newest
            // first within its pair.
            return query("WITH " + commonTableExpressions + "observed AS (" + observed + "), " +
                    "sized AS (SELECT o.*, SUM(o.frames) OVER (PARTITION BY o.tap_uuid, o.bssid, " + ofObserved + ") " +
                    "AS pair_frames FROM observed o), " +
                    "ranked AS (SELECT s.*, dense_rank() OVER (PARTITION BY s.tap_uuid, s.bssid " +
                    "ORDER BY s.pair_frames DESC, " + ofSized + ") AS pair_rank FROM sized s) " +
                    "SELECT * FROM ranked WHERE pair_rank <= :pairs_per_access_point " +
                    "ORDER BY " + MONITORED_FIRST + ", pair_rank, tap_uuid, bssid, " + timeColumn + " DESC " +
                    "LIMIT :limit")
                    .bind("pairs_per_access_point", MAX_PAIRS_PER_ACCESS_POINT);
        }
    }

    /**
     * A count equal to the limit is treated as cut off, since the query cannot return more rows
     * than that.
     */
    private void warnAtLimit(String rule, int rows) {
        if (rows >= MAX_OBSERVATIONS_PER_RULE) {
            LOG.warn("Disconnection anomaly detection rule [{}] reached its limit of <{}> rows in one run. " +
                    "More were left out.", rule, MAX_OBSERVATIONS_PER_RULE);
        }
    }

    /**
     * Unprotected disconnection frames to or from an access point whose network requires PMF, per
     * station pair and minute. Pairs explained by a connection attempt that never completed are
     * left out.
     */
    private void unprotectedFrames(Scope scope, DiscoDetectionConfiguration config, Observations observations) {
        // With the option on, frames with reason code 6 or 7 drop out unless order_frames is above
        // zero. Frames without a reason code always stay.
        String ignoredReasons = config.unprotectedFrameIgnoreMissingState()
                ? "AND (d.reason_code IS NULL OR d.reason_code NOT IN (6, 7) OR d.order_frames > 0) "
                : "";
        // Broadcast frames count only when some of them lacked integrity, and then only those: 10
        // broadcast frames with 7 integrity frames count 3. Connection frames are read from 90
        // seconds before the window to 30 seconds after it, so attempts near its edges still
        // match.
        int rows = scope.ranked(
                """
                candidates AS (SELECT d.* FROM dot11_disco_frames d
                    WHERE d.tap_uuid IN (<taps>) AND d.created_at >= :from AND d.created_at < :until
                    AND d.is_protected = false
                    AND (d.transmitter = d.bssid OR d.receiver = d.bssid)
                    AND (d.receiver <> :broadcast OR d.integrity_frames < d.frame_count)
                    """ + ignoredReasons + "<monitored_only>), "

                + """
                protected_networks AS (SELECT DISTINCT b.bssid FROM dot11_bssids b
                    JOIN dot11_ssids s ON s.bssid_id = b.id
                    WHERE b.tap_uuid IN (<taps>)
                    AND b.created_at >= :security_from AND b.created_at < :until
                    AND b.bssid IN (SELECT DISTINCT bssid FROM candidates)
                    AND s.security_settings @> CAST(:pmf_required AS jsonb)), """

                + """
                pairs AS (SELECT tap_uuid, created_at, bssid, transmitter, receiver,
                    SUM(CASE WHEN receiver = :broadcast THEN frame_count - integrity_frames ELSE frame_count END) AS frames,
                    MIN(COALESCE(first_seen, created_at)) AS first_seen,
                    MAX(COALESCE(last_seen, created_at)) AS last_seen,
                    (array_agg(DISTINCT reason_code) FILTER (WHERE reason_code IS NOT NULL))[1 : 32] AS reason_codes,
                    array_agg(DISTINCT disco_type) AS frame_types
                    FROM candidates
                    WHERE bssid IN (SELECT bssid FROM protected_networks)
                    GROUP BY tap_uuid, created_at, bssid, transmitter, receiver), """

                // Connection frames of the same two stations around the unprotected frames.
                + """
                connecting AS (SELECT c.tap_uuid, c.created_at, c.bssid,
                    LEAST(c.transmitter, c.receiver) AS station_a, GREATEST(c.transmitter, c.receiver) AS station_b,
                    MIN(c.first_seen) AS first_seen, MAX(c.last_seen) AS last_seen,
                    bool_or(c.frame_type IN ('HANDSHAKE_3', 'HANDSHAKE_4')) AS completed
                    FROM dot11_connection_frames c
                    WHERE c.tap_uuid IN (<taps>) AND c.created_at >= :connecting_from AND c.created_at <= :connecting_until
                    AND c.bssid IN (SELECT DISTINCT bssid FROM pairs)
                    GROUP BY c.tap_uuid, c.created_at, c.bssid,
                    LEAST(c.transmitter, c.receiver), GREATEST(c.transmitter, c.receiver)), """

                + """
                explained AS (SELECT p.tap_uuid, p.created_at, p.bssid, p.transmitter, p.receiver,
                    bool_or(c.completed) AS completed
                    FROM pairs p
                    JOIN connecting c ON c.tap_uuid = p.tap_uuid AND c.bssid = p.bssid
                    AND c.station_a = LEAST(p.transmitter, p.receiver)
                    AND c.station_b = GREATEST(p.transmitter, p.receiver)
                    AND c.created_at >= p.created_at - make_interval(secs => :connecting_seconds + 30)
                    AND c.created_at <= p.created_at + interval '30 seconds'
                    AND c.first_seen <= p.last_seen
                    AND c.last_seen >= p.first_seen - make_interval(secs => :connecting_seconds)
                    GROUP BY p.tap_uuid, p.created_at, p.bssid, p.transmitter, p.receiver),
                """,

                "SELECT p.* FROM pairs p "
                // Frames of stations that were connecting without completing the handshake are left out.
                        + "LEFT JOIN explained e "
                        + "ON e.tap_uuid = p.tap_uuid AND e.created_at = p.created_at AND e.bssid = p.bssid "
                        + "AND e.transmitter = p.transmitter AND e.receiver = p.receiver "
                        + "WHERE e.tap_uuid IS NULL OR e.completed IS TRUE",
                List.of("transmitter", "receiver"), "created_at")
                .bind("broadcast", "FF:FF:FF:FF:FF:FF")
                .bind("security_from", scope.from().minusMinutes(SECURITY_LOOKBACK_MINUTES))
                .bind("pmf_required", PMF_REQUIRED)
                .bind("connecting_seconds", CONNECTING_SECONDS)
                .bind("connecting_from", scope.from().minusSeconds(CONNECTING_SECONDS + 30))
                .bind("connecting_until", scope.until().plusSeconds(30))
                .map((rs, ctx) -> {
                    // Each row adds to the observation of its pair and minute; the returned 1 only
                    // feeds the row count.
                    pairObservation(rs, DiscoAnomalyType.UNPROTECTED_FRAME, observations);
                    return 1;
                })
                .list()
                .size();

        warnAtLimit("unprotected frames", rows);
    }

    /**
     * Unprotected frames whose mirrored counterpart with the same reason code was seen within
     * MIRROR_SECONDS.
     */
    private void mirroredFrames(Scope scope, Observations observations) {
        // pairs is read from 30 seconds before the window to INGEST_DELAY_SECONDS after it, so
        // counterparts just outside still match, but only pairs created inside [from, until) are
        // reported. For a pair seen from 12:00:10 to 12:00:12, a reversed pair with the same
        // reason code last seen at 12:00:06 qualifies, and one last seen at 12:00:04 does not.
        int rows = scope.ranked(
                """
                pairs AS (SELECT tap_uuid, created_at, bssid, transmitter, receiver, reason_code, disco_type,
                    SUM(frame_count) AS frames,
                    MIN(COALESCE(first_seen, created_at)) AS first_seen,
                    MAX(COALESCE(last_seen, created_at)) AS last_seen
                    FROM dot11_disco_frames
                    WHERE tap_uuid IN (<taps>) AND created_at >= :lookback AND created_at < :lookahead
                    AND receiver <> :broadcast AND transmitter <> receiver AND is_protected = false
                    AND reason_code IS NOT NULL
                    AND (transmitter = bssid OR receiver = bssid)
                    <monitored_only>
                    GROUP BY tap_uuid, created_at, bssid, transmitter, receiver, reason_code, disco_type), """,
                "SELECT p.tap_uuid, p.created_at, p.bssid, p.transmitter, p.receiver, SUM(p.frames) AS frames, "
                        + "MIN(p.first_seen) AS first_seen, MAX(p.last_seen) AS last_seen, "
                        + REASON_CODES + " AS reason_codes, "
                        + "array_agg(DISTINCT p.disco_type) AS frame_types "
                        + "FROM pairs p "
                        + "WHERE p.created_at >= :from AND p.created_at < :until "
                        + "AND EXISTS (SELECT 1 FROM pairs m WHERE m.tap_uuid = p.tap_uuid AND m.bssid = p.bssid "
                        + "AND m.transmitter = p.receiver AND m.receiver = p.transmitter "
                        + "AND m.reason_code = p.reason_code "
                        + "AND m.last_seen >= p.first_seen - make_interval(secs => :mirror_seconds) "
                        + "AND m.first_seen <= p.last_seen + make_interval(secs => :mirror_seconds)) "
                        + "GROUP BY p.tap_uuid, p.created_at, p.bssid, p.transmitter, p.receiver",
                List.of("transmitter", "receiver"), "created_at")
                .bind("broadcast", "FF:FF:FF:FF:FF:FF")
                .bind("lookback", scope.from().minusSeconds(MIRROR_SECONDS * 6))
                .bind("lookahead", scope.until().plusSeconds(INGEST_DELAY_SECONDS))
                .bind("mirror_seconds", MIRROR_SECONDS)
                .map((rs, ctx) -> {
                    // The outer query regroups the inner per-reason groups per pair and minute, so
                    // reason codes and frame types of all matching groups land in one row.
                    pairObservation(rs, DiscoAnomalyType.MIRRORED_FRAMES, observations);
                    return 1;
                })
                .list()
                .size();

        warnAtLimit("mirrored frames", rows);
    }

    /**
     * Station pairs that sent many disconnection frames in one minute, counted by
     * pair_sequence_numbers or by non-retry frames on a single frequency.
     */
    private void repeatedFrames(Scope scope, DiscoDetectionConfiguration config, Observations observations) {
        // Optionally leaves out unprotected unicast frames with reason codes 6 and 7.
        String ignoredReasons = config.repeatedFramesIgnoreMissingState()
                ? "AND NOT (d.reason_code IS NOT NULL AND d.reason_code IN (6, 7) "
                + "AND d.is_protected = false AND d.receiver <> :broadcast) "
                : "";
        // peak caps the sequence-number count at the summed frames, so 40 sequence numbers over 12
        // frames give 12. frequency_frames is computed by a window function over pair, minute and
        // frequency, so each row keeps its own columns for the outer grouping.
        int rows = scope.ranked(
                "",
                "SELECT tap_uuid, created_at, bssid, transmitter, receiver, "
                        + "SUM(frame_count) AS frames, "
                        + "LEAST(MAX(pair_sequence_numbers), SUM(frame_count)) AS peak, "
                        + "MIN(COALESCE(first_seen, created_at)) AS first_seen, "
                        + "MAX(COALESCE(last_seen, created_at)) AS last_seen, "
                        + REASON_CODES + " AS reason_codes, "
                        + "array_agg(DISTINCT disco_type) AS frame_types "
                        + "FROM (SELECT d.*, SUM(d.frame_count - d.retry_frames) OVER "
                        + "(PARTITION BY d.tap_uuid, d.created_at, d.bssid, d.transmitter, d.receiver, d.frequency) "
                        + "AS frequency_frames "
                        + "FROM dot11_disco_frames d "
                        + "WHERE d.tap_uuid IN (<taps>) AND d.created_at >= :from AND d.created_at < :until "
                        + ignoredReasons
                        + "<monitored_only>) d "
                        + "GROUP BY tap_uuid, created_at, bssid, transmitter, receiver "
                        // Either enough sequence numbers of one pair or enough frames on one frequency.
                        + "HAVING LEAST(MAX(pair_sequence_numbers), SUM(frame_count)) >= :minimum_sequence_numbers "
                        + "OR MAX(frequency_frames) >= :minimum_frames",
                List.of("transmitter", "receiver"), "created_at")
                .bind("broadcast", "FF:FF:FF:FF:FF:FF")
                .bind("minimum_sequence_numbers", config.repeatedFramesMinimumSequenceNumbers())
                .bind("minimum_frames", config.repeatedFramesMinimumFrames())
                .map((rs, ctx) -> {
                    // threshold records the sequence-number minimum even when the row qualified
                    // through the frequency count instead.
                    Observation o = pairObservation(rs, DiscoAnomalyType.REPEATED_FRAMES, observations);
                    o.peak = max(o.peak, rs.getInt("peak"));
                    o.threshold = config.repeatedFramesMinimumSequenceNumbers();
                    return 1;
                })
                .list()
                .size();

        warnAtLimit("repeated frames", rows);
    }

    /**
     * Frames from an access point whose signal strength lies outside the range of its beacons of the
     * past minutes.
     */
    private void signalMismatches(Scope scope, DiscoDetectionConfiguration config, Observations observations) {
        // The reference for a frame's minute uses the beacon minutes from five minutes before it
        // up to the minute itself, weighted by beacon frames, and needs at least 10 beacon frames.
        // reference_from lies one minute beyond those five minutes before the window. A histogram
        // is expanded into signal buckets; a row without one counts as a single bucket at its
        // average holding all its frames. Output frames are only the frames outside the range, and
        // signal is their weighted average.
        int rows = scope.ranked(
                "frames AS (SELECT d.tap_uuid, d.created_at, d.bssid, d.receiver, d.frequency, d.frame_count, "
                        + "d.signal_strength_average, d.signal_histogram, d.reason_code, d.disco_type, "
                        + "COALESCE(d.first_seen, d.created_at) AS seen_first, "
                        + "COALESCE(d.last_seen, d.created_at) AS seen_last "
                        + "FROM dot11_disco_frames d "
                        + "WHERE d.tap_uuid IN (<taps>) AND d.created_at >= :from AND d.created_at < :until "
                        + "AND d.transmitter = d.bssid "
                        + "AND d.frequency IS NOT NULL AND d.signal_strength_average IS NOT NULL "
                        + "<monitored_only>), "

                + FrameSignalAnalysis.beaconsCte("{tap} IN (<taps>) AND {bssid} IN (SELECT DISTINCT bssid FROM frames)")

                + ", beacon_minutes AS (SELECT tap_uuid, bssid, frequency, date_trunc('minute', created_at) AS minute, "
                        + "SUM(signal_strength * frames) AS signal_sum, SUM(frames) AS frames, "
                        + "MIN(signal_strength) AS signal_min, MAX(signal_strength) AS signal_max "
                        + "FROM beacons "
                        + "GROUP BY tap_uuid, bssid, frequency, date_trunc('minute', created_at)) "

                + ", compared AS (SELECT f.tap_uuid, f.created_at, f.bssid, f.frequency, "
                        + "SUM(r.signal_sum)::float / SUM(r.frames) AS reference, "
                        + "MIN(r.signal_min) AS reference_min, MAX(r.signal_max) AS reference_max "
                        + "FROM (SELECT DISTINCT tap_uuid, created_at, bssid, frequency FROM frames) f "
                        + "JOIN beacon_minutes r ON r.tap_uuid = f.tap_uuid AND r.bssid = f.bssid "
                        + "AND r.frequency = f.frequency "
                        + "AND r.minute <= date_trunc('minute', f.created_at) "
                        + "AND r.minute >= date_trunc('minute', f.created_at) - make_interval(mins => :reference_minutes) "
                        + "GROUP BY f.tap_uuid, f.created_at, f.bssid, f.frequency "
                        // The reference needs a minimum number of beacon frames.
                        + "HAVING SUM(r.frames) >= :minimum_reference_frames), "

                // Only the frames of the signal histogram outside the reference range count towards the mismatch.
                + "mismatches AS (SELECT f.tap_uuid, f.created_at, f.bssid, f.receiver, f.frequency, "
                        + "f.seen_first, f.seen_last, f.reason_code, f.disco_type, c.reference, "
                        + "v.outside_frames, v.outside_signal_sum "
                        + "FROM frames f "
                        + "JOIN compared c ON c.tap_uuid = f.tap_uuid AND c.created_at = f.created_at "
                        + "AND c.bssid = f.bssid AND c.frequency = f.frequency "
                        + "CROSS JOIN LATERAL (SELECT SUM(x.frames) AS frames, "
                        + "COALESCE(SUM(x.frames) FILTER (WHERE " + FrameSignalAnalysis.outsideSql("x.signal", "c") + "), 0) "
                        + "AS outside_frames, "
                        + "SUM(x.signal * x.frames) FILTER (WHERE " + FrameSignalAnalysis.outsideSql("x.signal", "c") + ") "
                        + "AS outside_signal_sum "
                        + "FROM (SELECT e.key::float AS signal, e.value::bigint AS frames "
                        + "FROM jsonb_each_text(f.signal_histogram) e "
                        + "UNION ALL SELECT f.signal_strength_average::float, f.frame_count "
                        + "WHERE f.signal_histogram IS NULL OR f.signal_histogram = '{}'::jsonb) x) v "
                        + "WHERE " + FrameSignalAnalysis.mismatchSql("v.outside_frames", "v.frames") + "), ",

                "SELECT tap_uuid, created_at, bssid, receiver, "
                        + "SUM(outside_frames) AS frames, "
                        + "SUM(outside_signal_sum)::float / SUM(outside_frames) AS signal, "
                        + "MIN(seen_first) AS first_seen, MAX(seen_last) AS last_seen, "
                        + REASON_CODES + " AS reason_codes, "
                        + "array_agg(DISTINCT disco_type) AS frame_types, "
                        + "MIN(reference) AS reference "
                        + "FROM mismatches "
                        + "GROUP BY tap_uuid, created_at, bssid, receiver, frequency",
                List.of("receiver"), "created_at")
                .bind("reference_from", scope.from().minusMinutes(6))
                .bind("reference_to", scope.until())
                .bind("reference_minutes", 5)
                .bind("minimum_reference_frames", 10)
                .bind("minimum_difference", config.signalMismatchMinimumDifference())
                .map((rs, ctx) -> {
                    // Rows are grouped per receiver and frequency, so one receiver can yield
                    // several rows in a minute, all merging into one observation.
                    String receiver = rs.getString("receiver");
                    // A broadcast receiver maps to a null client, so broadcast mismatches form one
                    // anomaly per access point.
                    Observation o = observations.of(uuid(rs), DiscoAnomalyType.SIGNAL_MISMATCH, rs.getString("bssid"),
                            "FF:FF:FF:FF:FF:FF".equals(receiver) ? null : receiver,
                            time(rs, "created_at"), time(rs, "first_seen"), time(rs, "last_seen"));
                    long frames = rs.getLong("frames");
                    o.frames += frames;
                    // frames only includes frames with transmitter equal to bssid, so every
                    // counted frame also counts as sent by the access point.
                    o.framesFromBssid += frames;
                    o.threshold = config.signalMismatchMinimumDifference();
                    o.reasonCodes.addAll(integers(rs, "reason_codes"));
                    o.frameTypes.addAll(strings(rs, "frame_types"));
                    double signal = rs.getDouble("signal");
                    double reference = rs.getDouble("reference");
                    // The row with the largest rounded difference sets peak, signal and reference
                    // together: signal -40.4 against a reference of -62.0 gives 22.
                    int difference = (int) Math.round(Math.abs(signal - reference));
                    if (o.peak == null || difference > o.peak) {
                        o.peak = difference;
                        o.signal = signal;
                        o.referenceSignal = reference;
                    }
                    return 1;
                })
                .list()
                .size();

        warnAtLimit("signal strength mismatch", rows);
    }

    /**
     * Access points that received AUTHENTICATION frames from at least the configured number of
     * distinct transmitters in one minute. The query is not ranked, so ordering and the row limit
     * alone bound it, and the key carries no client.
     */
    private void authenticationFloods(Scope scope, DiscoDetectionConfiguration config, Observations observations) {
        int minimum = config.authenticationFloodMinimumTransmitters();
        int rows = scope.query(
                        "SELECT tap_uuid, date_trunc('minute', created_at) AS minute, bssid, "
                                + "COUNT(DISTINCT transmitter) AS peak, SUM(frame_count) AS frames, "
                                + "MIN(first_seen) AS first_seen, MAX(last_seen) AS last_seen, "
                                + "(array_agg(DISTINCT transmitter))[1 : " + MAX_SAMPLE_CLIENTS + "] AS clients, "
                                + "array_agg(DISTINCT frame_type) AS frame_types "
                                + "FROM dot11_connection_frames "
                                + "WHERE tap_uuid IN (<taps>) AND created_at >= :from AND created_at < :until "
                                + "AND frame_type = 'AUTHENTICATION' AND receiver = bssid "
                                + "<monitored_only>"
                                + "GROUP BY tap_uuid, date_trunc('minute', created_at), bssid "
                                + "HAVING COUNT(DISTINCT transmitter) >= :minimum "
                                + "ORDER BY " + MONITORED_FIRST + ", minute DESC, peak DESC LIMIT :limit")
                .bind("minimum", minimum)
                .map((rs, ctx) -> {
                    // clients holds up to MAX_SAMPLE_CLIENTS of the minute's transmitters, and
                    // peak is the count of distinct transmitters.
                    Observation o = observations.of(uuid(rs), DiscoAnomalyType.AUTHENTICATION_FLOOD,
                            rs.getString("bssid"), null,
                            time(rs, "minute"), time(rs, "first_seen"), time(rs, "last_seen"));
                    o.frames += rs.getLong("frames");
                    o.peak = max(o.peak, rs.getInt("peak"));
                    o.threshold = minimum;
                    o.frameTypes.addAll(strings(rs, "frame_types"));
                    o.clients.addAll(strings(rs, "clients"));
                    return 1;
                })
                .list()
                .size();

        warnAtLimit("authentication flood", rows);
    }

    /**
     * Counts EAPOL_START and EAPOL_LOGOFF frames per minute, BSSID and frame type. Each row counts
     * frame_count minus retry_frames, but at least 1, so rows of 5 frames with 5 retries and 3
     * frames with 1 retry give 1 + 2 = 3.
     */
    private void eapolFloods(Scope scope, DiscoDetectionConfiguration config, Observations observations) {
        // For each row, clients takes the station that is not the access point: the receiver when
        // the access point transmitted, otherwise the transmitter.
        int rows = scope.query(
                        "SELECT tap_uuid, date_trunc('minute', created_at) AS minute, bssid, frame_type, "
                                + "SUM(GREATEST(frame_count - retry_frames, 1)) AS peak, SUM(frame_count) AS frames, "
                                + "COALESCE(SUM(frame_count) FILTER (WHERE transmitter = bssid), 0) AS frames_from_bssid, "
                                + "MIN(first_seen) AS first_seen, MAX(last_seen) AS last_seen, "
                                + "(array_agg(DISTINCT CASE WHEN transmitter = bssid "
                                + "THEN receiver ELSE transmitter END))[1 : " + MAX_SAMPLE_CLIENTS + "] AS clients "
                                + "FROM dot11_connection_frames "
                                + "WHERE tap_uuid IN (<taps>) AND created_at >= :from AND created_at < :until "
                                + "AND frame_type IN ('EAPOL_START', 'EAPOL_LOGOFF') "
                                + "<monitored_only>"
                                + "GROUP BY tap_uuid, date_trunc('minute', created_at), bssid, frame_type "
                                + "HAVING SUM(GREATEST(frame_count - retry_frames, 1)) >= :minimum "
                                + "ORDER BY " + MONITORED_FIRST + ", minute DESC, peak DESC LIMIT :limit")
                .bind("minimum", config.eapolFloodMinimumFrames())
                .map((rs, ctx) -> {
                    // START and LOGOFF rows of one minute share a key, so their frames add up,
                    // peak keeps the larger count, and frameTypes collects both.
                    Observation o = observations.of(uuid(rs), DiscoAnomalyType.EAPOL_FLOOD, rs.getString("bssid"),
                            null, time(rs, "minute"), time(rs, "first_seen"), time(rs, "last_seen"));
                    o.frames += rs.getLong("frames");
                    o.framesFromBssid += rs.getLong("frames_from_bssid");
                    // The summed count is a bigint and is clamped to int before comparison.
                    o.peak = max(o.peak, capped(rs.getLong("peak")));
                    o.threshold = config.eapolFloodMinimumFrames();
                    o.frameTypes.add(rs.getString("frame_type"));
                    o.clients.addAll(strings(rs, "clients"));
                    return 1;
                })
                .list()
                .size();

        warnAtLimit("EAPOL flood", rows);
    }

    /**
     * EAP failures sent by the access point. For networks that are not seen using EAP or WPS,
     * a single failure is enough.
     */
    private void eapFailures(Scope scope, DiscoDetectionConfiguration config, Observations observations) {
        // A BSSID uses EAP when any of its SSIDs in the lookback has WPS or DOT1X key management.
        // One with no such rows counts as using EAP through COALESCE and needs the configured
        // minimum. With a minimum of 3, a network seen only with other settings qualifies on 1
        // failure, and an unseen one needs 3.
        int rows = scope.ranked(
                "failures AS (SELECT c.* FROM dot11_connection_frames c "
                        + "WHERE c.tap_uuid IN (<taps>) AND c.created_at >= :from AND c.created_at < :until "
                        + "AND c.frame_type = 'EAP_FAILURE' AND c.transmitter = c.bssid "
                        + (scope.monitoredOnly() ? "AND c.bssid = ANY(:monitored)" : "") + "), "

                + "networks AS (SELECT b.bssid, bool_or(true = ANY(s.has_wps) "
                        + "OR jsonb_path_exists(s.security_settings, CAST(:eap_key_management AS jsonpath))) AS uses_eap "
                        + "FROM dot11_bssids b JOIN dot11_ssids s ON s.bssid_id = b.id "
                        + "WHERE b.tap_uuid IN (<taps>) AND b.created_at >= :security_from AND b.created_at < :until "
                        + "AND b.bssid IN (SELECT DISTINCT bssid FROM failures) "
                        + "GROUP BY b.bssid), ",

                "SELECT c.tap_uuid, date_trunc('minute', c.created_at) AS minute, c.bssid, c.receiver, "
                        + "SUM(GREATEST(c.frame_count - c.retry_frames, 1)) AS peak, SUM(c.frame_count) AS frames, "
                        + "MIN(c.first_seen) AS first_seen, MAX(c.last_seen) AS last_seen, "
                        + "COALESCE(bool_or(n.uses_eap), true) AS uses_eap "
                        + "FROM failures c "
                        + "LEFT JOIN networks n ON n.bssid = c.bssid "
                        + "GROUP BY c.tap_uuid, date_trunc('minute', c.created_at), c.bssid, c.receiver "
                        + "HAVING SUM(GREATEST(c.frame_count - c.retry_frames, 1)) >= "
                        + "CASE WHEN COALESCE(bool_or(n.uses_eap), true) THEN :minimum ELSE 1 END",
                List.of("receiver"), "minute")
                .bind("security_from", scope.from().minusMinutes(SECURITY_LOOKBACK_MINUTES))
                .bind("eap_key_management", EAP_KEY_MANAGEMENT)
                .bind("minimum", config.eapFailureMinimumFailures())
                .map((rs, ctx) -> {
                    // A broadcast receiver maps to a null client, so those failures merge per
                    // access point.
                    String receiver = rs.getString("receiver");
                    Observation o = observations.of(uuid(rs), DiscoAnomalyType.EAP_FAILURE, rs.getString("bssid"),
                            "FF:FF:FF:FF:FF:FF".equals(receiver) ? null : receiver,
                            time(rs, "minute"), time(rs, "first_seen"), time(rs, "last_seen"));
                    o.frames += rs.getLong("frames");
                    o.framesFromBssid += rs.getLong("frames");
                    o.peak = max(o.peak, capped(rs.getLong("peak")));
                    // The stored threshold is 0 for networks without EAP or WPS, while the query
                    // let them through at 1 failure.
                    o.threshold = rs.getBoolean("uses_eap") ? config.eapFailureMinimumFailures() : 0;
                    o.frameTypes.add("EAP_FAILURE");
                    return 1;
                })
                .list()
                .size();

        warnAtLimit("EAP failure", rows);
    }

    /**
     * Rows of dot11_frame_overflows per minute and BSSID. No threshold applies, so any row in the
     * window yields an observation, and peak is the frame sum clamped to int.
     */
    private void frameOverflows(Scope scope, Observations observations) {
        int rows = scope.query(
                        "SELECT tap_uuid, date_trunc('minute', created_at) AS minute, bssid, "
                                + "SUM(frame_count) AS frames, MIN(first_seen) AS first_seen, MAX(last_seen) AS last_seen, "
                                + "array_agg(DISTINCT frame_type) AS frame_types "
                                + "FROM dot11_frame_overflows "
                                + "WHERE tap_uuid IN (<taps>) AND created_at >= :from AND created_at < :until "
                                + "<monitored_only>"
                                + "GROUP BY tap_uuid, date_trunc('minute', created_at), bssid "
                                + "ORDER BY " + MONITORED_FIRST + ", minute DESC, frames DESC LIMIT :limit")
                .map((rs, ctx) -> {
                    Observation o = observations.of(uuid(rs), DiscoAnomalyType.FRAME_OVERFLOW, rs.getString("bssid"),
                            null, time(rs, "minute"), time(rs, "first_seen"), time(rs, "last_seen"));
                    long frames = rs.getLong("frames");
                    o.frames += frames;
                    o.peak = max(o.peak, capped(frames));
                    o.frameTypes.addAll(strings(rs, "frame_types"));
                    return 1;
                })
                .list()
                .size();

        warnAtLimit("too many different frames", rows);
    }

    /**
     * Shared row handling for the pair rules; the row must carry bssid, transmitter, receiver,
     * tap_uuid, times, frames, reason_codes and frame_types.
     */
    private static Observation pairObservation(ResultSet rs,
                                               DiscoAnomalyType type,
                                               Observations observations) throws SQLException {
        String bssid = rs.getString("bssid");
        String transmitter = rs.getString("transmitter");
        String receiver = rs.getString("receiver");
        // The client is the station opposite the access point; if neither station is the BSSID,
        // the receiver is used. A transmitter equal to the BSSID with receiver FF:FF:FF:FF:FF:FF
        // gives a null client.
        String client = transmitter.equals(bssid) ? receiver : receiver.equals(bssid) ? transmitter : receiver;
        if ("FF:FF:FF:FF:FF:FF".equals(client)) {
            client = null;
        }

        Observation o = observations.of(uuid(rs), type, bssid, client,
                time(rs, "created_at"), time(rs, "first_seen"), time(rs, "last_seen"));
        long frames = rs.getLong("frames");
        o.frames += frames;
        // Only frames the access point transmitted count as from the BSSID.
        if (transmitter.equals(bssid)) {
            o.framesFromBssid += frames;
        }
        o.reasonCodes.addAll(integers(rs, "reason_codes"));
        o.frameTypes.addAll(strings(rs, "frame_types"));
        return o;
    }

    /**
     * Writes the run's observations to dot11_disco_anomalies, then raises alerts for the keys it
     * created or extended on monitored networks.
     */
    private void apply(Handle handle,
                       Observations observations,
                       UUID organizationId,
                       UUID tenantId,
                       Map<UUID, Tap> taps,
                       Map<String, List<MonitoredSSID>> monitored) {
        // Caches the stored anomaly per key for this run, so later minutes of a key reuse the
        // first lookup.
        Map<Key, Active> active = Maps.newHashMap();
        Map<Key, Active> changed = Maps.newLinkedHashMap();
        // Last seen of each key's previous observation in this run.
        Map<Key, DateTime> lastSeen = Maps.newHashMap();
        int created = 0;
        int skipped = 0;

        for (Observation o : observations.ordered(monitored.keySet())) {
            // Minute 12:03 gives 12:04, the exclusive end written as evaluated_until.
            DateTime evaluatedUntil = o.minute.plusMinutes(1);
            // After a gap of more than MERGE_GAP_MINUTES the cached anomaly may not merge this
            // observation, so the key is looked up again.
            DateTime previous = lastSeen.put(o.key, o.lastSeen);
            if (previous != null && previous.isBefore(o.firstSeen.minusMinutes(MERGE_GAP_MINUTES))) {
                active.remove(o.key);
            }
            // computeIfAbsent stores nothing when findActive returns null. A key held back by the
            // cap is therefore looked up again for each of its minutes.
            Active anomaly = active.computeIfAbsent(o.key, key -> findActive(handle, key, o.firstSeen));

            if (anomaly == null) {
                // The cap applies to inserts only; observations of existing anomalies still update
                // them below.
                if (created >= MAX_NEW_ANOMALIES_PER_RUN) {
                    skipped++;
                    continue;
                }
                anomaly = create(handle, o, evaluatedUntil);
                created++;
            } else if (anomaly.evaluatedUntil().isBefore(evaluatedUntil)) {
                update(handle, anomaly.id(), o, evaluatedUntil);
                anomaly = new Active(anomaly.id(), anomaly.uuid(), evaluatedUntil);
            } else {
                // This minute is already part of the anomaly.
                continue;
            }

            active.put(o.key, anomaly);
            // changed keeps first-insertion order, so alerts follow the order in which keys were
            // first touched, monitored BSSIDs first.
            changed.put(o.key, anomaly);
        }

        if (skipped > 0) {
            LOG.warn("Disconnection anomaly detection of tenant [{}/{}] recorded <{}> new anomalies in one run " +
                            "and left <{}> more unrecorded.",
                    organizationId, tenantId, created, skipped);
        }

        // Deduplicates alerts per network, tap, BSSID and type within the run. Several clients of
        // one access point raise a single alert, carrying the anomaly of the first such key.
        Set<String> raised = Sets.newHashSet();
        for (Map.Entry<Key, Active> entry : changed.entrySet()) {
            Key key = entry.getKey();
            Tap tap = taps.get(key.tapUuid());
            // Keys of taps missing from the tenant map get no alert, though their anomalies are
            // stored.
            if (tap == null) {
                continue;
            }

            for (MonitoredSSID network : monitored.getOrDefault(key.bssid(), List.of())) {
                // Only networks with the disco monitor enabled raise alerts.
                if (!network.enabledDiscoMonitor()) {
                    continue;
                }
                if (!raised.add(network.uuid() + "|" + tap.uuid() + "|" + key.bssid() + "|" + key.type())) {
                    continue;
                }

                // A failure is logged and the loop goes on, so one alert cannot stop the others or
                // abort apply.
                handle.execute("SAVEPOINT disco_alert");
                try {
                    raiseAlert(network, tap, key, entry.getValue().uuid(), organizationId, tenantId);
                } catch (Exception e) {
                    LOG.error("Could not raise alert for disconnection anomaly [{}].",
                            entry.getValue().uuid(), e);
                    handle.execute("ROLLBACK TO SAVEPOINT disco_alert");
                } finally {
                    handle.execute("RELEASE SAVEPOINT disco_alert");
                }
            }
        }
    }

    /**
     * Finds the most recent anomaly of the key that was last seen at most MERGE_GAP_MINUTES before
     * firstSeen; IS NOT DISTINCT FROM matches a null client to a null client. A stored last_seen
     * of 12:00 merges an observation first seen at 12:14 (since 11:59), but not one first seen at
     * 12:16 (since 12:01).
     */
    @Nullable
    private Active findActive(Handle handle, Key key, DateTime firstSeen) {
        return handle.createQuery("""
                        SELECT id, uuid, evaluated_until FROM dot11_disco_anomalies
                        WHERE tap_uuid = :tap_uuid AND bssid = :bssid AND anomaly_type = :anomaly_type
                        AND client IS NOT DISTINCT FROM :client AND last_seen >= :since
                        ORDER BY last_seen DESC LIMIT 1""")
                .bind("tap_uuid", key.tapUuid())
                .bind("bssid", key.bssid())
                .bind("anomaly_type", key.type().name())
                .bind("client", key.client())
                .bind("since", firstSeen.minusMinutes(MERGE_GAP_MINUTES))
                .map((rs, ctx) -> new Active(
                        rs.getLong("id"),
                        UUID.fromString(rs.getString("uuid")),
                        new DateTime(rs.getTimestamp("evaluated_until"))))
                .findFirst()
                .orElse(null);
    }

    /**
     * Inserts a new anomaly carrying the observation's totals. RETURNING hands back the generated
     * id and uuid, and the returned Active carries the evaluatedUntil just written.
     */
    private Active create(Handle handle, Observation o, DateTime evaluatedUntil) {
        return handle.createQuery("""
                        INSERT INTO dot11_disco_anomalies(
                            tap_uuid, anomaly_type, bssid, client,
                            first_seen, last_seen, evaluated_until,
                            frame_count, frames_from_bssid,
                            peak, threshold, signal_strength, reference_signal_strength,
                            reason_codes, frame_types, sample_clients,
                            created_at, updated_at)
                        VALUES(
                            :tap_uuid, :anomaly_type, :bssid, :client,
                            :first_seen, :last_seen, :evaluated_until,
                            :frame_count, :frames_from_bssid,
                            :peak, :threshold, :signal_strength, :reference_signal_strength,
                            :reason_codes, :frame_types, :sample_clients,
                            NOW(), NOW())
                        RETURNING id, uuid""")
                .bind("tap_uuid", o.key.tapUuid())
                .bind("anomaly_type", o.key.type().name())
                .bind("bssid", o.key.bssid())
                .bind("client", o.key.client())
                .bind("first_seen", o.firstSeen)
                .bind("last_seen", o.lastSeen)
                .bind("evaluated_until", evaluatedUntil)
                .bind("frame_count", o.frames)
                .bind("frames_from_bssid", o.framesFromBssid)
                .bind("peak", o.peak)
                .bind("threshold", o.threshold)
                .bind("signal_strength", o.signal)
                .bind("reference_signal_strength", o.referenceSignal)
                .bind("reason_codes", o.reasonCodes.stream().limit(MAX_REASON_CODES).toArray(Integer[]::new))
                .bind("frame_types", o.frameTypes.toArray(new String[0]))
                .bind("sample_clients", o.clients.stream().limit(MAX_SAMPLE_CLIENTS).toArray(String[]::new))
                .map((rs, ctx) -> new Active(rs.getLong("id"), UUID.fromString(rs.getString("uuid")), evaluatedUntil))
                .one();
    }

    /**
     * Adds the observation's counts and widens the seen range. In a PostgreSQL UPDATE every SET
     * expression reads the old row, so the signal CASEs compare the new peak with the previous
     * one, though peak is assigned after them. COALESCE to -1 lets any peak replace a missing one,
     * while a null new peak keeps the old values. Arrays are merged, deduplicated, sorted and cut
     * to 32 reason codes and 25 clients. The WHERE clause makes a write for the same or an earlier
     * minute change nothing.
     */
    private void update(Handle handle, long id, Observation o, DateTime evaluatedUntil) {
        handle.createUpdate("""
                        UPDATE dot11_disco_anomalies
                        SET first_seen = LEAST(first_seen, :first_seen),
                        last_seen = GREATEST(last_seen, :last_seen),
                        evaluated_until = :evaluated_until,
                        frame_count = frame_count + :frame_count,
                        frames_from_bssid = frames_from_bssid + :frames_from_bssid,
                        signal_strength = CASE WHEN CAST(:peak AS integer) > COALESCE(peak, -1)
                            THEN CAST(:signal_strength AS double precision) ELSE signal_strength END,
                        reference_signal_strength = CASE WHEN CAST(:peak AS integer) > COALESCE(peak, -1)
                            THEN CAST(:reference_signal_strength AS double precision) ELSE reference_signal_strength END,
                        peak = GREATEST(peak, :peak),
                        reason_codes = (ARRAY(SELECT DISTINCT x FROM unnest(reason_codes || :reason_codes) x
                            ORDER BY x))[1 : 32],
                        frame_types = ARRAY(SELECT DISTINCT x FROM unnest(frame_types || :frame_types) x ORDER BY x),
                        sample_clients = (ARRAY(SELECT DISTINCT x FROM unnest(sample_clients || :sample_clients) x
                            ORDER BY x))[1 : 25],
                        updated_at = NOW()
                        WHERE id = :id AND evaluated_until < :evaluated_until""")
                .bind("id", id)
                .bind("first_seen", o.firstSeen)
                .bind("last_seen", o.lastSeen)
                .bind("evaluated_until", evaluatedUntil)
                .bind("frame_count", o.frames)
                .bind("frames_from_bssid", o.framesFromBssid)
                .bind("peak", o.peak)
                .bind("signal_strength", o.signal)
                .bind("reference_signal_strength", o.referenceSignal)
                .bind("reason_codes", o.reasonCodes.toArray(new Integer[0]))
                .bind("frame_types", o.frameTypes.toArray(new String[0]))
                .bind("sample_clients", o.clients.toArray(new String[0]))
                .execute();
    }

    /**
     * Builds attributes naming the BSSID, anomaly type and title, anomaly uuid, client and tap,
     * and passes them to the alert service for the monitored network.
     */
    private void raiseAlert(MonitoredSSID network,
                            Tap tap,
                            Key key,
                            UUID anomalyUuid,
                            UUID organizationId,
                            UUID tenantId) {
        Map<String, String> attributes = Maps.newHashMap();
        attributes.put("bssid", key.bssid());
        attributes.put("anomaly_type", key.type().name());
        attributes.put("anomaly_title", key.type().getTitle());
        attributes.put("anomaly_uuid", anomalyUuid.toString());
        // A null client becomes an empty string.
        attributes.put("client", key.client() == null ? "" : key.client());
        attributes.put("tap_id", tap.uuid().toString());
        attributes.put("tap_name", tap.name());

        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                tenantId,
                network.uuid(),
                AlertOrigin.tap(tap.uuid()),
                DetectionType.DOT11_MONITOR_DISCO_ANOMALIES,
                Subsystem.DOT11,
                "Disconnection anomaly \"" + key.type().getTitle() + "\" for BSSID \"" + key.bssid()
                        + "\" of monitored network \"" + network.ssid() + "\"",
                attributes,
                Set.of("bssid", "anomaly_type")
        );
    }

    /**
     * Every rule query selects tap_uuid, so this column is present in each mapped row.
     */
    private static UUID uuid(ResultSet rs) throws SQLException {
        return UUID.fromString(rs.getString("tap_uuid"));
    }

    /**
     * Joda treats a null instant as now, so a null timestamp column becomes the current time.
     */
    private static DateTime time(ResultSet rs, String column) throws SQLException {
        return new DateTime(rs.getTimestamp(column));
    }

    /**
     * A null array gives an empty list; otherwise the result is a fixed-size list over the
     * String[] the JDBC array returns.
     */
    private static List<String> strings(ResultSet rs, String column) throws SQLException {
        Array array = rs.getArray(column);
        return array == null ? List.of() : Arrays.asList((String[]) array.getArray());
    }

    /**
     * Same as strings, for integer arrays such as reason_codes.
     */
    private static List<Integer> integers(ResultSet rs, String column) throws SQLException {
        Array array = rs.getArray(column);
        return array == null ? List.of() : Arrays.asList((Integer[]) array.getArray());
    }

    /**
     * Clamps to Integer.MAX_VALUE; a sum of 3,000,000,000 becomes 2,147,483,647.
     */
    private static int capped(long value) {
        return (int) Math.min(value, Integer.MAX_VALUE);
    }

    /**
     * A null current value takes the new value, so the first row sets peak and later rows can only
     * raise it.
     */
    private static Integer max(@Nullable Integer current, int value) {
        return current == null ? value : Math.max(current, value);
    }

}
