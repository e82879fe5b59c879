/*
 * Finds hosts that answer LLMNR, NBT-NS or mDNS queries for many names, using the responder rows
 * stored for a tenant's taps. runForTenant runs a live pass or a replay pass. It optionally purges
 * old data, checks taps and configuration, then takes a per-tenant advisory lock inside one
 * transaction. It then calls readRows, aggregate and processResponders in that order. Rows are
 * grouped first by responder MAC and then by queried name, and poisonedNames applies per-protocol
 * name thresholds. processResponders opens or extends one active finding per responder MAC, writes
 * victims and activity, counts exclusion matches and raises alerts. replayForTenant feeds past
 * moments into the same path, and those runs skip retention.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.ethernet.spoofing.db.NameResolutionSpoofingFindingEntry;
import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;
import app.tormera.core.rest.resources.taps.reports.tables.nameres.NameResolutionVictimReport;
import app.tormera.core.taps.Tap;
import app.tormera.core.taps.intake.DetectionReplay;
import app.tormera.core.util.MetricNames;
import app.tormera.plugin.Subsystem;

import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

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
 * Detects name resolution poisoning (LLMNR/NBT-NS/mDNS spoofing) from the persisted responder rows.
 */
public class NameResolutionSpoofingDetector {

    private static final Logger LOG = LogManager.getLogger(NameResolutionSpoofingDetector.class);

    /**
     * Maximum number of names kept on a finding; once the stored set reaches it, new names are
     * ignored.
     */
    private static final int NAMES_LIMIT = 500;
    /**
     * Maximum number of distinct names recorded for one victim within a single run.
     */
    private static final int VICTIM_NAMES_LIMIT = 50;
    /**
     * Number of names copied into the alert's names attribute; the full count travels separately
     * as name_count.
     */
    private static final int ALERT_NAMES_SAMPLE = 10;

    private final TormeraNode tormera;
    private final Spoofing spoofing;
    private final Timer runTimer;

    /**
     * One name_resolution_responses row as read. answerAddresses and victims are decoded from JSON
     * text columns, and tap is the tap that reported the row.
     */
    private record Row(String protocol, String responderMac, String responderAddress, String name,
                       List<String> answerAddresses, long responseCount, long unicastCount,
                       List<NameResolutionVictimReport> victims, DateTime firstSeen, DateTime lastSeen,
                       UUID tap) {}

    /**
     * Everything one responder answered for one name. Protocols and answer addresses are unions
     * over its rows, and linked collections keep first-seen order.
     */
    private static class NameActivity {
        final Set<String> protocols = Sets.newLinkedHashSet();
        final Set<String> answerAddresses = Sets.newLinkedHashSet();
        final List<Row> rows = Lists.newArrayList();
    }

    /**
     * Per-MAC accumulator. ownAddresses collects every responder_address seen under the MAC, so a
     * single responder can carry several addresses.
     */
    private static class ResponderActivity {
        final String mac;
        final Set<String> ownAddresses = Sets.newLinkedHashSet();
        final Map<String, NameActivity> names = Maps.newLinkedHashMap();

        ResponderActivity(final String mac) {
            this.mac = mac;
        }
    }

    /**
     * Per-victim-MAC accumulator for one responder within one run. address keeps the first
     * non-null value, and responseCount is filled after the per-tap maxima are known.
     */
    private static class Victim {
        String address;
        final Set<String> names = Sets.newLinkedHashSet();
        long responseCount;
        DateTime firstSeen;
        DateTime lastSeen;
    }

    public NameResolutionSpoofingDetector(final TormeraNode tormera) {
        this.tormera = tormera;
        this.spoofing = tormera.getEthernet().spoofing();
        this.runTimer = tormera.getMetrics().timer(MetricNames.SPOOFING_NAMERES_DETECTION_RUN_TIMER);
    }

    /** Replays detection over past windows, stepping by the configured detection window. */
    public void replayForTenant(final UUID organizationId,
                                final UUID tenantId,
                                final DetectionReplay.Budget budget) {
        // The step supplier reads the detection window from configuration, so replay moments are
        // spaced one window apart. Each moment goes through the three-argument runForTenant.
        tormera.getTablesService().backfills().replay().replayWindows("spoofing_nameres",
                organizationId, tenantId,
                () -> DetectionReplay.stepOf(
                        spoofing.getConfiguration(organizationId, tenantId).nameresDetectionWindowMinutes()),
                budget, moment -> runForTenant(organizationId, tenantId, moment));
    }

    public void runForTenant(final UUID organizationId, final UUID tenantId) {
        // A null moment means a live run ending now; the lock result is discarded here.
        runForTenant(organizationId, tenantId, null);
    }

    /** Returns {@code false} when another node was already detecting this tenant. */
    public boolean runForTenant(final UUID organizationId, final UUID tenantId,
                                @Nullable final DateTime moment) {
        // A replay moment ends the window at that moment instead of now and skips retention.
        final DateTime until = moment == null ? DateTime.now() : moment;

        final SpoofingConfiguration config = spoofing.getConfiguration(organizationId, tenantId);

        // Retention applies regardless of whether detection is enabled so stale rows never linger, and
        // only on live runs: it derives its cutoff from real time and would wipe the very lookback a
        // replay reads.
        if (moment == null) {
            // Deletes findings older than the findings retention period, measured from real time.
            spoofing.retentionCleanNameResolutionFindings(organizationId, tenantId,
                    DateTime.now().minusDays(config.nameresRetentionTimeDays()));
            // Response rows are purged for every tap UUID of the tenant, including deleted taps,
            // so rows of removed taps age out too.
            spoofing.retentionCleanNameResolutionResponses(
                    tormera.getTapManager().findAllTapUuidsIncludingDeleted(organizationId, tenantId),
                    DateTime.now().minusDays(config.nameresResponsesRetentionTimeDays()));
        }

        // Detection reads only the tenant's current taps, unlike the retention step above.
        final List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId).stream()
                .map(Tap::uuid)
                .collect(Collectors.toList());

        if (taps.isEmpty()) {
            LOG.debug("Tenant [{}/{}] has no taps. Skipping name resolution spoofing detection.", organizationId, tenantId);
            // Returning true marks the moment as handled even though there was nothing to read.
            return true;
        }

        if (!config.nameresDetectionEnabled()) {
            LOG.debug("Name resolution spoofing detection disabled for tenant [{}/{}]. Skipping.", organizationId, tenantId);
            // A resolved decision: the source is done for this moment.
            return true;
        }

        // The window spans the windowMinutes that end at until, inclusive at both ends. For
        // example, a 15-minute window at 12:00 reads rows whose last_seen falls between 11:45 and
        // 12:00.
        final DateTime since = until.minusMinutes(config.nameresDetectionWindowMinutes());

        try (Timer.Context ignored = runTimer.time()) {
            // Lock, reads and all writes share one transaction, so the advisory lock is released
            // at commit or rollback and never outlives the run.
            return tormera.getDatabase().inTransaction(handle -> {
                // At most one node per tenant runs detection at a time. The lock is held until the
                // transaction ends; other nodes skip instead of waiting.
                final boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                        .bind("key", "spoofing_nameres_detection:" + organizationId + ":" + tenantId)
                        .mapTo(Boolean.class).one();
                if (!locked) {
                    LOG.debug("Name resolution spoofing detection for tenant [{}/{}] is running on another node. Skipping.",
                            organizationId, tenantId);
                    // false tells replay callers that another node held the tenant's lock for this
                    // moment.
                    return false;
                }

                // Because readRows orders by last_seen ascending, map insertion order follows each
                // responder's and name's earliest-ending row.
                final Map<String, ResponderActivity> responders = aggregate(readRows(handle, taps, since, until));
                LOG.debug("Analyzing [{}] name resolution responders of tenant [{}/{}].",
                        responders.size(), organizationId, tenantId);

                processResponders(handle, responders, config, since, until, organizationId, tenantId);
                return true;
            });
        }
    }

    private List<Row> readRows(final Handle handle,
                               final List<UUID> taps,
                               final DateTime since,
                               final DateTime until) {
        // host() turns the inet column into a bare address string without a mask, so it compares
        // as plain text with the answer addresses.
        return handle.createQuery("SELECT protocol, responder_mac, host(responder_address) AS responder_address, " +
                        "name, answer_addresses, response_count, unicast_count, victims, first_seen, last_seen, " +
                        "tap_uuid FROM name_resolution_responses " +
                        "WHERE tap_uuid IN (<taps>) AND last_seen >= :since AND last_seen <= :until " +
                        "ORDER BY last_seen ASC")
                .bindList("taps", taps)
                .bind("since", since)
                .bind("until", until)
                .map((rs, ctx) -> new Row(
                        rs.getString("protocol"),
                        rs.getString("responder_mac"),
                        rs.getString("responder_address"),
                        rs.getString("name"),
                        NameResolutionJson.parseStrings(rs.getString("answer_addresses")),
                        rs.getLong("response_count"),
                        rs.getLong("unicast_count"),
                        NameResolutionJson.parseVictims(rs.getString("victims")),
                        new DateTime(rs.getTimestamp("first_seen")),
                        new DateTime(rs.getTimestamp("last_seen")),
                        UUID.fromString(rs.getString("tap_uuid"))))
                .list();
    }

    /**
     * Groups rows by responder MAC and then by name, unioning protocols and answer addresses. Rows
     * are kept per name for later counting.
     */
    private static Map<String, ResponderActivity> aggregate(final List<Row> rows) {
        final Map<String, ResponderActivity> responders = Maps.newLinkedHashMap();

        for (final Row row : rows) {
            final ResponderActivity responder = responders.computeIfAbsent(row.responderMac, ResponderActivity::new);
            responder.ownAddresses.add(row.responderAddress);

            final NameActivity name = responder.names.computeIfAbsent(row.name, k -> new NameActivity());
            name.protocols.add(row.protocol);
            name.answerAddresses.addAll(row.answerAddresses);
            name.rows.add(row);
        }

        return responders;
    }

    private void processResponders(final Handle handle,
                                   final Map<String, ResponderActivity> responders,
                                   final SpoofingConfiguration config,
                                   final DateTime since,
                                   final DateTime until,
                                   final UUID organizationId,
                                   final UUID tenantId) {
        // With no rows in the window, nothing is read from findings or exclusions, and no
        // exclusion matches are recorded.
        if (responders.isEmpty()) {
            return;
        }

        // Active findings of the tenant within the analyzed window, keyed by responder MAC.
        final Map<String, NameResolutionSpoofingFindingEntry> activeFindings = Maps.newHashMap();
        // The query is given since, and findings that started after until are dropped here. This
        // matters on replay, where later findings already exist. When two active findings share a
        // MAC, the later one in the list overwrites the earlier.
        for (final NameResolutionSpoofingFindingEntry finding
                : spoofing.findActiveNameResolutionFindingsOfTenant(handle, organizationId, tenantId, since)) {
            if (finding.firstSeen().isAfter(until)) {
                // Findings that started after the analyzed window are not part of it.
                continue;
            }
            activeFindings.put(finding.responderMac(), finding);
        }

        final Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> exclusions =
                spoofing.exclusions().compileEnabled(handle, organizationId, tenantId);
        // Matches are counted per exclusion id and written once after all responders are
        // processed.
        final Map<Long, Long> exclusionMatches = Maps.newHashMap();

        for (final ResponderActivity responder : responders.values()) {
            // Any exception is caught per responder, so a failure is logged and processing moves
            // on to the next MAC.
            handle.execute("SAVEPOINT name_resolution_responder");
            try {
                // Names on a protocol that reaches its name threshold count as poisoned.
                final Map<String, NameActivity> poisoned = poisonedNames(responder, config);
                if (poisoned.isEmpty()) {
                    continue;
                }

                // Excluded responders file no findings; only the match is counted.
                final SpoofingExclusionEntry exclusion = findMatchingExclusion(exclusions, responder);
                // The first matching exclusion claims the responder. No finding is created or
                // updated and no alert is raised for it.
                if (exclusion != null) {
                    exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                    continue;
                }

                // Earliest first_seen and latest last_seen over every poisoned row, regardless of
                // the countAfter filter applied below.
                DateTime firstSeen = null;
                DateTime lastSeen = null;
                for (final NameActivity activity : poisoned.values()) {
                    for (final Row row : activity.rows) {
                        firstSeen = (firstSeen == null || row.firstSeen.isBefore(firstSeen)) ? row.firstSeen : firstSeen;
                        lastSeen = (lastSeen == null || row.lastSeen.isAfter(lastSeen)) ? row.lastSeen : lastSeen;
                    }
                }

                // At most one finding exists per MAC during this run, since responders are keyed
                // by MAC.
                NameResolutionSpoofingFindingEntry finding = activeFindings.get(responder.mac);
                final boolean newFinding = finding == null;
                // Only rows seen after the finding's last recorded activity are counted.
                final DateTime countAfter;

                if (newFinding) {
                    finding = spoofing.createNameResolutionFinding(handle, organizationId, tenantId,
                            responder.mac, firstSeen, lastSeen);
                    activeFindings.put(responder.mac, finding);
                    // One millisecond before since lets rows whose last_seen equals since pass the
                    // strict isAfter test below.
                    countAfter = since.minusMillis(1);
                } else {
                    // Rows whose last_seen is at or before the finding's stored lastSeen were
                    // counted by an earlier run and are skipped. For example, with a stored 12:05,
                    // a 12:05 row is skipped and a 12:06 row is counted.
                    countAfter = finding.lastSeen();
                }

                // Within a name, counts are summed per tap and the maximum across taps is taken (to avoid
                // counting the same event twice); the results are then summed across names.

                long responseCount = 0;
                // Worked example: name A has rows of 3 and 2 responses on tap 1 and 4 on tap 2,
                // giving max(5, 4) = 5. Name B has 1 on tap 1. The total is 5 + 1 = 6.
                long unicastCount = 0;
                final Set<UUID> taps = Sets.newLinkedHashSet();

                // Protocols start from those already stored on the finding, so the list only
                // grows.
                final Set<String> protocols = Sets.newLinkedHashSet(finding.protocols());
                final Map<String, Victim> victims = Maps.newLinkedHashMap();

                for (final Map.Entry<String, NameActivity> entry : poisoned.entrySet()) {
                    protocols.addAll(entry.getValue().protocols);

                    final Map<UUID, long[]> countsPerTap = Maps.newHashMap();
                    final Map<String, Map<UUID, Long>> victimCountsPerTap = Maps.newHashMap();

                    for (final Row row : entry.getValue().rows) {
                        if (!row.lastSeen.isAfter(countAfter)) {
                            continue;
                        }
                        // Index 0 holds responses and index 1 holds unicast responses, summed per
                        // tap for this name.
                        final long[] counts = countsPerTap.computeIfAbsent(row.tap, k -> new long[2]);
                        counts[0] += row.responseCount;
                        counts[1] += row.unicastCount;
                        taps.add(row.tap);

                        // Victims aggregate per tap, like counts; overall victim first/last-seen stays an
                        // overall min/max, and the per-tap maximum is taken below.
                        for (final NameResolutionVictimReport v : row.victims) {
                            // Victims are keyed by MAC across all poisoned names of this
                            // responder, so one victim can collect several names.
                            final Victim victim = victims.computeIfAbsent(v.mac(), k -> new Victim());
                            if (victim.address == null) {
                                victim.address = v.address();
                            }
                            if (victim.names.size() < VICTIM_NAMES_LIMIT) {
                                victim.names.add(entry.getKey());
                            }
                            // Victim counts are summed per tap and per name, then reduced to a
                            // per-tap maximum after the name's rows are done.
                            victimCountsPerTap.computeIfAbsent(v.mac(), k -> Maps.newHashMap())
                                    .merge(row.tap, v.count(), Long::sum);
                            victim.firstSeen = (victim.firstSeen == null || v.firstSeen().isBefore(victim.firstSeen))
                                    ? v.firstSeen() : victim.firstSeen;
                            victim.lastSeen = (victim.lastSeen == null || v.lastSeen().isAfter(victim.lastSeen))
                                    ? v.lastSeen() : victim.lastSeen;
                        }
                    }

                    // orElse(0) applies when every row of the name fell at or before countAfter.
                    responseCount += countsPerTap.values().stream().mapToLong(c -> c[0]).max().orElse(0);
                    unicastCount += countsPerTap.values().stream().mapToLong(c -> c[1]).max().orElse(0);

                    for (final Map.Entry<String, Map<UUID, Long>> v : victimCountsPerTap.entrySet()) {
                        // get never returns null because every MAC in victimCountsPerTap was
                        // created in victims during the same row loop.
                        victims.get(v.getKey()).responseCount += v.getValue().values().stream()
                                .mapToLong(Long::longValue).max().orElse(0);
                    }
                }

                // The finding's name set is capped; names beyond the cap are dropped.
                final Set<String> names = Sets.newLinkedHashSet(finding.names());
                for (final String name : poisoned.keySet()) {
                    if (names.size() >= NAMES_LIMIT) {
                        break;
                    }
                    names.add(name);
                }

                // Responder addresses accumulate across runs as a union with the stored list.
                final Set<String> addresses = Sets.newLinkedHashSet(finding.responderAddresses());
                addresses.addAll(responder.ownAddresses);

                final List<Spoofing.NameResolutionVictimRecord> victimRecords = Lists.newArrayList();
                for (final Map.Entry<String, Victim> v : victims.entrySet()) {
                    victimRecords.add(new Spoofing.NameResolutionVictimRecord(
                            v.getKey(), v.getValue().address, Lists.newArrayList(v.getValue().names),
                            v.getValue().responseCount, v.getValue().firstSeen, v.getValue().lastSeen));
                }
                // Only victims seen in rows after countAfter are passed; an empty list is passed
                // when none were.
                spoofing.upsertNameResolutionVictims(handle, finding.id(), victimRecords);

                // finding still holds the values from before this update, so its tapUuids are the
                // previously seen taps. That lets the alert check below compare them against this
                // run's taps.
                spoofing.addNameResolutionFindingActivity(handle, finding.id(),
                        Lists.newArrayList(addresses), Lists.newArrayList(protocols),
                        Lists.newArrayList(names), responseCount, unicastCount,
                        finding.tapUuids(), taps, lastSeen);

                // A finding alerts the first time it opens and again when seen on a tap that has not
                // seen it before. Steady-state updates stay quiet.
                if (config.nameresAlertOnNew()
                        && (newFinding || AlertOrigin.seenElsewhere(finding.tapUuids(), taps))) {
                    // New findings alert for all taps; otherwise the taps that already saw the finding
                    // are excluded.
                    final List<UUID> alertedTaps = newFinding ? List.of() : finding.tapUuids();
                    // Re-read so the alert reflects the activity recorded above.
                    spoofing.findNameResolutionFindingById(handle, finding.id())
                            .ifPresent(refreshed -> raiseFindingAlert(refreshed, alertedTaps, organizationId, tenantId));
                }
            } catch (Exception e) {
                // Logged with the exception and rolled back to its savepoint; the loop continues
                // with the next responder inside the same transaction.
                LOG.error("Could not process name resolution responder [{}] of tenant [{}/{}]. Skipping.",
                        responder.mac, organizationId, tenantId, e);
                handle.execute("ROLLBACK TO SAVEPOINT name_resolution_responder");
            } finally {
                handle.execute("RELEASE SAVEPOINT name_resolution_responder");
            }
        }

        for (final Map.Entry<Long, Long> match : exclusionMatches.entrySet()) {
            // One call per exclusion id, carrying the number of responders it matched in this run.
            spoofing.exclusions().recordMatches(handle, match.getKey(), match.getValue());
        }
    }

    private static Map<String, NameActivity> poisonedNames(final ResponderActivity responder,
                                                           final SpoofingConfiguration config) {
        // Names are grouped per protocol, once for all names and once for names whose answers point at
        // the responder's own addresses. Thresholds apply per protocol.

        final Map<String, Map<String, NameActivity>> selfPointingByProtocol = Maps.newHashMap();
        final Map<String, Map<String, NameActivity>> allByProtocol = Maps.newHashMap();
        // Distinct answers are counted across every name and protocol of the responder, not per
        // protocol.
        final Set<String> distinctAnswers = Sets.newHashSet();

        for (final Map.Entry<String, NameActivity> entry : responder.names.entrySet()) {
            final NameActivity activity = entry.getValue();
            distinctAnswers.addAll(activity.answerAddresses);

            // Self-pointing means at least one answer address string equals one of the responder's
            // own address strings.
            final boolean selfPointing = !Collections.disjoint(activity.answerAddresses, responder.ownAddresses);

            for (final String protocol : activity.protocols) {
                allByProtocol.computeIfAbsent(protocol, k -> Maps.newLinkedHashMap()).put(entry.getKey(), activity);

                if (selfPointing) {
                    selfPointingByProtocol.computeIfAbsent(protocol, k -> Maps.newLinkedHashMap())
                            .put(entry.getKey(), activity);
                }
            }
        }

        final Map<String, NameActivity> result = Maps.newLinkedHashMap();
        for (final Map.Entry<String, Map<String, NameActivity>> entry : selfPointingByProtocol.entrySet()) {
            if (entry.getValue().size() >= threshold(entry.getKey(), config)) {
                result.putAll(entry.getValue());
            }
        }

        // Without self-pointing names reaching a threshold, all names only count when the answers point
        // at no more than two distinct addresses.
        if (result.isEmpty() && distinctAnswers.size() <= 2) {
            for (final Map.Entry<String, Map<String, NameActivity>> entry : allByProtocol.entrySet()) {
                if (entry.getValue().size() >= threshold(entry.getKey(), config)) {
                    result.putAll(entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * The protocol string must equal an enum constant name exactly, because valueOf is
     * case-sensitive.
     */
    private static int threshold(final String protocol, final SpoofingConfiguration config) {
        try {
            return switch (NameResolutionProtocol.valueOf(protocol)) {
                case LLMNR -> config.nameresLlmnrNameThreshold();
                case NBTNS -> config.nameresNbtnsNameThreshold();
                case MDNS -> config.nameresMdnsNameThreshold();
            };
        } catch (IllegalArgumentException e) {
            return Integer.MAX_VALUE; // unknown protocols can never trip detection
        }
    }

    /**
     * Returns the first entry in the map's iteration order whose matcher accepts the responder's
     * MAC or addresses, or null when none does.
     */
    @Nullable
    private static SpoofingExclusionEntry findMatchingExclusion(final Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> exclusions,
                                                                final ResponderActivity responder) {
        for (final Map.Entry<SpoofingExclusionEntry, SpoofingExclusionMatcher> e : exclusions.entrySet()) {
            if (SpoofingExclusions.matchesNameResolutionResponder(e.getValue(), responder.ownAddresses, responder.mac)) {
                return e.getKey();
            }
        }

        return null;
    }

    private void raiseFindingAlert(final NameResolutionSpoofingFindingEntry finding,
                                   final List<UUID> alertedTaps,
                                   final UUID organizationId,
                                   final UUID tenantId) {
        // Display labels for the alert message; protocol strings unknown to the enum are shown
        // unchanged.
        final List<String> protocols = finding.protocols().stream()
                .map(p -> {
                    try {
                        return NameResolutionProtocol.valueOf(p).getHumanReadable();
                    } catch (IllegalArgumentException e) {
                        return p;
                    }
                })
                .toList();

        final Map<String, String> attributes = Maps.newHashMap();
        // finding is the re-read entry, so counts and lists include the activity written in this
        // run.
        attributes.put("finding_uuid", finding.uuid().toString());
        attributes.put("responder_mac", finding.responderMac());
        attributes.put("responder_addresses", String.join(",", finding.responderAddresses()));
        attributes.put("protocols", String.join(",", finding.protocols()));
        attributes.put("name_count", String.valueOf(finding.nameCount()));
        // Taking min with the list size keeps subList in range when the finding has fewer than ten
        // names.
        attributes.put("names", String.join(",", finding.names().subList(0, Math.min(ALERT_NAMES_SAMPLE, finding.names().size()))));
        attributes.put("response_count", String.valueOf(finding.responseCount()));
        attributes.put("victim_count", String.valueOf(finding.victimCount()));

        // The origin covers the finding's taps minus the locations of taps that already saw it.
        // For a new finding the exclusion list is empty, so every tap is included.
        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                tenantId,
                null,
                AlertOrigin.taps(finding.tapUuids()).excludingLocationsOf(alertedTaps),
                DetectionType.SPOOFING_NAME_RESOLUTION_POISONING,
                Subsystem.ETHERNET,
                "Name resolution poisoning by [" + finding.responderMac() + "] detected. It answered [" +
                        finding.nameCount() + "] names over " + String.join(", ", protocols) + ".",
                attributes,
                Set.of("finding_uuid")
        );
    }

}
