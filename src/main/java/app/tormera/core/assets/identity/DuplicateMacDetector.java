/*
 * Finds MAC addresses that several different TCP stacks used within one time window and records
 * each one as a duplicate-MAC finding for a tenant. A run takes a per-tenant advisory lock inside
 * a database transaction, then reads session rows grouped per MAC, fingerprint and IP version,
 * keeps the groups whose fingerprints conflict within an IP version, and either creates a finding
 * or widens an active one to cover its whole lifetime. Exclusions are matched before any finding
 * is written, and their hit counts are saved once the loop ends. Alerts are raised when
 * configured, for new findings and for active findings whose merged tap set passes
 * AlertOrigin.seenElsewhere. A replay entry point runs the same detection for consecutive past
 * windows under a budget.
 */
package app.tormera.core.assets.identity;

import app.tormera.core.TormeraNode;
import app.tormera.core.assets.identity.db.AssetIdentityExclusionEntry;
import app.tormera.core.assets.identity.db.DuplicateMacDestination;
import app.tormera.core.assets.identity.db.DuplicateMacFindingEntry;
import app.tormera.core.assets.identity.db.DuplicateMacStack;
import app.tormera.core.assets.profile.AssetProfileBatch;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.ethernet.l4.tcp.TcpSignature;
import app.tormera.core.taps.Tap;
import app.tormera.core.taps.intake.DetectionReplay;
import app.tormera.plugin.Subsystem;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.sql.Array;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;
import org.joda.time.DateTime;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * A duplicate MAC address is a single MAC address that has been observed used by several
 * distinct TCP stacks inside the same time window.
 *
 * Stacks are compared per IP version. Depending on the configuration, either any difference
 * in the fingerprints counts, or only a difference in the strong part of the signatures.
 */
public class DuplicateMacDetector {

    private static final Logger LOG = LogManager.getLogger(DuplicateMacDetector.class);

    /**
     * Caps on sample lists: source addresses and signatures are limited both by the SQL LIMIT and
     * again in Java, and tap lists only in Java.
     */
    private static final int MAXIMUM_SAMPLES = 10;
    private static final int MAXIMUM_TAP_SAMPLES = 25;
    /**
     * Only the busiest destinations are kept, ordered by session count, while destinationCount
     * still counts every distinct destination.
     */
    private static final int MAXIMUM_DESTINATIONS = 25;
    /**
     * A finding stores at most this many stacks, the ones with the most sessions, even when more
     * conflict.
     */
    private static final int MAXIMUM_STACKS = 10;

    /**
     * Parses the destinations column, which the query returns as JSON text.
     */
    private static final ObjectMapper OM = JsonMapper.builder().build();

    private final TormeraNode tormera;
    private final AssetIdentity identity;

    /**
     * One row per group of MAC, fingerprint and IP version. Because the SQL groups by fingerprint,
     * two rows for the same MAC and IP version always carry different fingerprint strings.
     */
    private record StackRow(
            String mac,
            String fingerprint,
            int ipVersion,
            long sessions,
            DateTime firstSeen,
            DateTime lastSeen,
            List<String> taps,
            List<String> sourceAddresses,
            List<DuplicateMacDestination> destinations,
            long destinationCount,
            int sourcePortMin,
            int sourcePortMax,
            List<String> signatures
    ) { }

    public DuplicateMacDetector(final TormeraNode tormera) {
        this.tormera = tormera;
        // The identity service is looked up once here and serves every run for findings and
        // exclusions.
        this.identity = tormera.getAssetsManager().identity();
    }

    public void runForTenant(final UUID organizationId, final UUID tenantId,
                             final AssetIdentityConfiguration config) {
        // Runs with the window ending now; the lock result is dropped, so a run skipped because
        // another node holds the lock is not reported to the caller.
        runForTenant(organizationId, tenantId, config, null);
    }

    /**
     * Replays the detection for a single tenant window by window, each window being
     * {@code duplicate_window_minutes} long, within the given budget.
     */
    public void replayForTenant(final UUID organizationId, final UUID tenantId,
                                final AssetIdentityConfiguration config,
                                final DetectionReplay.Budget budget) {
        // Each replayed window is handed to the moment-based run below, so the window ends at that
        // moment and reaches back duplicate_window_minutes.
        tormera.getTablesService().backfills().replay().replayWindows(
                "assets_duplicate_mac", organizationId, tenantId,
                () -> DetectionReplay.stepOf(config.duplicateWindowMinutes()),
                budget,
                moment -> runForTenant(organizationId, tenantId, config, moment)
        );
    }

    /**
     * @param moment When set, the detection window ends at that moment instead of now.
     * @return False if another node holds the lock for this tenant, true otherwise.
     */
    public boolean runForTenant(final UUID organizationId, final UUID tenantId,
                                final AssetIdentityConfiguration config,
                                @Nullable final DateTime moment) {
        // A disabled tenant counts as a successful run, and no lock is taken.
        if (!config.duplicateDetectionEnabled()) {
            LOG.debug("Duplicate MAC detection disabled for tenant [{}/{}]. Skipping.",
                    organizationId, tenantId);
            return true;
        }

        final List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId)
                .stream().map(Tap::uuid).collect(Collectors.toList());
        // With no taps there are no sessions to read, so the run ends early and reports success.
        if (taps.isEmpty()) {
            return true;
        }

        // Example: with a 30 minute window and a moment of 12:00, sessions starting from 11:30 up
        // to 12:00 inclusive are read.
        final DateTime until = moment == null ? DateTime.now() : moment;
        final DateTime since = until.minusMinutes(config.duplicateWindowMinutes());

        // The transaction lock serializes the run against other tormera nodes.
        return tormera.getDatabase().inTransaction(handle -> {
            // pg_try_advisory_xact_lock returns at once instead of waiting, and PostgreSQL
            // releases the lock when this transaction ends. The key includes organization and
            // tenant, so different tenants never block each other.
            final boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                    .bind("key", "assets_identity_duplicate:" + organizationId + ":" + tenantId)
                    .mapTo(Boolean.class).one();
            if (!locked) {
                // Another tormera node is running the detection for this tenant.
                LOG.debug("Duplicate MAC detection for tenant [{}/{}] is running on another " +
                        "node. Skipping.", organizationId, tenantId);
                return false;
            }

            // A null MAC reads every MAC of the tenant's taps in the window.
            final Map<String, List<StackRow>> byMac =
                    readStacks(handle, taps, since, until, config.duplicateMinimumSessions(), null);

            final Map<String, DuplicateMacFindingEntry> activeFindings = Maps.newHashMap();
            // Only findings returned for this window start are considered active, so a MAC without
            // one here gets a new finding.
            for (DuplicateMacFindingEntry finding
                    : identity.findActiveDuplicateFindingsOfTenant(handle, organizationId, tenantId, since)) {
                // A finding that was created after the moment of the run does not exist yet.
                if (finding.firstSeen().isAfter(until)) {
                    continue;
                }
                // If one MAC has several active findings, the last one returned wins.
                activeFindings.put(finding.mac(), finding);
            }

            final Map<AssetIdentityExclusionEntry, AssetIdentityExclusionMatcher> exclusions =
                    identity.exclusions().compileEnabled(handle, organizationId, tenantId);
            // Counts hits per exclusion id during the loop, so each exclusion is written once
            // after it.
            final Map<Long, Long> exclusionMatches = Maps.newHashMap();

            for (Map.Entry<String, List<StackRow>> entry : byMac.entrySet()) {
                final String mac = entry.getKey();
                // Only stacks whose IP version holds a real conflict remain; a MAC with a single
                // fingerprint per version ends up with an empty list.
                final List<StackRow> stacks = conflicting(entry.getValue(),
                        config.duplicateRequireStrongDifference());

                if (!AssetProfileBatch.isUsableMac(mac) || stacks.isEmpty()) {
                    continue;
                }

                handle.execute("SAVEPOINT duplicate_mac");
                try {
                    // Excluded MAC addresses are skipped and the match is counted for the exclusion.
                    final AssetIdentityExclusionEntry exclusion = AssetIdentityExclusions.findMatching(
                            exclusions, mac, AssetIdentityType.DUPLICATE_MAC);
                    if (exclusion != null) {
                        // Example: three MACs matching exclusion 7 leave the entry 7 to 3.
                        exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                        continue;
                    }

                    final DuplicateMacFindingEntry activeFinding = activeFindings.get(mac);

                    if (activeFinding == null) {
                        // The stack count and session sum cover every conflicting stack, even
                        // though toStacks stores at most ten of them. First and last seen take the
                        // earliest and latest times of all stacks, with the window bounds as
                        // fallback for an empty list.
                        final DuplicateMacFindingEntry created = identity.createDuplicateFinding(handle,
                                organizationId, tenantId, mac, toStacks(stacks), stacks.size(),
                                stacks.stream().mapToLong(StackRow::sessions).sum(),
                                tapsOf(stacks),
                                stacks.stream().map(StackRow::firstSeen).min(Comparator.naturalOrder())
                                        .orElse(since),
                                stacks.stream().map(StackRow::lastSeen).max(Comparator.naturalOrder())
                                        .orElse(until));
                        // The alert origin is built from the taps stored on the created finding.
                        if (config.duplicateAlertOnNew()) {
                            raiseFindingAlert(created, AlertOrigin.taps(created.tapUuids()),
                                    organizationId, tenantId);
                        }
                        continue;
                    }

                    // The stacks of this MAC address are re-read for the whole lifetime of the
                    // finding, so stacks seen earlier than the current window are still reported.
                    final DateTime lifetimeUntil = activeFinding.lastSeen().isAfter(until)
                            ? activeFinding.lastSeen() : until;

                    // The re-read is limited to this MAC and spans from the finding's first
                    // sighting to its last sighting or the window end, whichever is later.
                    List<StackRow> lifetime = conflicting(readStacks(handle, taps, activeFinding.firstSeen(),
                            lifetimeUntil, config.duplicateMinimumSessions(), mac)
                            .getOrDefault(mac, List.of()), config.duplicateRequireStrongDifference());

                    // If the wider range yields no conflict, the current window's stacks are
                    // stored instead, so the update never writes an empty stack list.
                    if (lifetime.isEmpty()) {
                        lifetime = stacks;
                    }

                    // Keeps the finding's earlier taps first in their stored order and appends
                    // newly seen ones without duplicates.
                    final Set<UUID> allTaps = Sets.newLinkedHashSet(activeFinding.tapUuids());
                    allTaps.addAll(tapsOf(lifetime));

                    // The first-seen time is not passed, so only stacks, counts, taps and last
                    // seen are updated.
                    identity.updateDuplicateFinding(handle, activeFinding.id(), toStacks(lifetime),
                            lifetime.size(), lifetime.stream().mapToLong(StackRow::sessions).sum(),
                            Lists.newArrayList(allTaps),
                            lifetime.stream().map(StackRow::lastSeen).max(Comparator.naturalOrder())
                                    .orElse(until));

                    // For an active finding an alert is raised only when AlertOrigin.seenElsewhere
                    // is true for the earlier and merged tap sets, and its origin leaves out the
                    // locations of the earlier taps.
                    if (config.duplicateAlertOnNew() && AlertOrigin.seenElsewhere(activeFinding.tapUuids(), allTaps)) {
                        raiseFindingAlert(activeFinding,
                                AlertOrigin.taps(allTaps).excludingLocationsOf(activeFinding.tapUuids()),
                                organizationId, tenantId);
                    }
                } catch (Exception e) {
                    // A failure for one MAC is logged and rolled back to its savepoint, and the
                    // loop moves on to the next MAC.
                    LOG.error("Could not process duplicate MAC [{}] of tenant [{}/{}]. Skipping.",
                            mac, organizationId, tenantId, e);
                    handle.execute("ROLLBACK TO SAVEPOINT duplicate_mac");
                } finally {
                    handle.execute("RELEASE SAVEPOINT duplicate_mac");
                }
            }

            // Runs after every MAC is processed, in the same transaction, with the summed count
            // per exclusion.
            for (Map.Entry<Long, Long> match : exclusionMatches.entrySet()) {
                identity.exclusions().recordMatches(handle, match.getKey(), match.getValue());
            }

            // True means this node held the lock and completed the run.
            return true;
        });
    }

    /**
     * Returns the stacks of all IP versions in which at least two stacks differ. Stacks of IP
     * versions without such a difference are dropped.
     */
    private static List<StackRow> conflicting(final List<StackRow> stacks,
                                              final boolean requireStrongDifference) {
        // Tree maps keep the IP versions in ascending order, so IPv4 stacks come before IPv6
        // stacks in the result.
        final Map<Integer, List<StackRow>> byVersion = Maps.newTreeMap();
        for (StackRow stack : stacks) {
            byVersion.computeIfAbsent(stack.ipVersion, k -> Lists.newArrayList()).add(stack);
        }

        // Example: fingerprints X and Y on IPv4 plus Z on IPv6 give {4: [X, Y], 6: [Z]}; only
        // version 4 conflicts, so only the two IPv4 stacks are returned.
        final Map<Integer, List<String>> fingerprints = Maps.newTreeMap();
        byVersion.forEach((ipVersion, rows) ->
                fingerprints.put(ipVersion, rows.stream().map(StackRow::fingerprint)
                        .collect(Collectors.toList())));

        final List<StackRow> result = Lists.newArrayList();
        for (Integer ipVersion : versionsWithDifferentStacks(fingerprints, requireStrongDifference)) {
            result.addAll(byVersion.get(ipVersion));
        }
        return result;
    }

    /**
     * Returns the IP versions for which at least two fingerprints differ. Fingerprints are
     * only compared within the same IP version.
     */
    public static Set<Integer> versionsWithDifferentStacks(final Map<Integer, List<String>> fingerprintsByVersion,
                                                           final boolean requireStrongDifference) {
        // A version with zero or one fingerprint never qualifies, since no pair exists to compare.
        final Set<Integer> result = Sets.newTreeSet();
        fingerprintsByVersion.forEach((ipVersion, fingerprints) -> {
            if (hasDifferentStacks(fingerprints, requireStrongDifference)) {
                result.add(ipVersion);
            }
        });
        return result;
    }

    /** @return The strong part of a fingerprint. */
    public static String strongPart(final String fingerprint) {
        // Delegates to TcpSignature.comparisonKey and adds no logic of its own.
        return TcpSignature.comparisonKey(fingerprint);
    }

    /**
     * @return True if any two of the given fingerprints describe a different stack.
     */
    public static boolean hasDifferentStacks(final List<String> fingerprints,
                                             final boolean requireStrongDifference) {
        // Compares every pair once and stops at the first differing pair, so the worst case is n
        // times n minus one halved comparisons.
        for (int i = 0; i < fingerprints.size(); i++) {
            for (int j = i + 1; j < fingerprints.size(); j++) {
                final String a = fingerprints.get(i);
                final String b = fingerprints.get(j);

                // Without the strong rule any string difference counts, and with it the pair
                // differs only when TcpSignature.sameStack is false. Since fingerprints from
                // readStacks are distinct per MAC and version, the plain rule flags every version
                // with at least two rows.
                final boolean different = requireStrongDifference
                        ? !TcpSignature.sameStack(a, b)
                        : !a.equals(b);
                if (different) {
                    return true;
                }
            }
        }

        // Reached for empty lists, single fingerprints and lists where all pairs match.
        return false;
    }

    private Map<String, List<StackRow>> readStacks(final Handle handle, final List<UUID> taps,
                                                   final DateTime since, final DateTime until,
                                                   final int minimumSessions,
                                                   @Nullable final String mac) {
        // Rows are grouped by MAC, keeping the query's order for each MAC.
        final Map<String, List<StackRow>> result = Maps.newHashMap();

        // Only TCP sessions with hop distance zero and non-null MAC and fingerprint, starting
        // within since and until inclusive, are counted. The HAVING clause drops groups with fewer
        // distinct sessions than the minimum. The destinations subquery first groups by session
        // key so that a session spread over several rows counts once, and takes the largest byte
        // total per session; with no destinations it yields an empty JSON array.
        final Query query = handle.createQuery("SELECT source_mac AS mac, fingerprint, " +
                        "ip_version, COUNT(DISTINCT untimed_session_key) AS sessions, " +
                        "MIN(start_time) AS first_seen, MAX(most_recent_segment_time) AS last_seen, " +
                        "array_agg(DISTINCT tap_uuid::text) AS taps, " +
                        "(SELECT array_agg(a.address) FROM (SELECT DISTINCT host(a2.source_address) AS address " +
                        "FROM l4_sessions a2 WHERE a2.tap_uuid IN (<taps>) AND a2.l4_type = 'TCP' " +
                        "AND a2.ip_hop_distance = 0 AND family(a2.source_address) = o.ip_version " +
                        "AND a2.source_mac = o.source_mac AND a2.fingerprint = o.fingerprint " +
                        "AND a2.start_time >= :since AND a2.start_time <= :until " +
                        "LIMIT :maximum_samples) a) AS source_addresses, " +
                        // Destinations count each session once, no matter how many rows
                        // the session has in l4_sessions.
                        "(SELECT COALESCE(jsonb_agg(jsonb_build_object('address', host(d.destination_address), " +
                        "'port', d.destination_port, 'sessions', d.n, 'bytes', d.bytes) ORDER BY d.n DESC), '[]'::jsonb) " +
                        "FROM (SELECT s.destination_address, s.destination_port, COUNT(*) AS n, SUM(s.bytes) AS bytes " +
                        "FROM (SELECT d2.untimed_session_key, d2.destination_address, d2.destination_port, " +
                        "MAX(COALESCE(d2.bytes_rx_count, 0) + COALESCE(d2.bytes_tx_count, 0)) AS bytes " +
                        "FROM l4_sessions d2 WHERE d2.tap_uuid IN (<taps>) AND d2.l4_type = 'TCP' " +
                        "AND d2.ip_hop_distance = 0 AND family(d2.source_address) = o.ip_version " +
                        "AND d2.source_mac = o.source_mac AND d2.fingerprint = o.fingerprint " +
                        "AND d2.start_time >= :since AND d2.start_time <= :until " +
                        "GROUP BY d2.untimed_session_key, d2.destination_address, d2.destination_port) s " +
                        "GROUP BY s.destination_address, s.destination_port " +
                        "ORDER BY n DESC LIMIT :maximum_destinations) d)::text AS destinations, " +
                        "COUNT(DISTINCT (destination_address, destination_port)) AS destination_count, " +
                        "MIN(source_port) AS source_port_min, MAX(source_port) AS source_port_max, " +
                        "(SELECT array_agg(g.signature) FROM (SELECT DISTINCT g2.signature FROM l4_sessions g2 " +
                        "WHERE g2.tap_uuid IN (<taps>) AND g2.l4_type = 'TCP' AND g2.ip_hop_distance = 0 " +
                        "AND family(g2.source_address) = o.ip_version AND g2.source_mac = o.source_mac " +
                        "AND g2.fingerprint = o.fingerprint AND g2.start_time >= :since " +
                        "AND g2.start_time <= :until AND g2.signature IS NOT NULL " +
                        "LIMIT :maximum_samples) g) AS signatures " +
                        "FROM (SELECT *, family(source_address) AS ip_version FROM l4_sessions " +
                        "WHERE tap_uuid IN (<taps>) AND l4_type = 'TCP' AND source_mac IS NOT NULL " +
                        "AND fingerprint IS NOT NULL AND ip_hop_distance = 0 " +
                        "AND start_time >= :since AND start_time <= :until " +
                        (mac == null ? "" : "AND source_mac = :mac ") + ") AS o " +
                        "GROUP BY source_mac, fingerprint, ip_version " +
                        "HAVING COUNT(DISTINCT untimed_session_key) >= :minimum_sessions");

        // The mac value is bound on every call, but the :mac placeholder only appears in the SQL
        // when a MAC was passed.
        query.bindList("taps", taps)
                .bind("since", since)
                .bind("until", until)
                .bind("minimum_sessions", minimumSessions)
                .bind("maximum_destinations", MAXIMUM_DESTINATIONS)
                .bind("maximum_samples", MAXIMUM_SAMPLES)
                .bind("mac", mac)
                .map((rs, ctx) -> new StackRow(
                        rs.getString("mac"),
                        rs.getString("fingerprint"),
                        rs.getInt("ip_version"),
                        rs.getLong("sessions"),
                        new DateTime(rs.getTimestamp("first_seen")),
                        new DateTime(rs.getTimestamp("last_seen")),
                        strings(rs.getArray("taps"), MAXIMUM_TAP_SAMPLES),
                        strings(rs.getArray("source_addresses"), MAXIMUM_SAMPLES),
                        OM.readValue(rs.getString("destinations"),
                                new TypeReference<List<DuplicateMacDestination>>() { }),
                        rs.getLong("destination_count"),
                        rs.getInt("source_port_min"),
                        rs.getInt("source_port_max"),
                        strings(rs.getArray("signatures"), MAXIMUM_SAMPLES)
                ))
                .forEach(row -> result.computeIfAbsent(row.mac, k -> Lists.newArrayList()).add(row));

        // Empty when no group reaches the session minimum.
        return result;
    }

    /**
     * A null array gives an empty list; null elements are skipped and elements beyond the maximum
     * are dropped.
     */
    private static List<String> strings(final Array array, final int maximum) throws SQLException {
        if (array == null) {
            return List.of();
        }

        final List<String> result = Lists.newArrayList();
        // Every element is converted with toString, so text and address values both end up as
        // strings.
        for (Object o : (Object[]) array.getArray()) {
            if (o != null && result.size() < maximum) {
                result.add(o.toString());
            }
        }
        return result;
    }

    /**
     * Converts rows into stored stacks, with timestamps written as DateTime strings.
     */
    private static List<DuplicateMacStack> toStacks(final List<StackRow> rows) {
        final List<DuplicateMacStack> result = Lists.newArrayList();

        for (StackRow row : rows) {
            result.add(new DuplicateMacStack(
                    row.fingerprint,
                    row.signatures,
                    row.sessions,
                    row.firstSeen.toString(),
                    row.lastSeen.toString(),
                    row.sourceAddresses,
                    row.destinations,
                    row.destinationCount,
                    row.sourcePortMin,
                    row.sourcePortMax,
                    row.taps
            ));
        }

        // Busiest stacks first, so the cut below keeps the stacks with the most sessions.
        result.sort(Comparator.comparingLong(DuplicateMacStack::sessions).reversed());

        // Example: twelve stacks are cut to the ten with the most sessions, copied into a new list
        // rather than returning a subList view.
        return result.size() > MAXIMUM_STACKS
                ? Lists.newArrayList(result.subList(0, MAXIMUM_STACKS))
                : result;
    }

    /**
     * Collects the tap UUIDs of all rows, without duplicates and in first-seen order.
     */
    private static List<UUID> tapsOf(final List<StackRow> rows) {
        final Set<UUID> taps = new LinkedHashSet<>();
        for (StackRow row : rows) {
            for (String tap : row.taps) {
                try {
                    // Strings that do not parse as a UUID are left out instead of failing the
                    // finding.
                    taps.add(UUID.fromString(tap));
                } catch (IllegalArgumentException e) {
                    // Values that are no valid UUID are skipped.
                }
            }
        }
        return Lists.newArrayList(taps);
    }

    /**
     * Builds the alert from the finding as passed in, so for an active finding the values are
     * those read before the update.
     */
    private void raiseFindingAlert(final DuplicateMacFindingEntry finding,
                                   final AlertOrigin origin,
                                   final UUID organizationId, final UUID tenantId) {
        final Map<String, String> attributes = Maps.newHashMap();
        attributes.put("finding_uuid", finding.uuid().toString());
        attributes.put("mac", finding.mac());
        attributes.put("stack_count", String.valueOf(finding.stackCount()));
        // Lists only the fingerprints of the stored stacks, which are at most ten, while
        // stack_count holds the full count.
        attributes.put("fingerprints", finding.stacks().stream()
                .map(DuplicateMacStack::fingerprint)
                .collect(Collectors.joining(", ")));
        attributes.put("session_count", String.valueOf(finding.sessionCount()));

        // The organization, tenant, origin and attributes are handed to the detection alert
        // service, together with a set holding the finding_uuid key.
        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                tenantId,
                null,
                origin,
                DetectionType.ASSETS_MAC_DUPLICATE,
                Subsystem.ETHERNET,
                "MAC address \"" + finding.mac() + "\" is used by "
                        + finding.stackCount() + " different TCP stacks at the same time.",
                attributes,
                Set.of("finding_uuid")
        );
    }

}
