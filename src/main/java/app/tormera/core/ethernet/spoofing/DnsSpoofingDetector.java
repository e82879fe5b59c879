/*
 * Finds DNS spoofing per tenant: a MAC sends DNS replies from a resolver address whose replies
 * usually come from another MAC, and its replies race the owner's. runForTenant takes a
 * transaction-scoped advisory lock, then readConflicts turns dns_log rows into (resolver, spoofer)
 * conflicts with an owner MAC. processConflicts filters them through exclusions, finds or creates
 * a finding per pair and reads new forged replies with readForgedReplies. It then groups those
 * replies into races, adds victim and activity tallies to the finding and raises alerts.
 * replayForTenant drives the same path over past moments, with retention cleaning left out.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.ethernet.spoofing.db.DnsSpoofingFindingEntry;
import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;
import app.tormera.core.taps.Tap;
import app.tormera.core.taps.intake.DetectionReplay;
import app.tormera.core.util.MetricNames;
import app.tormera.plugin.Subsystem;

import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.sql.Array;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.joda.time.DateTime;

/**
 * Detects DNS spoofing: a MAC other than the one that usually answers for a resolver address
 * sends DNS replies from that address, racing its forged answers against the owner's replies.
 */
public class DnsSpoofingDetector {

    private static final Logger LOG = LogManager.getLogger(DnsSpoofingDetector.class);

    /** Maximum distance between a forged reply and the owner reply it races. */
    private static final int RACE_WINDOW_SECONDS = 5;
    /** Number of seconds trailing now that are never analyzed. */
    private static final int SETTLE_SECONDS = 30;

    /** Maximum number of distinct names kept per finding. */
    private static final int NAMES_LIMIT = 500;
    /** Maximum number of distinct answers kept per finding. */
    private static final int ANSWERS_LIMIT = 50;
    /** Maximum number of forged names a single victim keeps. */
    private static final int VICTIM_NAMES_LIMIT = 50;
    /** Number of names and answers attached to an alert. */
    private static final int ALERT_SAMPLE = 10;

    /**
     * Placeholder MACs that are never taken as a replying server and never recorded as a victim.
     */
    private static final String BROADCAST_MAC = "FF:FF:FF:FF:FF:FF";
    private static final String NULL_MAC = "00:00:00:00:00:00";

    /**
     * Access to the tenant configuration, finding storage and exclusions; resolved once in the
     * constructor and shared by every run.
     */
    private final TormeraNode tormera;
    private final Spoofing spoofing;

    /**
     * Times the locked transaction of each run, not the configuration and tap lookups before it.
     */
    private final Timer runTimer;

    public DnsSpoofingDetector(TormeraNode tormera) {
        this.tormera = tormera;
        this.spoofing = tormera.getEthernet().spoofing();

        this.runTimer = tormera.getMetrics().timer(MetricNames.SPOOFING_DNS_DETECTION_RUN_TIMER);
    }

    /**
     * Replays DNS spoofing detection of a tenant over a past time range.
     */
    public void replayForTenant(UUID organizationId, UUID tenantId, DetectionReplay.Budget budget) {
        // The replay step is derived from the tenant's DNS detection window through
        // DetectionReplay.stepOf. Each replayed moment goes to runForTenant, whose false result
        // means another node held the lock.
        tormera.getTablesService().backfills().replay().replayWindows(
                "spoofing_dns", organizationId, tenantId,
                () -> DetectionReplay.stepOf(spoofing.getConfiguration(organizationId, tenantId).dnsDetectionWindowMinutes()),
                budget, moment -> runForTenant(organizationId, tenantId, moment)
        );
    }

    /**
     * Live entry point: runs against the current time and discards whether the lock was obtained.
     */
    public void runForTenant(UUID organizationId, UUID tenantId) {
        runForTenant(organizationId, tenantId, null);
    }

    /**
     * Returns false only when another transaction holds the tenant's lock. It returns true when
     * detection is disabled, when the tenant has no taps, or when analysis has finished.
     * Exceptions thrown inside the transaction propagate to the caller.
     */
    public boolean runForTenant(UUID organizationId, UUID tenantId, @Nullable DateTime moment) {
        // A given moment pins the whole run, including settle, window and lookback bounds, to a
        // past point in time.
        final DateTime now = moment == null ? DateTime.now() : moment;
        final SpoofingConfiguration config = spoofing.getConfiguration(organizationId, tenantId);

        // Retention cleaning runs only on live runs and uses the wall clock, not the replay
        // moment. With 30 retention days, findings older than 30 days before the real current time
        // are cleaned.
        if (moment == null) {
            spoofing.retentionCleanDnsFindings(organizationId, tenantId,
                    DateTime.now().minusDays(config.dnsRetentionTimeDays()));
        }

        if (!config.dnsDetectionEnabled()) {
            LOG.debug("DNS spoofing detection disabled for tenant [{}/{}]. Skipping.", organizationId, tenantId);
            return true;
        }

        // Every dns_log query below is restricted to these tap UUIDs, so data of other tenants is
        // never read.
        final List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId)
                .stream().map(Tap::uuid).collect(Collectors.toList());

        if (taps.isEmpty()) {
            LOG.debug("Tenant [{}/{}] has no taps. Skipping DNS spoofing detection.", organizationId, tenantId);
            return true;
        }

        // Replies of the most recent seconds are left for a later run.
        final DateTime until = now.minusSeconds(SETTLE_SECONDS);
        // Example: now 12:00:30 gives until 12:00:00. A 10 minute window gives since 11:50:00, and
        // a 24 hour lookback gives lookbackSince 12:00:00 of the previous day.
        final DateTime since = until.minusMinutes(config.dnsDetectionWindowMinutes());
        final DateTime lookbackSince = until.minusHours(config.dnsOwnerLookbackHours());

        try (Timer.Context ignored = runTimer.time()) {
            // The advisory lock key is derived from the hashed tenant string, and
            // pg_try_advisory_xact_lock releases it when this transaction ends. Reading and
            // processing therefore both happen under the lock.
            return tormera.getDatabase().inTransaction((Handle handle) -> {
                // Several nodes may run simultaneously, so only one of them analyzes DNS spoofing
                // of the tenant. A lock held by another transaction makes this fail instantly
                // instead of waiting, in which case the run is skipped.
                boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                        .bind("key", "spoofing_dns_detection:" + organizationId + ":" + tenantId)
                        .mapTo(Boolean.class)
                        .one();

                if (!locked) {
                    LOG.debug("DNS spoofing detection for tenant [{}/{}] is running on another node. Skipping.",
                            organizationId, tenantId);
                    return false;
                }

                final List<Conflict> conflicts = readConflicts(handle, taps, config, since, until, lookbackSince);

                LOG.debug("Analyzing [{}] DNS reply conflicts of tenant [{}/{}].", conflicts.size(), organizationId, tenantId);

                processConflicts(handle, conflicts, config, since, until, lookbackSince, organizationId, tenantId);

                return true;
            });
        }
    }

    /**
     * The (resolver, spoofer) pairs to analyze: resolver addresses that replied from more than one
     * MAC on a tap in the detection window, each compared against the MAC that first replied for
     * the resolver on that tap.
     */
    private List<Conflict> readConflicts(Handle handle, List<UUID> taps, SpoofingConfiguration config,
                                         DateTime since, DateTime until, DateTime lookbackSince) {
        // First pass: per tap and resolver address, responses from port 53 are kept, excluding
        // null, placeholder and multicast sources. A group survives only if more than one distinct
        // MAC replied in the window. host() renders the address as plain text without a netmask,
        // and that text is bound back as inet later.
        final List<Candidate> candidates = handle.createQuery("SELECT tap_uuid, host(server_address) AS server_address " +
                        "FROM dns_log " +
                        "WHERE tap_uuid IN (<taps>) " +
                        "AND dns_type = 'response' " +
                        "AND server_port = 53 " +
                        "AND server_mac IS NOT NULL " +
                        "AND server_mac NOT IN (:null_mac, :broadcast_mac) " +
                        "AND server_address_is_multicast = false " +
                        "AND timestamp >= :since " +
                        "AND timestamp <= :until " +
                        "GROUP BY tap_uuid, server_address " +
                        "HAVING COUNT(DISTINCT server_mac) > 1")
                .bindList("taps", taps)
                .bind("null_mac", NULL_MAC)
                .bind("broadcast_mac", BROADCAST_MAC)
                .bind("since", since)
                .bind("until", until)
                .map((row, ctx) -> new Candidate(UUID.fromString(row.getString("tap_uuid")), row.getString("server_address")))
                .list();

        // Keyed by resolver/spoofer identity in insertion order, so a pair found on several taps
        // becomes one conflict.
        final Map<String, Conflict> conflicts = Maps.newLinkedHashMap();

        // The replies CTE covers the whole lookback range, but window_count counts only distinct
        // (client, port, transaction, timestamp) replies since the window start. Owner ties on
        // first_seen go to the lower MAC. The spoofer must have started before the owner's last
        // reply. Example: owner AA first seen 08:00, last 11:58, and spoofer BB first 11:55, last
        // 11:59, with 4 window replies and a minimum of 3, yields row (BB, AA).
        for (Candidate candidate : candidates) {
            // The owner is the MAC that replied for the resolver first within the lookback range.
            // Every other MAC with enough distinct replies in the detection window, still active
            // while the owner is, is reported as a spoofer.
            handle.createQuery("WITH replies AS (" +
                            "SELECT server_mac, " +
                            "MIN(timestamp) AS first_seen, " +
                            "MAX(timestamp) AS last_seen, " +
                            "COUNT(DISTINCT (client_address, client_port, transaction_id, timestamp)) FILTER (WHERE timestamp >= :since) AS window_count " +
                            "FROM dns_log " +
                            "WHERE tap_uuid = :tap " +
                            "AND dns_type = 'response' " +
                            "AND server_port = 53 " +
                            "AND server_address = :server_address::inet " +
                            "AND server_mac IS NOT NULL " +
                            "AND server_mac NOT IN (:null_mac, :broadcast_mac) " +
                            "AND timestamp >= :lookback_since " +
                            "AND timestamp <= :until " +
                            "GROUP BY server_mac" +
                            "), owner AS (" +
                            "SELECT server_mac, last_seen FROM replies ORDER BY first_seen ASC, server_mac ASC LIMIT 1" +
                            ") " +
                            "SELECT r.server_mac AS spoofer_mac, o.server_mac AS owner_mac, " +
                            "r.first_seen, r.last_seen " +
                            "FROM replies r, owner o " +
                            "WHERE r.server_mac <> o.server_mac " +
                            "AND r.last_seen >= :since " +
                            "AND o.last_seen >= :since " +
                            "AND o.last_seen > r.first_seen " +
                            "AND r.window_count >= :minimum_forged " +
                            "ORDER BY r.first_seen")
                    .bind("tap", candidate.tap)
                    .bind("server_address", candidate.serverAddress)
                    .bind("null_mac", NULL_MAC)
                    .bind("broadcast_mac", BROADCAST_MAC)
                    .bind("since", since)
                    .bind("until", until)
                    .bind("lookback_since", lookbackSince)
                    .bind("minimum_forged", config.dnsMinimumForgedReplies())
                    .mapToMap()
                    .forEach(row -> {
                        final String spooferMac = (String) row.get("spoofer_mac");
                        final DateTime firstSeen = new DateTime(row.get("first_seen"));
                        final DateTime lastSeen = new DateTime(row.get("last_seen"));

                        // Conflicts of the same pair from an earlier candidate on another tap are
                        // merged instead of duplicated.
                        final Conflict existing = conflicts.get(identity(candidate.serverAddress, spooferMac));

                        if (existing == null) {
                            final Set<UUID> conflictTaps = Sets.newLinkedHashSet();
                            conflictTaps.add(candidate.tap);

                            conflicts.put(identity(candidate.serverAddress, spooferMac), new Conflict(
                                    candidate.serverAddress, spooferMac, (String) row.get("owner_mac"), conflictTaps,
                                    firstSeen, lastSeen
                            ));
                        } else {
                            // Seen on another tap as well: keep the first owner and widen the
                            // time range to cover both.
                            existing.taps.add(candidate.tap);

                            // Records are immutable, so a new Conflict replaces the old one while
                            // reusing the same mutable taps set. Example: tap A 11:52–11:58 merged
                            // with tap B 11:50–11:55 gives 11:50–11:58.
                            conflicts.put(identity(candidate.serverAddress, spooferMac), new Conflict(
                                    existing.serverAddress, existing.spooferMac, existing.ownerMac,
                                    existing.taps,
                                    firstSeen.isBefore(existing.firstSeen) ? firstSeen : existing.firstSeen,
                                    lastSeen.isAfter(existing.lastSeen) ? lastSeen : existing.lastSeen
                            ));
                        }
                    });
        }

        // Order follows the first tap on which each pair was seen.
        return Lists.newArrayList(conflicts.values());
    }

    /**
     * Runs inside the caller's locked transaction. Each conflict goes through exclusion matching,
     * then finding lookup or creation, then reading forged replies newer than the finding's last
     * activity. Those replies are grouped into races and tallied, written as victims and activity,
     * and may raise an alert. Exclusion match counts are stored after all conflicts.
     */
    private void processConflicts(Handle handle, List<Conflict> conflicts, SpoofingConfiguration config,
                                  DateTime since, DateTime until, DateTime lookbackSince,
                                  UUID organizationId, UUID tenantId) {
        // Nothing to do: no findings, exclusions or match counts are read or written.
        if (conflicts.isEmpty()) {
            return;
        }

        // Identity to stored finding, loaded once per run so each conflict needs no separate
        // lookup.
        final Map<String, DnsSpoofingFindingEntry> activeFindings = Maps.newHashMap();
        for (DnsSpoofingFindingEntry finding : spoofing.findActiveDnsFindingsOfTenant(handle, organizationId, tenantId, since)) {
            // Findings first seen after this detection point are ignored.
            if (finding.firstSeen().isAfter(until)) {
                continue;
            }

            activeFindings.put(identity(finding.serverAddress(), finding.spooferMac()), finding);
        }

        // Exclusions are matched against the finding identity before anything is created, so a
        // suppressed conflict yields neither a finding nor an alert.
        final Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> exclusions =
                spoofing.exclusions().compileEnabled(handle, organizationId, tenantId);

        // Exclusion id to the number of conflicts it suppressed in this run.
        final Map<Long, Long> exclusionMatches = Maps.newHashMap();

        for (Conflict conflict : conflicts) {
            handle.execute("SAVEPOINT dns_spoofing_conflict");
            try {
                // The first exclusion whose matcher accepts the resolver and spoofer wins; only
                // that one is counted.
                final SpoofingExclusionEntry exclusion = findMatchingExclusion(exclusions, conflict);

                if (exclusion != null) {
                    exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                    continue;
                }

                DnsSpoofingFindingEntry finding = activeFindings.get(identity(conflict.serverAddress, conflict.spooferMac));
                final boolean newFinding;
                final DateTime countAfter;

                if (finding == null) {
                    // One finding per (resolver, spoofer) pair, created the first time the
                    // conflict is seen.
                    finding = spoofing.createDnsFinding(handle, organizationId, tenantId,
                            conflict.serverAddress, conflict.spooferMac, conflict.ownerMac,
                            conflict.firstSeen, conflict.lastSeen);
                    activeFindings.put(identity(conflict.serverAddress, conflict.spooferMac), finding);

                    newFinding = true;

                    // A new finding counts all forged replies of the owner lookback range.
                    countAfter = lookbackSince.minusMillis(1);
                } else {
                    newFinding = false;
                    // Only replies strictly after the finding's recorded last activity are read,
                    // so races of earlier runs are not counted twice.
                    countAfter = finding.lastSeen();
                }

                // The owner stored on the finding is used, not the one just derived. Replies keep
                // being compared against the recorded owner even if the first-seen owner changes.
                final List<ForgedReply> replies = readForgedReplies(handle, Lists.newArrayList(conflict.taps), conflict, finding.ownerMac(), countAfter, until);

                // No new forged replies: the finding gets no activity, victim update or alert in
                // this run.
                if (replies.isEmpty()) {
                    continue;
                }

                // Replies are grouped by client, transaction and name, so that multiple forged
                // answers to the same query count as one race.
                final Map<String, Race> races = Maps.newLinkedHashMap();

                for (ForgedReply reply : replies) {
                    final String key = reply.clientAddress + "/" + reply.clientPort + "/" + reply.transactionId + "/" + reply.name;

                    final Race race = races.computeIfAbsent(key, k -> new Race());
                    race.clientAddress = reply.clientAddress;
                    // Keeps the first non-null client MAC, so a later reply can fill in a MAC that
                    // earlier replies lacked.
                    if (race.clientMac == null) {
                        race.clientMac = reply.clientMac;
                    }
                    race.name = reply.name;
                    race.answers.addAll(reply.answers);
                    race.taps.add(reply.tap);
                    // The race time is the earliest forged reply of the group.
                    race.timestamp = race.timestamp == null || reply.timestamp.isBefore(race.timestamp)
                            ? reply.timestamp
                            : race.timestamp;

                    // An owner reply within the race window answers the race. The race is won if
                    // the forged reply came before the owner reply.
                    if (reply.ownerTimestamp != null) {
                        race.answered = true;

                        // The owner timestamp is the earliest owner reply within the race window.
                        // Forged at 12:00:01.100 with owner at 12:00:01.300 is won. Owner at
                        // 12:00:00.900 or at an equal timestamp is answered but not won. A single
                        // won reply marks the whole race won.
                        if (reply.ownerTimestamp.isAfter(reply.timestamp)) {
                            race.won = true;
                        }
                    }
                }

                // Only the races since the last recorded activity are counted here and then
                // added to the finding. Unanswered races are never counted as won.
                long forgedCount = 0;
                long wonCount = 0;
                long unansweredCount = 0;
                // Replies are ordered by timestamp, so the last one is the latest reply read.
                final DateTime lastSeen = replies.get(replies.size() - 1).timestamp;

                // taps collects only the taps of this batch. Names and answers start from the
                // finding's stored lists, so their limits apply to the stored total.
                final Set<UUID> taps = Sets.newLinkedHashSet();
                final Set<String> names = Sets.newLinkedHashSet(finding.names());
                final Set<String> answers = Sets.newLinkedHashSet(finding.answers());
                final Map<String, Victim> victims = Maps.newLinkedHashMap();

                for (Race race : races.values()) {
                    forgedCount++;

                    final boolean won = race.answered && race.won;
                    final boolean unanswered = !race.answered;

                    if (won) {
                        wonCount++;
                    }

                    if (unanswered) {
                        unansweredCount++;
                    }

                    taps.addAll(race.taps);

                    // The limit is checked before adding, so a finding already holding 500 names
                    // gains no more.
                    if (race.name != null && names.size() < NAMES_LIMIT) {
                        names.add(race.name);
                    }
                    for (String answer : race.answers) {
                        // Breaks only this race's loop; later races check the limit again and stop
                        // at once.
                        if (answers.size() >= ANSWERS_LIMIT) {
                            break;
                        }
                        answers.add(answer);
                    }

                    // Without a client MAC, victim identity is undetermined, the race still counts
                    // towards the finding.
                    if (race.clientMac == null || race.clientMac.equals(NULL_MAC) || race.clientMac.equals(BROADCAST_MAC)) {
                        continue;
                    }

                    // Victims are keyed by client MAC, and the address kept is that of the first
                    // race seen for the MAC.
                    final Victim victim = victims.computeIfAbsent(race.clientMac, k -> new Victim());
                    if (victim.address == null) {
                        victim.address = race.clientAddress;
                    }
                    if (race.name != null && victim.names.size() < VICTIM_NAMES_LIMIT) {
                        victim.names.add(race.name);
                    }
                    victim.forgedCount++;
                    if (won) {
                        victim.wonCount++;
                    }
                    if (unanswered) {
                        victim.unansweredCount++;
                    }
                    // First and last seen span the races of this batch only.
                    victim.firstSeen = victim.firstSeen == null || race.timestamp.isBefore(victim.firstSeen) ? race.timestamp : victim.firstSeen;
                    victim.lastSeen = victim.lastSeen == null || race.timestamp.isAfter(victim.lastSeen) ? race.timestamp : victim.lastSeen;
                }

                // One record per victim MAC with this batch's tallies, handed to upsertDnsVictims
                // for the finding.
                final List<Spoofing.DnsVictimRecord> victimRecords = Lists.newArrayList();
                for (Map.Entry<String, Victim> v : victims.entrySet()) {
                    victimRecords.add(new Spoofing.DnsVictimRecord(
                            v.getKey(), v.getValue().address, Lists.newArrayList(v.getValue().names),
                            v.getValue().forgedCount, v.getValue().wonCount, v.getValue().unansweredCount,
                            v.getValue().firstSeen, v.getValue().lastSeen
                    ));
                }

                spoofing.upsertDnsVictims(handle, finding.id(), victimRecords);

                // Batch counts, names and answers are added to the finding. Both its previously
                // stored taps and this batch's taps are passed in.
                spoofing.addDnsFindingActivity(handle, finding.id(),
                        forgedCount, wonCount, unansweredCount,
                        Lists.newArrayList(names), Lists.newArrayList(answers),
                        finding.tapUuids(), taps, lastSeen);

                // Alert on new findings and on findings now also seen elsewhere.
                if (config.dnsAlertOnNew() && (newFinding || AlertOrigin.seenElsewhere(finding.tapUuids(), taps))) {
                    // An existing finding's stored taps are passed for exclusion from the alert
                    // origin, so the alert covers only the new locations. A new finding excludes
                    // none.
                    final List<UUID> alertedTaps = newFinding ? List.of() : finding.tapUuids();
                    // Reloaded so alert attributes carry the counts, names and taps after the
                    // activity just added.
                    spoofing.findDnsFindingById(handle, finding.id()).ifPresent(refreshed ->
                            raiseFindingAlert(refreshed, alertedTaps, organizationId, tenantId));
                }
            } catch (Exception e) {
                // A failing conflict is skipped so that the others of the run are still processed.
                LOG.error("Could not process DNS spoofing conflict [{}/{}] of tenant [{}/{}]. Skipping.",
                        conflict.serverAddress, conflict.spooferMac, organizationId, tenantId, e);
                handle.execute("ROLLBACK TO SAVEPOINT dns_spoofing_conflict");
            } finally {
                handle.execute("RELEASE SAVEPOINT dns_spoofing_conflict");
            }
        }

        // One call per exclusion with its run total; two conflicts matching exclusion 7 give
        // recordMatches(handle, 7, 2).
        for (Map.Entry<Long, Long> match : exclusionMatches.entrySet()) {
            spoofing.exclusions().recordMatches(handle, match.getKey(), match.getValue());
        }
    }

    /**
     * The spoofer's DNS replies for a resolver in a time range, each carrying the timestamp of the
     * owner reply that races it within {@link #RACE_WINDOW_SECONDS}. Answers are collapsed to
     * distinct values and the matching client query name is looked up on a best-effort basis.
     */
    private List<ForgedReply> readForgedReplies(Handle handle, List<UUID> taps, Conflict conflict,
                                                String ownerMac, DateTime after, DateTime until) {
        // CTE r holds both spoofer and owner replies, padded by the race window on both sides so
        // owner replies just outside (after, until] can still pair. Example: after 11:50:00 reads
        // from just after 11:49:55. Rows are distinct per tap, client, port, transaction,
        // timestamp and MAC, with non-null answer values collected. Only spoofer rows in (after,
        // until] are returned. IS NOT DISTINCT FROM lets missing transaction IDs match each other.
        // The name is the latest query from the same client, port and transaction in the preceding
        // 5 seconds.
        return handle.createQuery("WITH r AS (" +
                        "SELECT tap_uuid, client_address, client_port, client_mac, transaction_id, timestamp, server_mac, " +
                        "array_remove(array_agg(DISTINCT data_value), NULL) AS answers " +
                        "FROM dns_log " +
                        "WHERE tap_uuid IN (<taps>) " +
                        "AND dns_type = 'response' " +
                        "AND server_port = 53 " +
                        "AND server_address = :server_address::inet " +
                        "AND server_mac IN (:spoofer_mac, :owner_mac) " +
                        "AND timestamp > :after::timestamptz - :race_window::interval " +
                        "AND timestamp <= :until::timestamptz + :race_window::interval " +
                        "GROUP BY tap_uuid, client_address, client_port, client_mac, transaction_id, timestamp, server_mac" +
                        ") " +
                        "SELECT f.tap_uuid, host(f.client_address) AS client_address, f.client_port, f.client_mac, f.transaction_id, " +
                        "f.timestamp, f.answers, " +
                        "(SELECT MIN(o.timestamp) FROM r o " +
                        "WHERE o.server_mac = :owner_mac " +
                        "AND o.tap_uuid = f.tap_uuid " +
                        "AND o.client_address = f.client_address " +
                        "AND o.client_port = f.client_port " +
                        "AND o.transaction_id IS NOT DISTINCT FROM f.transaction_id " +
                        "AND o.timestamp >= f.timestamp - :race_window::interval " +
                        "AND o.timestamp <= f.timestamp + :race_window::interval) AS owner_timestamp, " +
                        "(SELECT q.data_value FROM dns_log q " +
                        "WHERE q.tap_uuid = f.tap_uuid " +
                        "AND q.dns_type = 'query' " +
                        "AND q.client_address = f.client_address " +
                        "AND q.client_port = f.client_port " +
                        "AND q.transaction_id IS NOT DISTINCT FROM f.transaction_id " +
                        "AND q.timestamp >= f.timestamp - :race_window::interval " +
                        "AND q.timestamp <= f.timestamp " +
                        "ORDER BY q.timestamp DESC LIMIT 1) AS name " +
                        "FROM r f " +
                        "WHERE f.server_mac = :spoofer_mac " +
                        "AND f.timestamp > :after " +
                        "AND f.timestamp <= :until " +
                        "ORDER BY f.timestamp ASC")
                .bindList("taps", taps)
                .bind("server_address", conflict.serverAddress)
                .bind("spoofer_mac", conflict.spooferMac)
                .bind("owner_mac", ownerMac)
                .bind("race_window", RACE_WINDOW_SECONDS + " seconds")
                .bind("after", after)
                .bind("until", until)
                .map((row, ctx) -> {
                    // A null SQL array becomes an empty list; otherwise the elements are read as a
                    // String array.
                    final Array answers = row.getArray("answers");
                    final Timestamp ownerTimestamp = row.getTimestamp("owner_timestamp");

                    // getInt would return 0 for SQL NULL, so the object is checked first and a
                    // missing transaction ID stays null.
                    final Integer transactionId = row.getObject("transaction_id") == null
                            ? null
                            : row.getInt("transaction_id");

                    return new ForgedReply(
                            UUID.fromString(row.getString("tap_uuid")),
                            row.getString("client_address"), row.getInt("client_port"),
                            row.getString("client_mac"), transactionId,
                            new DateTime(row.getTimestamp("timestamp")),
                            answers == null ? Collections.emptyList() : Arrays.asList((String[]) answers.getArray()),
                            ownerTimestamp == null ? null : new DateTime(ownerTimestamp),
                            row.getString("name")
                    );
                })
                .list();
    }

    /**
     * Returns the first entry, in the map's iteration order, whose matcher accepts a DNS match for
     * the resolver and spoofer. Returns null when none matches or the map is empty.
     */
    @Nullable
    private static SpoofingExclusionEntry findMatchingExclusion(
            Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> exclusions, Conflict conflict) {
        for (Map.Entry<SpoofingExclusionEntry, SpoofingExclusionMatcher> e : exclusions.entrySet()) {
            if (e.getValue().matches(SpoofingType.DNS, conflict.serverAddress, conflict.spooferMac)) {
                return e.getKey();
            }
        }

        return null;
    }

    /**
     * Builds string attributes from the reloaded finding. The alert origin is the finding's taps
     * minus the locations of alertedTaps.
     */
    private void raiseFindingAlert(DnsSpoofingFindingEntry finding, List<UUID> alertedTaps,
                                   UUID organizationId, UUID tenantId) {
        final Map<String, String> attributes = Maps.newHashMap();
        attributes.put("finding_uuid", finding.uuid().toString());
        attributes.put("server_address", finding.serverAddress());
        attributes.put("spoofer_mac", finding.spooferMac());
        attributes.put("owner_mac", finding.ownerMac());
        attributes.put("forged_count", String.valueOf(finding.forgedCount()));
        attributes.put("won_count", String.valueOf(finding.wonCount()));
        attributes.put("unanswered_count", String.valueOf(finding.unansweredCount()));
        attributes.put("name_count", String.valueOf(finding.nameCount()));
        // Names and answers are limited to the first 10: 25 names keep 10, 3 keep 3, and an empty
        // list joins to an empty string.
        attributes.put("names", String.join(",", finding.names().subList(0, Math.min(ALERT_SAMPLE, finding.names().size()))));
        attributes.put("answers", String.join(",", finding.answers().subList(0, Math.min(ALERT_SAMPLE, finding.answers().size()))));
        attributes.put("victim_count", String.valueOf(finding.victimCount()));

        tormera.getDetectionAlertService().raiseAlert(
                organizationId, tenantId, null,
                AlertOrigin.taps(finding.tapUuids()).excludingLocationsOf(alertedTaps),
                DetectionType.SPOOFING_DNS_NEW, Subsystem.ETHERNET,
                "DNS spoofing of resolver [" + finding.serverAddress() + "] by [" + finding.spooferMac() +
                        "] detected. The resolver's replies normally come from [" + finding.ownerMac() + "].",
                attributes, Set.of("finding_uuid")
        );
    }

    private static String identity(String serverAddress, String spooferMac) {
        return serverAddress + "/" + spooferMac;
    }

    /**
     * A resolver address on one tap that replied from more than one MAC in the detection window.
     */
    private record Candidate(UUID tap, String serverAddress) {
    }

    /**
     * One (resolver, spoofer) pair with its owner MAC and time range. taps is a mutable set shared
     * by the instances that replace each other while merging.
     */
    private record Conflict(String serverAddress, String spooferMac, String ownerMac, Set<UUID> taps,
                            DateTime firstSeen, DateTime lastSeen) {
    }

    /**
     * One spoofer reply row. Client MAC, transaction ID, owner timestamp and name may be absent in
     * the log and stay null.
     */
    private record ForgedReply(UUID tap, String clientAddress, int clientPort, @Nullable String clientMac,
                               @Nullable Integer transactionId, DateTime timestamp, List<String> answers,
                               @Nullable DateTime ownerTimestamp, @Nullable String name) {
    }

    /**
     * Forged replies to one client, port, transaction and name, merged with answers and taps
     * united and the earliest timestamp kept.
     */
    private static class Race {
        String clientAddress;
        String clientMac;
        String name;
        final Set<String> answers = Sets.newLinkedHashSet();
        final Set<UUID> taps = Sets.newLinkedHashSet();
        DateTime timestamp;
        // A race is won if a forged reply came before an owner reply. Without any owner reply
        // the race is unanswered instead.
        boolean won = false;
        boolean answered = false;
    }

    /**
     * Per-client-MAC tallies of one batch of races for one finding.
     */
    private static class Victim {
        String address;
        final Set<String> names = Sets.newLinkedHashSet();
        long forgedCount;
        long wonCount;
        long unansweredCount;
        DateTime firstSeen;
        DateTime lastSeen;
    }

}
