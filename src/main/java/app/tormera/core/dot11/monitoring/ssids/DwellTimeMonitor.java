/*
 * Finds the targets a tenant's taps have seen, turns those that stayed active for the tenant's
 * dwell time into pending candidates, refreshes the alert locations of pending candidates and
 * raises their alerts. Each database step runs through locked, which opens a transaction under a
 * per-monitor, per-tenant advisory lock, so only one node works on a tenant at a time. A stored
 * seen position in the core registry carries the search window from run to run. One time budget
 * covers evaluation and re-evaluation, and work left over is picked up by the next run. Subclasses
 * supply the target-specific queries and writes.
 */
package app.tormera.core.dot11.monitoring.ssids;

import app.tormera.core.TormeraNode;
import app.tormera.core.taps.Tap;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Monitors how long targets dwell at the taps of a tenant. Subclasses describe one kind of
 * target and provide the storage; this class handles locking, the seen position, the dwell
 * evaluation, the re-evaluation of pending candidates and raising alerts.
 *
 * <ol>
 *   <li>record the targets seen since the stored position and find the unknown ones;</li>
 *   <li>evaluate the unknown targets and create candidates for those that dwelled long enough;</li>
 *   <li>re-evaluate the alert locations of pending candidates, if eventing is enabled;</li>
 *   <li>raise alerts, if eventing is enabled.</li>
 * </ol>
 */
abstract class DwellTimeMonitor {

    private static final Logger LOG = LogManager.getLogger(DwellTimeMonitor.class);

    /**
     * How far before the stored seen position the search for seen targets starts.
     */
    private static final int LOOKBACK_MINUTES = 3;

    /**
     * The earliest the search for seen targets reaches back, relative to now.
     */
    private static final int MAX_CATCH_UP_MINUTES = 60;

    /**
     * The full dwell window.
     */
    private static final int DWELL_WINDOW_HOURS = 24;

    /**
     * The short window checked before the full dwell window.
     */
    private static final int RECENT_DWELL_WINDOW_MINUTES = 60;

    /**
     * The largest number of seen targets one run considers.
     */
    private static final int MAX_SEEN_PER_RUN = 10_000;

    /**
     * Pending candidates not evaluated for this long are re-evaluated.
     */
    private static final int REEVALUATION_MINUTES = 15;

    /**
     * The number of pending candidates fetched per batch.
     */
    private static final int REEVALUATION_BATCH_SIZE = 50;

    /**
     * The span one replay step covers.
     */
    public static final Duration REPLAY_STEP = Duration.standardMinutes(30);

    /**
     * The statement timeout inside locked transactions.
     */
    private static final int STATEMENT_TIMEOUT_MS = 5_000;

    /**
     * How long the evaluation phases of one run may take. Whatever is left is the next run's work.
     */
    private static final int EVALUATION_BUDGET_MS = 10_000;

    /**
     * Gives access to the tap manager, the database and the core registry.
     */
    protected final TormeraNode tormera;

    protected DwellTimeMonitor(final TormeraNode tormera) {
        this.tormera = tormera;
    }

    /**
     * The monitored kind of target, for the logs.
     */
    protected abstract String subjects();

    /**
     * The name of this monitor, used for the lock key and the stored seen position.
     */
    protected abstract String name();

    /**
     * How many seconds before now the searches end.
     */
    protected int settleSeconds() {
        // Zero makes every search end at the run's moment. A subclass returning 30 with now at
        // 12:00:00 ends searches at 11:59:30.
        return 0;
    }

    /**
     * The targets seen by the tenant's taps in the given window, at most {@code limit}.
     */
    protected abstract List<String> findSeen(Handle handle, Tenant tenant, DateTime since, DateTime until, int limit);

    /**
     * Touches the known ones of the seen targets.
     *
     * @return the seen targets that are already known
     */
    protected abstract Set<String> touchKnown(Handle handle, Tenant tenant, List<String> seen);

    /**
     * Whether the tenant has room for this many more candidates.
     */
    protected boolean hasRoomFor(Tenant tenant, int unknown) {
        // By default every batch of unknown targets may become candidates.
        return true;
    }

    /**
     * The sightings of a target in the given window. Empty if it was not seen.
     */
    protected abstract Optional<Sightings> findSightings(
            Handle handle,
            Tenant tenant,
            String name,
            DateTime since,
            DateTime until
    );

    /**
     * Creates the target's pending candidate with these alert locations.
     *
     * @return whether a candidate was created
     */
    protected abstract boolean create(Handle handle, Tenant tenant, String name, List<UUID> taps);

    /**
     * The pending candidates not evaluated since {@code cutoff}, at most {@code limit}.
     */
    protected abstract List<Pending> findPendingToEvaluate(Tenant tenant, DateTime cutoff, int limit);

    /**
     * Records the candidate's evaluation with these alert locations. {@code null} keeps its
     * current alert locations.
     */
    protected abstract void setEvaluated(
            Handle handle,
            long id,
            DateTime moment,
            @Nullable Collection<UUID> taps
    );

    /**
     * Runs once evaluation and re-evaluation are done.
     */
    protected void afterEvaluation(Tenant tenant) {

    }

    /**
     * Candidates to raise alerts for. Only called if eventing is enabled.
     */
    protected abstract List<Alerting> findAlerting(Tenant tenant);

    /**
     * Raises a candidate's alert against these taps.
     */
    protected abstract void raiseAlert(Tenant tenant, Alerting candidate, List<UUID> taps);

    /**
     * @return false if the tenant has no taps or another node is running the monitor, true otherwise
     */
    public boolean runForTenant(
            final UUID organizationId,
            final UUID tenantId,
            final int dwellTimeMinutes,
            final boolean eventingEnabled
    ) {
        // The tenant's taps are read once here and used for all of this run's windows and alerts.
        final List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId)
                .stream()
                .map(Tap::uuid)
                .toList();

        // A tenant without taps does no work and touches neither the lock nor the stored position.
        if (taps.isEmpty()) {
            return false;
        }

        // Fixing now in the Tenant makes every window of this run end at the same moment.
        final Tenant tenant = new Tenant(organizationId, tenantId, taps, dwellTimeMinutes, DateTime.now());

        final Optional<List<String>> unknown;
        try {
            // Recording the seen targets, touching the known ones and storing the position all
            // happen under one lock.
            unknown = locked(tenant, handle -> recordSeen(handle, tenant));
        } catch (Exception e) {
            // If recording fails, the seen position is still moved to now, under the lock, before
            // the exception is rethrown. The lock result is ignored, so if another node holds it
            // nothing is stored.
            locked(tenant, handle -> storeSeenUntil(tenant));
            throw e;
        }
        if (unknown.isEmpty()) {
            LOG.debug("Monitoring of {} for tenant [{}/{}] is running on another node. Skipping.",
                    subjects(), organizationId, tenantId);
            return false;
        }

        // The evaluation phases share one time budget.
        final long deadline = System.currentTimeMillis() + EVALUATION_BUDGET_MS;
        // The deadline is shared, so re-evaluation only gets whatever time evaluateUnknown leaves.
        evaluateUnknown(tenant, unknown.get(), deadline);

        if (eventingEnabled) {
            reevaluatePending(tenant, deadline);
        }
        // Runs after evaluation whether or not eventing is enabled.
        afterEvaluation(tenant);

        if (eventingEnabled) {
            raiseAlerts(tenant);
        }

        return true;
    }

    /**
     * Evaluates the targets seen in the {@link #REPLAY_STEP} before {@code moment}.
     *
     * @return true if the tenant has no taps or the step was evaluated, false if another node holds the lock
     */
    public boolean replayForTenant(
            final UUID organizationId,
            final UUID tenantId,
            final int dwellTimeMinutes,
            final DateTime moment
    ) {
        final List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId)
                .stream()
                .map(Tap::uuid)
                .toList();

        if (taps.isEmpty()) {
            // Unlike runForTenant, a tenant without taps counts as a finished step here.
            return true;
        }

        final Tenant tenant = new Tenant(organizationId, tenantId, taps, dwellTimeMinutes, moment);

        final Optional<List<String>> unknown = locked(tenant, handle -> {
            // The window covers the replay step plus the lookback. With moment 12:00 it spans
            // 11:27 to 12:00. The stored seen position is neither read nor written, and
            // settleSeconds does not shorten this window.
            final List<String> seen = findSeen(
                    handle, tenant, moment.minus(REPLAY_STEP).minusMinutes(LOOKBACK_MINUTES), moment, MAX_SEEN_PER_RUN
            );
            final Set<String> known = touchKnown(handle, tenant, seen);
            // Only targets not already known go on to evaluation.
            return seen.stream().filter(target -> !known.contains(target)).toList();
        });
        if (unknown.isEmpty()) {
            return false; // another node holds the lock
        }

        // A replay step gets its own full evaluation budget.
        evaluateUnknown(tenant, unknown.get(), System.currentTimeMillis() + EVALUATION_BUDGET_MS);
        return true;
    }

    /**
     * Runs the work in a transaction holding the tenant's advisory lock and returns its result,
     * empty if another node holds the lock.
     */
    protected <T> Optional<T> locked(final Tenant tenant, final Function<Handle, T> work) {
        return tormera.getDatabase().inTransaction(handle -> {
            // pg_try_advisory_xact_lock returns immediately instead of waiting, and the lock is
            // released when the transaction ends. The key combines the monitor name and both
            // tenant ids, so different monitors on the same tenant do not block each other.
            final boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                    .bind("key", name() + ":" + tenant.organizationId() + ":" + tenant.tenantId())
                    .mapTo(Boolean.class)
                    .one();
            if (locked) {
                // SET LOCAL limits the timeout to this transaction, so it stops any single
                // statement of the work from running past five seconds.
                handle.execute("SET LOCAL statement_timeout = " + STATEMENT_TIMEOUT_MS);
                return Optional.of(work.apply(handle));
            } else {
                return Optional.empty();
            }
        });
    }

    private List<String> recordSeen(final Handle handle, final Tenant tenant) {
        final DateTime seenSince = seenSince(tenant);
        // The search ends settleSeconds before now and returns at most MAX_SEEN_PER_RUN targets.
        final List<String> seen = findSeen(handle, tenant, seenSince, tenant.now().minusSeconds(settleSeconds()), MAX_SEEN_PER_RUN);
        // Reaching the cap means more targets may have been seen than were returned.
        if (seen.size() >= MAX_SEEN_PER_RUN) {
            LOG.warn("Taps of tenant [{}/{}] recorded more than <{}> {} since [{}]. "
                    + "Considering those with the most frames only.",
                    tenant.organizationId(), tenant.tenantId(), MAX_SEEN_PER_RUN, subjects(), seenSince);
        }

        final Set<String> known = touchKnown(handle, tenant, seen);
        // The stored position is the run's now, not the settled end of the search. The next run
        // starts LOOKBACK_MINUTES before it, so consecutive windows overlap by three minutes.
        storeSeenUntil(tenant);
        return seen.stream().filter(target -> !known.contains(target)).toList();
    }

    private void evaluateUnknown(
            final Tenant tenant,
            final List<String> unknown,
            final long deadline
    ) {
        // The room check is made once, for the whole list. If it fails, none of the targets are
        // evaluated.
        if (unknown.isEmpty() || !hasRoomFor(tenant, unknown.size())) {
            return;
        }

        // Each target gets its own locked transaction, so one failing target is logged and skipped
        // without undoing the others.
        for (final String name : unknown) {
            if (System.currentTimeMillis() > deadline) {
                LOG.debug("Out of time for new {} of tenant [{}/{}]. The next run continues.",
                        subjects(), tenant.organizationId(), tenant.tenantId());
                return;
            }

            try {
                // Example: with a dwell time of 30, a target active for 20 minutes in the last
                // hour fails the recent check. If it was active for 45 minutes over 24 hours, it
                // qualifies and its candidate gets the taps from the 24-hour sightings.
                final Optional<Boolean> done = locked(tenant, handle -> {
                    // Check the recent window first, then the full dwell window.
                    Optional<Sightings> sightings = dwelling(
                            handle, tenant, name, tenant.now().minusMinutes(RECENT_DWELL_WINDOW_MINUTES)
                    );
                    if (sightings.isEmpty()) {
                        sightings = dwelling(handle, tenant, name, tenant.dwellSince());
                    }
                    // The result is false both when the target did not dwell long enough and when
                    // create made nothing. Either way the loop moves on.
                    return sightings.isPresent() && create(
                            handle, tenant, name, sightings.get().tapsToAlertAt(tenant.dwellTimeMinutes())
                    );
                });
                // Another node holds the lock.
                if (done.isEmpty()) {
                    // Losing the lock to another node ends the evaluation of all remaining
                    // targets.
                    return;
                }
            } catch (Exception e) {
                LOG.warn("Could not evaluate [{}] of the {} of tenant [{}/{}]. Skipping.",
                        name, subjects(), tenant.organizationId(), tenant.tenantId(), e);
            }
        }
    }

    /**
     * Refreshes the alert locations of pending candidates in batches until none are left, the
     * deadline passes or another node holds the lock.
     */
    private void reevaluatePending(final Tenant tenant, final long deadline) {
        List<Pending> entries;
        do {
            // The cutoff is fixed for the whole run. Entries handled here get a moment after it,
            // so later batches skip them. The loop repeats only when a batch came back full, with
            // 50 entries.
            entries = findPendingToEvaluate(tenant, tenant.now().minusMinutes(REEVALUATION_MINUTES), REEVALUATION_BATCH_SIZE);
            for (final Pending entry : entries) {
                if (System.currentTimeMillis() > deadline) {
                    LOG.debug("Out of time for the alert locations of {} of tenant [{}/{}]. The next run continues.",
                            subjects(), tenant.organizationId(), tenant.tenantId());
                    return;
                }
                Optional<Boolean> done;
                try {
                    done = locked(tenant, handle -> {
                        // A candidate that no longer dwelled is given an empty list of alert
                        // locations, which is different from the null used below.
                        setEvaluated(handle, entry.id(), DateTime.now(), dwelling(
                                handle, tenant, entry.name(), tenant.dwellSince()
                        ).map(sightings -> sightings.tapsToAlertAt(tenant.dwellTimeMinutes())).orElse(List.of()));
                        return true;
                    });
                } catch (Exception e) {
                    // If evaluation fails, the candidate is still marked as evaluated with null,
                    // which keeps its alert locations and leaves it out of this run's later
                    // batches. An exception thrown by this second call is not caught here.
                    LOG.warn("Could not evaluate [{}] of the {} of tenant [{}/{}]. Keeping its alert locations.",
                            entry.name(), subjects(), tenant.organizationId(), tenant.tenantId(), e);
                    done = locked(tenant, handle -> {
                        setEvaluated(handle, entry.id(), DateTime.now(), null);
                        return true;
                    });
                }
                // An empty result means another node took the lock, so re-evaluation stops.
                if (done.isEmpty()) {
                    return;
                }
            }
        } while (entries.size() >= REEVALUATION_BATCH_SIZE);
    }

    private Optional<Sightings> dwelling(
            final Handle handle,
            final Tenant tenant,
            final String name,
            final DateTime since
    ) {
        // Sightings only count if their active minutes reach the tenant's dwell time. Otherwise
        // the result is empty, just as when the target was never seen.
        return findSightings(handle, tenant, name, since, tenant.now().minusSeconds(settleSeconds()))
                .filter(s -> s.activeMinutes() >= tenant.dwellTimeMinutes());
    }

    private void raiseAlerts(final Tenant tenant) {
        // Failures are logged one candidate at a time, so one failing alert does not stop the
        // rest.
        for (final Alerting candidate : findAlerting(tenant)) {
            try {
                // Only taps the tenant still has; all of them if none remain.
                final List<UUID> taps = candidate.alertTaps().stream()
                        .filter(tenant.taps()::contains)
                        .toList();
                // Example: a candidate with alert taps A and B, for a tenant whose taps are now B
                // and C, is alerted at B. If only D remained in its list, it would be alerted at B
                // and C.
                raiseAlert(tenant, candidate, taps.isEmpty() ? tenant.taps() : taps);
            } catch (Exception e) {
                LOG.error("Could not raise alert for [{}] of the {} of tenant [{}/{}].",
                        candidate.name(), subjects(), tenant.organizationId(), tenant.tenantId(), e);
            }
        }
    }

    private DateTime seenSince(final Tenant tenant) {
        // With no stored position, the search starts LOOKBACK_MINUTES before now.
        final DateTime latest = tenant.now().minusMinutes(LOOKBACK_MINUTES);
        Optional<DateTime> seenUntil;
        try {
            // The position is stored as epoch milliseconds in text, keyed by monitor name and
            // tenant.
            seenUntil = tormera.getDatabaseCoreRegistry()
                    .getValue(name() + "_seen_until", tenant.organizationId(), tenant.tenantId())
                    .map(millis -> new DateTime(Long.parseLong(millis)));
        } catch (NumberFormatException e) {
            // Unparseable value, treat as unset.
            seenUntil = Optional.empty();
        }
        if (seenUntil.isEmpty()) {
            return latest; // No stored position yet.
        }
        final DateTime earliest = tenant.now().minusMinutes(MAX_CATCH_UP_MINUTES);

        // Clamp between the catch-up limit and the lookback from now.
        final DateTime since = seenUntil.get().minusMinutes(LOOKBACK_MINUTES);
        // Example with now at 12:00: a stored 11:50 gives 11:47. A stored 09:00 gives 08:57, which
        // is raised to 11:00. A stored 12:05 gives 12:02, which is lowered to 11:57.
        return since.isBefore(earliest) ? earliest : since.isAfter(latest) ? latest : since;
    }

    private boolean storeSeenUntil(final Tenant tenant) {
        // The moment stored is this run's now, whatever window was actually searched.
        tormera.getDatabaseCoreRegistry().setValue(
                name() + "_seen_until", String.valueOf(tenant.now().getMillis()),
                tenant.organizationId(), tenant.tenantId()
        );
        // Returning a value lets this be passed as the work of locked.
        return true;
    }

    /**
     * Holds one run's view of a tenant: its current taps, its dwell threshold and the moment every
     * window is measured from.
     */
    protected record Tenant(
            UUID organizationId,
            UUID tenantId,
            List<UUID> taps,
            int dwellTimeMinutes,
            DateTime now
    ) {

        protected DateTime dwellSince() {
            // The full dwell window is the 24 hours before the run's moment, not before the wall
            // clock.
            return now.minusHours(DWELL_WINDOW_HOURS);
        }

    }

    /**
     * Identifies a pending candidate by its stored id and target name for re-evaluation.
     */
    protected record Pending(long id, String name) {
    }

    /**
     * alertTaps are the stored alert locations, and raiseAlerts narrows them to the tenant's
     * current taps.
     */
    protected record Alerting(String name, List<UUID> alertTaps, Map<String, String> attributes) {
    }

}
