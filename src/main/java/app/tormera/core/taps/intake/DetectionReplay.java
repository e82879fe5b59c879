/*
 * Lets detectors evaluate data that taps delivered late. Each backfill of a tap (tap_backfills) is
 * a span of recorded time; every detector replays it under its own replay name and keeps its own
 * position in it (detection_replays). A span is pending for a detector until the detector finishes
 * or skips it. While a span of a tap is pending, the detector's live runs leave that tap to the
 * replay. A Budget limits how long the replays of one periodical run may take; inTurn changes the
 * order of tenants and detectors from run to run, so a used-up budget does not always hit the same.
 */
package app.tormera.core.taps.intake;

import app.tormera.core.detection.alerts.ObservationTime;
import app.tormera.core.periodicals.Periodical;
import jakarta.annotation.Nullable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class DetectionReplay {

    private static final Logger LOG = LogManager.getLogger(DetectionReplay.class);

    // The newest recorded minute of a backfill still being delivered may arrive incomplete.
    private static final int UNDELIVERED_MARGIN_MINUTES = 1;

    private static final String PENDING = "SELECT b.id, b.tap_uuid, b.starts_at, b.ends_at, b.delivered, r.position " +
            "FROM tap_backfills b JOIN taps t ON t.uuid = b.tap_uuid " +
            "LEFT JOIN detection_replays r ON r.backfill_id = b.id AND r.replay_name = :name " +
            "WHERE t.organization_id = :organization_id AND t.tenant_id = :tenant_id " +
            "AND (r.finished IS NULL OR r.finished = false)";

    private final Jdbi database;

    public DetectionReplay(Jdbi database) {
        this.database = database;
    }

    /**
     * A pending backfill of a tap as one detector sees it.
     *
     * @param from      Where the detector resumes: its position, or the start of the backfill before it advanced.
     * @param until     The end of the recorded time delivered so far.
     * @param delivered True once the tap delivered the whole backfill; until does not grow any more.
     * @param advanced  True once the detector advanced in this span.
     */
    public record Span(long backfillId, UUID tapUuid, DateTime from, DateTime until, boolean delivered,
                       boolean advanced) {

        /**
         * How far the span can be evaluated: its end once delivered, otherwise up to a margin
         * before the newest data delivered so far.
         */
        public DateTime evaluableUntil() {
            return delivered ? until : until.minusMinutes(UNDELIVERED_MARGIN_MINUTES);
        }

        /**
         * Where evaluation starts. Before the span advanced, a live position earlier than the span's
         * start moves the start back to it: the live runs left the tap to the replay from when the
         * span came up, so the time between their position and the span's start is the replay's too.
         */
        public DateTime fromOrLivePosition(@Nullable DateTime livePosition) {
            if (!advanced && livePosition != null && livePosition.isBefore(from)) {
                return livePosition;
            }
            return from;
        }

    }

    /**
     * The spans of the tenant's taps (deleted taps included) that the detector has not finished
     * yet, oldest first.
     */
    public List<Span> pending(String replayName, UUID organizationId, UUID tenantId) {
        return database.withHandle(handle -> handle.createQuery(PENDING + " ORDER BY b.starts_at, b.id")
                .bind("name", replayName)
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .map((rs, ctx) -> {
                    final Timestamp position = rs.getTimestamp("position");
                    return new Span(
                            rs.getLong("id"),
                            rs.getObject("tap_uuid", UUID.class),
                            new DateTime(position == null ? rs.getTimestamp("starts_at") : position),
                            new DateTime(rs.getTimestamp("ends_at")),
                            rs.getBoolean("delivered"),
                            position != null
                    );
                })
                .list());
    }

    /**
     * The taps with a pending span: the detector's live runs leave them to the replay.
     */
    public Set<UUID> tapsInReplay(String replayName, UUID organizationId, UUID tenantId) {
        return pending(replayName, organizationId, tenantId).stream().map(Span::tapUuid).collect(Collectors.toSet());
    }

    /**
     * Finishes every pending span of the tenant without evaluating it.
     */
    public void skip(String replayName, UUID organizationId, UUID tenantId) {
        database.useHandle(handle -> handle.createUpdate("INSERT INTO detection_replays(replay_name, backfill_id, " +
                        "position, finished) SELECT :name, p.id, p.ends_at, true FROM (" + PENDING + ") p " +
                        "ON CONFLICT (replay_name, backfill_id) DO UPDATE SET position = EXCLUDED.position, finished = true")
                .bind("name", replayName)
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .execute());
    }

    public void advance(String replayName, long backfillId, DateTime position) {
        database.useHandle(handle -> advance(handle, replayName, backfillId, position));
    }

    /**
     * Stores the detector's position in the span, in the transaction of the given handle.
     */
    public void advance(Handle handle, String replayName, long backfillId, DateTime position) {
        store(handle, replayName, backfillId, position, false);
    }

    public void finish(String replayName, long backfillId, DateTime position) {
        database.useHandle(handle -> finish(handle, replayName, backfillId, position));
    }

    /**
     * Finishes the span for the detector at the given position, in the transaction of the given
     * handle. It is no longer pending.
     */
    public void finish(Handle handle, String replayName, long backfillId, DateTime position) {
        store(handle, replayName, backfillId, position, true);
    }

    /**
     * Replays a detector that evaluates windows ending at a moment. Each pending span is walked in
     * steps from its position: every moment (one step later, at most the span's evaluable end) is
     * evaluated, with the observation time set to it, and the span advances to it. A delivered span
     * is finished at its end. The step is only read when something is pending.
     *
     * It stops, keeping the positions reached, when the budget is used up, when an evaluation
     * returns false (another node holds the tenant) or fails with an error that will pass. An
     * evaluation failing otherwise is logged and its window skipped, so it cannot hold the replay
     * back.
     */
    public void replayWindows(String replayName,
                              UUID organizationId,
                              UUID tenantId,
                              Supplier<Duration> step,
                              Budget budget,
                              Predicate<DateTime> evaluation) {
        final List<Span> spans = pending(replayName, organizationId, tenantId);
        if (spans.isEmpty()) {
            return;
        }

        final Duration length = step.get();
        for (Span span : spans) {
            final DateTime end = span.evaluableUntil();
            DateTime at = span.from();
            while (at.isBefore(end)) {
                if (budget.isUsedUp()) {
                    return;
                }

                final DateTime moment = at.plus(length).isBefore(end) ? at.plus(length) : end;
                final boolean[] evaluated = {false};
                try {
                    ObservationTime.runAt(moment, () -> evaluated[0] = evaluation.test(moment));
                } catch (Exception e) {
                    if (StorageErrors.willPass(e)) {
                        LOG.warn("Replay [{}] of tenant [{}/{}] could not evaluate [{}]. Trying again with the next run.",
                                replayName, organizationId, tenantId, moment, e);
                        return;
                    }
                    LOG.error("Replay [{}] of tenant [{}/{}] could not evaluate [{}]. Skipping that window.",
                            replayName, organizationId, tenantId, moment, e);
                    evaluated[0] = true;
                }

                if (!evaluated[0]) {
                    return;
                }

                advance(replayName, span.backfillId(), moment);
                at = moment;
            }

            if (span.delivered()) {
                finish(replayName, span.backfillId(), end);
            }
        }
    }

    /**
     * The length of a detection window of the given minutes, as the step of replayWindows.
     */
    public static Duration stepOf(int minutes) {
        return Duration.standardMinutes(Math.max(1, minutes));
    }

    /**
     * The elements in the order of this turn: shuffled, so that over the runs each one comes
     * first as often as the others.
     */
    public static <T> List<T> inTurn(Collection<T> elements) {
        final List<T> turn = new ArrayList<>(elements);
        Collections.shuffle(turn);
        return turn;
    }

    private static void store(Handle handle, String replayName, long backfillId, DateTime position, boolean finished) {
        handle.createUpdate("INSERT INTO detection_replays(replay_name, backfill_id, position, finished) " +
                        "VALUES(:name, :backfill_id, :position, :finished) ON CONFLICT (replay_name, backfill_id) " +
                        "DO UPDATE SET position = :position, finished = :finished")
                .bind("name", replayName)
                .bind("backfill_id", backfillId)
                .bind("position", new Timestamp(position.getMillis()))
                .bind("finished", finished)
                .execute();
    }

    /**
     * The time that the replays of one periodical run may take. Created once per run and shared by
     * all replays of that run.
     */
    public static final class Budget {

        private static final Duration PER_RUN = Duration.standardSeconds(30);

        private final String periodical;
        private final long deadline;
        private boolean reported = false;

        Budget(String periodical, Duration allowance) {
            this.periodical = periodical;
            this.deadline = System.nanoTime() + allowance.getMillis() * 1_000_000L;
        }

        public static Budget of(Periodical periodical) {
            return new Budget(periodical.getName(), PER_RUN);
        }

        public boolean isUsedUp() {
            if (System.nanoTime() - deadline < 0) {
                return false;
            }
            if (!reported) {
                reported = true;
                LOG.info("Replay budget of periodical [{}] is used up. Late data is evaluated further with the next run.",
                        periodical);
            }
            return true;
        }

    }

}
