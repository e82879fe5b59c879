/*
 * Finds MAC addresses that claim an IPv4 or IPv6 address that an earlier MAC address already
 * claimed and is still heard using, and records each case as a finding with counts, victims and
 * alerts. runForTenant takes a per-tenant transaction lock, reads ARP conflicts from arp_packets
 * and NDP conflicts from ndp_messages over the detection window and the owner lookback, and passes
 * them to processConflicts. For each conflict that no exclusion matches, processConflicts reuses
 * or creates a finding, adds the counts and victims seen since the finding was last counted, and
 * may raise an alert. replayForTenant runs the same path over past moments.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.ethernet.spoofing.db.ArpSpoofingFindingEntry;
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

import java.sql.Timestamp;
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
 * Detects ARP and NDP spoofing: An address that is claimed by a second MAC address while the
 * first claimant (the owner) is still being heard.
 * <p>
 * ARP claims are compared across all taps of a tenant. NDP claims on link-local addresses are
 * only compared within the tap that saw them, all other NDP claims across all taps of the tenant.
 */
public class ArpSpoofingDetector {

    private static final Logger LOG = LogManager.getLogger(ArpSpoofingDetector.class);

    /** Upper limit of NDP conflicts judged in a single run. */
    private static final int MAX_NDP_CONFLICTS_PER_RUN = 500;

    /** How far apart an advertisement and the solicitation that would have asked for it may be. */
    private static final int SOLICITATION_WINDOW_SECONDS = 5;

    /**
     * Neither the broadcast MAC nor the null MAC is accepted as a claimant or as a victim. Both
     * are bound into the queries as parameters.
     */
    private static final String BROADCAST_MAC = "FF:FF:FF:FF:FF:FF";
    private static final String NULL_MAC = "00:00:00:00:00:00";

    /**
     * An NDP advertisement sent to this destination is counted as a broadcast and not as
     * unsolicited, in the same way as an ARP reply to the broadcast MAC.
     */
    private static final String ALL_NODES_ADDRESS = "ff02::1";

    // NDP messages as claims: the claimed address and MAC, whether it is an advertisement and whom it was sent to.
    static final String NDP_CLAIMS = "SELECT tap_uuid, first_seen, last_seen, packet_count, CASE WHEN message_type = 'NEIGHBOR_ADVERTISEMENT' THEN target_address ELSE source_address END AS address, CASE WHEN message_type = 'NEIGHBOR_ADVERTISEMENT' THEN COALESCE(target_link_layer_address, source_mac) ELSE COALESCE(source_link_layer_address, source_mac) END AS mac, message_type = 'NEIGHBOR_ADVERTISEMENT' AS reply, COALESCE(solicited, false) AS solicited, destination_mac AS target_mac, destination_address AS target_address FROM ndp_messages WHERE tap_uuid IN (<taps>) AND hop_limit = 255 AND last_seen > :after AND last_seen <= :until";

    private final TormeraNode tormera;
    /**
     * Spoofing service of the Ethernet subsystem. It supplies the tenant configuration and the
     * exclusions, and it stores findings, victims and counts.
     */
    private final Spoofing spoofing;
    /**
     * Times the whole transaction of runForTenant, including runs that return early because
     * another node holds the lock.
     */
    private final Timer runTimer;

    public ArpSpoofingDetector(TormeraNode tormera) {
        this.tormera = tormera;
        this.spoofing = tormera.getEthernet().spoofing();
        this.runTimer = tormera.getMetrics().timer(MetricNames.SPOOFING_ARP_DETECTION_RUN_TIMER);
    }

    /**
     * A MAC address claiming an address that another MAC address, the owner, claimed first within
     * the lookback. The link tap is set for link-local NDP claims, which are only compared within one tap.
     */
    private record Conflict(String address,
                            String spooferMac,
                            String ownerMac,
                            DateTime spooferFirstSeen,
                            DateTime spooferLastSeen,
                            boolean ndp,
                            @Nullable UUID linkTap) {}

    /**
     * Counts that one run adds to a finding, taken from a single aggregate query over the
     * spoofer's and owner's claims for the address. taps holds the taps that saw the spoofer.
     * lastSeen is null when the spoofer sent nothing in the counted range.
     */
    private record Increment(long claimCount,
                             long replyCount,
                             long unsolicitedCount,
                             long broadcastCount,
                             long ownerClaimCount,
                             Set<UUID> taps,
                             @Nullable DateTime lastSeen) {}

    /**
     * Replays detection over past moments, stepping by the configured detection window. Retention
     * cleaning is skipped for replayed moments.
     */
    public void replayForTenant(UUID organizationId, UUID tenantId, DetectionReplay.Budget budget) {
        // Each replayed moment calls runForTenant with a non-null evaluatedAt, so that moment
        // becomes the window's end. The step comes from the tenant's arpDetectionWindowMinutes, so
        // consecutive replayed windows follow each other the same way live runs do.
        tormera.getTablesService().backfills().replay().replayWindows("spoofing_arp", organizationId, tenantId,
                () -> DetectionReplay.stepOf(spoofing.getConfiguration(organizationId, tenantId).arpDetectionWindowMinutes()),
                budget,
                moment -> runForTenant(organizationId, tenantId, moment));
    }

    public void runForTenant(UUID organizationId, UUID tenantId) {
        // A live run: the window ends at the current time and retention cleaning takes place.
        runForTenant(organizationId, tenantId, null);
    }

    /**
     * @param evaluatedAt The window's end: A moment being replayed, or null for the present.
     *                    A disabled tenant is skipped either way.
     */
    public boolean runForTenant(UUID organizationId, UUID tenantId, @Nullable DateTime evaluatedAt) {
        // Every window bound below is derived from this moment, so a replay sees only traffic up
        // to the replayed moment.
        DateTime until = evaluatedAt == null ? DateTime.now() : evaluatedAt;
        SpoofingConfiguration config = spoofing.getConfiguration(organizationId, tenantId);

        // Retention runs only on live runs, and its cutoff is measured from the real current time,
        // not from the evaluated moment. It runs before the enabled check, so old findings of a
        // tenant with detection switched off still age out.
        if (evaluatedAt == null) {
            spoofing.retentionCleanArpFindings(organizationId, tenantId, DateTime.now().minusDays(config.arpRetentionTimeDays()));
        }

        if (!config.arpDetectionEnabled()) {
            LOG.debug("ARP spoofing detection disabled for tenant [{}/{}]. Skipping.", organizationId, tenantId);
            // A skipped tenant returns true, the same value as a completed run. Only a lost lock
            // returns false.
            return true;
        }

        // Each query in this run is limited to these taps through the bound list <taps>.
        List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId).stream()
                .map(Tap::uuid)
                .collect(Collectors.toList());

        // With no taps there is no traffic to read, so the run ends before any transaction or lock
        // is taken.
        if (taps.isEmpty()) {
            LOG.debug("Tenant [{}/{}] has no taps. Skipping ARP spoofing detection.", organizationId, tenantId);
            return true;
        }

        // Example: with a 5-minute window and a 24-hour lookback, a run at 12:00 judges traffic
        // from 11:55 to 12:00. Owners are looked for in the 24 hours before 12:00.
        DateTime since = until.minusMinutes(config.arpDetectionWindowMinutes());
        DateTime lookbackSince = until.minusHours(config.arpOwnerLookbackHours());

        // The timer stops when the try block closes, whichever value the transaction returns.
        try (var ignored = runTimer.time()) {
            // Everything below, from the lock to the last count written, runs in one transaction
            // on one handle.
            return tormera.getDatabase().inTransaction(handle -> {
                // Only one node may run detection for a tenant at a time.
                boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                        .bind("key", "spoofing_arp_detection:" + organizationId + ":" + tenantId)
                        .mapTo(Boolean.class)
                        .one();

                if (!locked) {
                    LOG.debug("ARP spoofing detection for tenant [{}/{}] is running on another node. Skipping.", organizationId, tenantId);
                    // Returning false tells the caller that this run did nothing because another
                    // node holds the lock.
                    return false;
                }

                // Both reads happen after the lock is taken, so no second node can act on the same
                // conflicts at the same time.
                var conflicts = readConflicts(handle, taps, config, since, until, lookbackSince);
                var ndpConflicts = readNdpConflicts(handle, taps, config, since, until, lookbackSince);
                // The cap applies only to NDP conflicts. The query orders them by address and then
                // by the spoofer's first_seen, so the subList keeps the first 500 in that order.
                // Example: with 620 conflicts, 500 are judged and 120 are left for later runs.
                if (ndpConflicts.size() > MAX_NDP_CONFLICTS_PER_RUN) {
                    LOG.warn("Tenant [{}/{}] has [{}] conflicting NDP claims in one run. Judging the first {}. This is what a flood of made-up neighbor advertisements looks like.",
                            organizationId, tenantId, ndpConflicts.size(), MAX_NDP_CONFLICTS_PER_RUN);
                    ndpConflicts = ndpConflicts.subList(0, MAX_NDP_CONFLICTS_PER_RUN);
                }

                // conflicts is the mutable ArrayList built by readConflicts, so addAll works here.
                // ARP conflicts come first and are therefore processed first.
                conflicts.addAll(ndpConflicts);
                LOG.debug("Analyzing [{}] ARP and NDP conflicts of tenant [{}/{}].", conflicts.size(), organizationId, tenantId);
                processConflicts(handle, conflicts, config, taps, since, until, lookbackSince, organizationId, tenantId);

                return true;
            });
        }
    }

    private List<Conflict> readConflicts(Handle handle,
                                         List<UUID> taps,
                                         SpoofingConfiguration config,
                                         DateTime since,
                                         DateTime until,
                                         DateTime lookbackSince) {
        // Mutable on purpose: runForTenant appends the NDP conflicts to this list.
        List<Conflict> result = Lists.newArrayList();

        // The owner of an address is the MAC address that claimed it first within the lookback.
        handle.createQuery("""
                        WITH claims AS (
                            SELECT
                                arp_sender_address AS address,
                                arp_sender_mac AS mac,
                                COUNT(*) FILTER (WHERE timestamp >= :since) AS window_claim_count,
                                MIN(timestamp) AS first_seen,
                                MAX(timestamp) AS last_seen
                            FROM arp_packets
                            WHERE tap_uuid IN (<taps>)
                            AND timestamp >= :lookback_since
                            AND timestamp <= :until
                            AND FAMILY(arp_sender_address) = 4
                            AND arp_sender_address <> '0.0.0.0'
                            AND arp_sender_mac NOT IN (:null_mac, :broadcast_mac)
                            GROUP BY arp_sender_address, arp_sender_mac
                        ),
                        owners AS (
                            SELECT DISTINCT ON (address)
                                address, mac, first_seen, last_seen
                            FROM claims
                            ORDER BY address, first_seen ASC, mac ASC
                        )
                        SELECT
                            HOST(c.address) AS address,
                            c.mac AS spoofer_mac,
                            o.mac AS owner_mac,
                            c.first_seen AS spoofer_first_seen,
                            c.last_seen AS spoofer_last_seen
                        FROM claims c
                        JOIN owners o ON o.address = c.address AND o.mac <> c.mac
                        WHERE c.last_seen >= :since
                        AND o.last_seen >= :since
                        AND o.last_seen > c.first_seen
                        AND c.window_claim_count >= :minimum_claims
                        ORDER BY c.address, c.first_seen""")
                .bindList("taps", taps)
                .bind("since", since)
                .bind("until", until)
                .bind("lookback_since", lookbackSince)
                .bind("null_mac", NULL_MAC)
                .bind("broadcast_mac", BROADCAST_MAC)
                .bind("minimum_claims", config.arpMinimumClaims())
                .mapToMap()
                .forEach(row -> result.add(new Conflict(
                        (String) row.get("address"),
                        (String) row.get("spoofer_mac"),
                        (String) row.get("owner_mac"),
                        new DateTime(row.get("spoofer_first_seen")),
                        new DateTime(row.get("spoofer_last_seen")),
                        false,
                        null
                )));

        return result;
    }

    private List<Conflict> readNdpConflicts(Handle handle,
                                            List<UUID> taps,
                                            SpoofingConfiguration config,
                                            DateTime since,
                                            DateTime until,
                                            DateTime lookbackSince) {
        // Works like the ARP query, with three differences. A claim is the target address of an
        // advertisement or the source address of any other message. Rows are aggregated
        // ndp_messages entries, so counts sum packet_count. Link-local addresses inside fe80::/10
        // are grouped per tap through link, while all other addresses use an empty link and are
        // compared across every tap. Only messages with hop limit 255 are read, which NDP requires
        // of messages that have not passed through a router.
        return handle.createQuery("""
                        WITH messages AS (
                            SELECT
                                tap_uuid,
                                first_seen,
                                last_seen,
                                packet_count,
                                CASE WHEN message_type = 'NEIGHBOR_ADVERTISEMENT' THEN target_address ELSE source_address END AS address,
                                CASE WHEN message_type = 'NEIGHBOR_ADVERTISEMENT'
                                     THEN COALESCE(target_link_layer_address, source_mac)
                                     ELSE COALESCE(source_link_layer_address, source_mac) END AS mac,
                                message_type = 'NEIGHBOR_ADVERTISEMENT' AS reply,
                                COALESCE(solicited, false) AS solicited,
                                destination_mac AS target_mac,
                                destination_address AS target_address
                            FROM ndp_messages
                            WHERE tap_uuid IN (<taps>)
                            AND hop_limit = 255
                            AND last_seen > :after
                            AND last_seen <= :until
                        ),
                        claims AS (
                            SELECT
                                address,
                                mac,
                                CASE WHEN address <<= 'fe80::/10'::INET THEN tap_uuid::TEXT ELSE '' END AS link,
                                COALESCE(SUM(packet_count) FILTER (WHERE last_seen >= :since), 0) AS window_claim_count,
                                MIN(first_seen) AS first_seen,
                                MAX(last_seen) AS last_seen
                            FROM messages
                            WHERE address IS NOT NULL
                            AND mac IS NOT NULL
                            AND address <> '::'
                            AND mac NOT IN (:null_mac, :broadcast_mac)
                            GROUP BY address, mac, link
                        ),
                        owners AS (
                            SELECT DISTINCT ON (address, link)
                                address, link, mac, first_seen, last_seen
                            FROM claims
                            ORDER BY address, link, first_seen ASC, mac ASC
                        )
                        SELECT
                            HOST(c.address) AS address,
                            c.link,
                            c.mac AS spoofer_mac,
                            o.mac AS owner_mac,
                            c.first_seen AS spoofer_first_seen,
                            c.last_seen AS spoofer_last_seen
                        FROM claims c
                        JOIN owners o ON o.address = c.address AND o.link = c.link AND o.mac <> c.mac
                        WHERE c.last_seen >= :since
                        AND o.last_seen >= :since
                        AND o.last_seen > c.first_seen
                        AND c.window_claim_count >= :minimum_claims
                        ORDER BY c.address, c.first_seen""")
                .bindList("taps", taps)
                .bind("since", since)
                .bind("after", lookbackSince.minusMillis(1))
                .bind("until", until)
                .bind("null_mac", NULL_MAC)
                .bind("broadcast_mac", BROADCAST_MAC)
                .bind("minimum_claims", config.arpMinimumClaims())
                .map((rs, ctx) -> new Conflict(
                        rs.getString("address"),
                        rs.getString("spoofer_mac"),
                        rs.getString("owner_mac"),
                        new DateTime(rs.getTimestamp("spoofer_first_seen")),
                        new DateTime(rs.getTimestamp("spoofer_last_seen")),
                        true,
                        rs.getString("link").isEmpty() ? null : UUID.fromString(rs.getString("link"))
                ))
                .list();
    }

    /**
     * @param until The end of the evaluated window. No traffic after it is counted.
     */
    private void processConflicts(Handle handle,
                                  List<Conflict> conflicts,
                                  SpoofingConfiguration config,
                                  List<UUID> taps,
                                  DateTime since,
                                  DateTime until,
                                  DateTime lookbackSince,
                                  UUID organizationId,
                                  UUID tenantId) {
        // Returning early skips loading findings and compiling exclusions when there is nothing to
        // judge.
        if (conflicts.isEmpty()) {
            return;
        }

        // Findings are keyed by address and spoofer MAC only, so one spoofer has at most one
        // active finding per address, whoever the owner is.
        Map<String, ArpSpoofingFindingEntry> activeFindings = Maps.newHashMap();
        for (ArpSpoofingFindingEntry finding : spoofing.findActiveArpFindingsOfTenant(handle, organizationId, tenantId, since)) {
            // Findings that start after the evaluated moment are ignored, so a replay does not pick up later findings.
            if (finding.firstSeen().isAfter(until)) {
                continue;
            }
            activeFindings.put(identity(finding.address(), finding.spooferMac()), finding);
        }

        // Exclusions are compiled once per run.
        Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> exclusions = spoofing.exclusions().compileEnabled(handle, organizationId, tenantId);
        Map<Long, Long> exclusionMatches = Maps.newHashMap();
        Set<String> createdInRun = Sets.newHashSet();

        for (Conflict conflict : conflicts) {
            handle.execute("SAVEPOINT spoofing_conflict");
            try {
                // An excluded conflict is dropped before any finding lookup, so it never creates
                // or updates a finding.
                SpoofingExclusionEntry exclusion = findMatchingExclusion(exclusions, conflict);
                if (exclusion != null) {
                    // Excluded conflicts only count towards the exclusion's matches: No finding and no alert.
                    exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                    continue;
                }

                ArpSpoofingFindingEntry finding = activeFindings.get(identity(conflict.address, conflict.spooferMac));
                boolean newFinding = false;
                DateTime countAfter;
                // A new finding counts traffic from the start of the lookback. The same
                // one-millisecond shift used in readNdpConflicts makes the lookback's first moment
                // count too. A finding created here is added to the map at once, so a later
                // conflict with the same address and spoofer in this run reuses it.
                if (finding == null) {
                    finding = spoofing.createArpFinding(handle, organizationId, tenantId, conflict.address, conflict.spooferMac, conflict.ownerMac, conflict.spooferFirstSeen, conflict.spooferLastSeen);
                    activeFindings.put(identity(conflict.address, conflict.spooferMac), finding);
                    createdInRun.add(identity(conflict.address, conflict.spooferMac));
                    newFinding = true;
                    countAfter = lookbackSince.minusMillis(1);
                } else if (createdInRun.contains(identity(conflict.address, conflict.spooferMac))) {
                    // Created earlier in this run from another link tap, so this tap's traffic is
                    // not counted yet. Re-read so its taps include the earlier ones.
                    finding = spoofing.findArpFindingById(handle, finding.id()).orElse(finding);
                    countAfter = lookbackSince.minusMillis(1);
                } else {
                    // An existing finding counts only traffic after its recorded last seen moment.
                    countAfter = finding.lastSeen();
                }

                // Link-local NDP claims are only read from the tap that saw them.
                List<UUID> conflictTaps = conflict.linkTap == null ? taps : List.of(conflict.linkTap);

                // ARP reads always span all taps. NDP reads use conflictTaps, which for link-local
                // addresses is the single tap where the conflict was seen. Claims are counted up
                // to the spoofer's last one, since that is where the next run starts counting.
                Increment increment = conflict.ndp
                        ? readNdpIncrement(handle, conflictTaps, conflict, finding, countAfter, conflict.spooferLastSeen)
                        : readIncrement(handle, taps, conflict, finding, countAfter, conflict.spooferLastSeen);
                List<Spoofing.VictimRecord> victims = conflict.ndp
                        ? readNdpVictims(handle, conflictTaps, conflict, countAfter, until)
                        : readVictims(handle, taps, conflict, countAfter, until);

                // Victims and counts are written against the same finding id. The counts call
                // receives both the finding's taps as loaded before this run and the taps that saw
                // the spoofer in this run.
                spoofing.upsertArpVictims(handle, finding.id(), victims);
                spoofing.addArpFindingCounts(
                        handle,
                        finding.id(),
                        increment.claimCount,
                        increment.replyCount,
                        increment.unsolicitedCount,
                        increment.broadcastCount,
                        increment.ownerClaimCount,
                        finding.tapUuids(),
                        increment.taps,
                        increment.lastSeen == null ? conflict.spooferLastSeen : increment.lastSeen
                );

                // finding still holds the state from before this run, so its tapUuids are the taps
                // that had already seen it. An existing finding alerts again only when
                // AlertOrigin.seenElsewhere holds for those taps and this run's taps.
                if (config.arpAlertOnNew() && (newFinding || AlertOrigin.seenElsewhere(finding.tapUuids(), increment.taps))) {
                    // A new finding alerts for all of its taps, an existing one only for taps that had not seen it before.
                    List<UUID> alertedTaps = newFinding ? List.of() : finding.tapUuids();
                    // Re-read the finding so the alert includes this run's counts.
                    spoofing.findArpFindingById(handle, finding.id())
                            .ifPresent(refreshed -> raiseFindingAlert(refreshed, alertedTaps, organizationId, tenantId));
                }
            } catch (Exception e) {
                // Failures are isolated per conflict by rolling back to its savepoint.
                LOG.error("Could not process ARP conflict [{}/{}] of tenant [{}/{}]. Skipping.",
                        conflict.address, conflict.spooferMac, organizationId, tenantId, e);
                handle.execute("ROLLBACK TO SAVEPOINT spoofing_conflict");
            } finally {
                handle.execute("RELEASE SAVEPOINT spoofing_conflict");
            }
        }

        // Example: an exclusion with id 7 that matched three conflicts in this run leads to one
        // call recordMatches(handle, 7, 3).
        for (Map.Entry<Long, Long> match : exclusionMatches.entrySet()) {
            spoofing.exclusions().recordMatches(handle, match.getKey(), match.getValue());
        }
    }

    // Counts the spoofer's and the owner's claims after the last counted moment. A reply is unsolicited
    // if no matching request was seen within the solicitation window before it. Replies to the broadcast
    // MAC address are counted as broadcasts instead.
    private Increment readIncrement(Handle handle, List<UUID> taps, Conflict conflict, ArpSpoofingFindingEntry finding, DateTime after, DateTime until) {
        // The query aggregates without GROUP BY, so it always returns exactly one row and one()
        // succeeds. With no matching packets the counts are 0 and taps and last_seen are null. A
        // spoofer reply counts as solicited when, on any tap, its target MAC sent a Request for
        // the claimed address within 5 seconds before it. Example: a reply at 11:57:10 is
        // solicited by a request at 11:57:07 but not by one at 11:57:01.
        return handle.createQuery("""
                        SELECT
                            COUNT(*) FILTER (WHERE arp_sender_mac = :spoofer_mac) AS claim_count,
                            COUNT(*) FILTER (WHERE arp_sender_mac = :spoofer_mac AND operation = 'Reply') AS reply_count,
                            COUNT(*) FILTER (WHERE arp_sender_mac = :spoofer_mac AND operation = 'Reply'
                                AND arp_target_mac <> :broadcast_mac
                                AND NOT EXISTS (
                                    SELECT 1 FROM arp_packets r
                                    WHERE r.tap_uuid IN (<taps>)
                                    AND r.operation = 'Request'
                                    AND r.arp_sender_mac = p.arp_target_mac
                                    AND r.arp_target_address = p.arp_sender_address
                                    AND r.timestamp >= p.timestamp - CAST(:solicitation_window AS INTERVAL)
                                    AND r.timestamp <= p.timestamp
                                )
                            ) AS unsolicited_count,
                            COUNT(*) FILTER (WHERE arp_sender_mac = :spoofer_mac AND operation = 'Reply'
                                AND arp_target_mac = :broadcast_mac) AS broadcast_count,
                            COUNT(*) FILTER (WHERE arp_sender_mac = :owner_mac) AS owner_claim_count,
                            STRING_AGG(DISTINCT tap_uuid::TEXT, ',') FILTER (WHERE arp_sender_mac = :spoofer_mac) AS taps,
                            MAX(timestamp) FILTER (WHERE arp_sender_mac = :spoofer_mac) AS last_seen
                        FROM arp_packets p
                        WHERE p.tap_uuid IN (<taps>)
                        AND p.arp_sender_address = :address::INET
                        AND p.arp_sender_mac IN (:spoofer_mac, :owner_mac)
                        AND p.timestamp > :after
                        AND p.timestamp <= :until""")
                .bindList("taps", taps)
                .bind("address", conflict.address)
                .bind("spoofer_mac", conflict.spooferMac)
                .bind("owner_mac", finding.ownerMac())
                .bind("broadcast_mac", BROADCAST_MAC)
                .bind("solicitation_window", SOLICITATION_WINDOW_SECONDS + " seconds")
                .bind("after", after)
                .bind("until", until)
                .map((rs, ctx) -> {
                    // last_seen is null when the spoofer has no packets in the range, and
                    // processConflicts then falls back to the conflict's value.
                    Timestamp lastSeen = rs.getTimestamp("last_seen");
                    return new Increment(
                            rs.getLong("claim_count"),
                            rs.getLong("reply_count"),
                            rs.getLong("unsolicited_count"),
                            rs.getLong("broadcast_count"),
                            rs.getLong("owner_claim_count"),
                            parseTaps(rs.getString("taps")),
                            lastSeen == null ? null : new DateTime(lastSeen)
                    );
                })
                .one();
    }

    private List<Spoofing.VictimRecord> readVictims(Handle handle, List<UUID> taps, Conflict conflict, DateTime after, DateTime until) {
        return handle.createQuery("""
                        SELECT
                            arp_target_mac AS mac,
                            MODE() WITHIN GROUP (ORDER BY HOST(arp_target_address)) FILTER (WHERE arp_target_address <> '0.0.0.0') AS address,
                            COUNT(*) AS packet_count,
                            COUNT(*) FILTER (WHERE NOT EXISTS (
                                SELECT 1 FROM arp_packets r
                                WHERE r.tap_uuid IN (<taps>)
                                AND r.operation = 'Request'
                                AND r.arp_sender_mac = p.arp_target_mac
                                AND r.arp_target_address = p.arp_sender_address
                                AND r.timestamp >= p.timestamp - CAST(:solicitation_window AS INTERVAL)
                                AND r.timestamp <= p.timestamp
                            )) AS unsolicited_count,
                            MIN(timestamp) AS first_seen,
                            MAX(timestamp) AS last_seen
                        FROM arp_packets p
                        WHERE p.tap_uuid IN (<taps>)
                        AND p.operation = 'Reply'
                        AND p.arp_sender_address = :address::INET
                        AND p.arp_sender_mac = :spoofer_mac
                        AND p.arp_target_mac NOT IN (:null_mac, :broadcast_mac)
                        AND p.timestamp > :after
                        AND p.timestamp <= :until
                        GROUP BY arp_target_mac""")
                .bindList("taps", taps)
                .bind("address", conflict.address)
                .bind("spoofer_mac", conflict.spooferMac)
                .bind("null_mac", NULL_MAC)
                .bind("broadcast_mac", BROADCAST_MAC)
                .bind("solicitation_window", SOLICITATION_WINDOW_SECONDS + " seconds")
                .bind("after", after)
                .bind("until", until)
                .map((rs, ctx) -> new Spoofing.VictimRecord(
                        rs.getString("mac"),
                        rs.getString("address"),
                        rs.getLong("packet_count"),
                        rs.getLong("unsolicited_count"),
                        new DateTime(rs.getTimestamp("first_seen")),
                        new DateTime(rs.getTimestamp("last_seen"))
                ))
                .list();
    }

    // NDP counterpart of readIncrement. Advertisements to the all-nodes address count as broadcasts. Other
    // advertisements are unsolicited if they are not flagged as solicited or no matching solicitation was seen.
    private Increment readNdpIncrement(Handle handle, List<UUID> taps, Conflict conflict, ArpSpoofingFindingEntry finding, DateTime after, DateTime until) {
        // This predicate is put in at each %1$s of the query by formatted. It only holds a fixed
        // column comparison, and the MAC itself stays a bound parameter.
        String spooferMac = "p.mac = :spoofer_mac";

        // Advertisements use aggregated rows with first and last times, so a solicitation counts
        // as matching when its interval overlaps the advertisement's time range widened 5 seconds
        // back. An advertisement flagged as not solicited is unsolicited whatever solicitations
        // were seen. One aggregate row is always returned, with COALESCE turning empty sums into
        // 0.
        return handle.createQuery("""
                        WITH messages AS (
                            SELECT
                                tap_uuid, first_seen, last_seen, packet_count,
                                CASE WHEN message_type = 'NEIGHBOR_ADVERTISEMENT' THEN target_address ELSE source_address END AS address,
                                CASE WHEN message_type = 'NEIGHBOR_ADVERTISEMENT'
                                     THEN COALESCE(target_link_layer_address, source_mac)
                                     ELSE COALESCE(source_link_layer_address, source_mac) END AS mac,
                                message_type = 'NEIGHBOR_ADVERTISEMENT' AS reply,
                                COALESCE(solicited, false) AS solicited,
                                destination_mac AS target_mac,
                                destination_address AS target_address
                            FROM ndp_messages
                            WHERE tap_uuid IN (<taps>)
                            AND hop_limit = 255
                            AND last_seen > :after
                            AND last_seen <= :until
                        )
                        SELECT
                            COALESCE(SUM(packet_count) FILTER (WHERE %1$s), 0) AS claim_count,
                            COALESCE(SUM(packet_count) FILTER (WHERE %1$s AND p.reply), 0) AS reply_count,
                            COALESCE(SUM(packet_count) FILTER (WHERE %1$s AND p.reply AND p.target_address <> :all_nodes::INET
                                AND (
                                    NOT p.solicited
                                    OR NOT EXISTS (
                                        SELECT 1 FROM ndp_messages r
                                        WHERE r.tap_uuid IN (<taps>)
                                        AND r.message_type = 'NEIGHBOR_SOLICITATION'
                                        AND r.target_address = p.address
                                        AND r.source_mac = p.target_mac
                                        AND r.last_seen >= p.first_seen - CAST(:solicitation_window AS INTERVAL)
                                        AND r.first_seen <= p.last_seen
                                    )
                                )), 0) AS unsolicited_count,
                            COALESCE(SUM(packet_count) FILTER (WHERE %1$s AND p.reply AND p.target_address = :all_nodes::INET), 0) AS broadcast_count,
                            COALESCE(SUM(packet_count) FILTER (WHERE p.mac = :owner_mac), 0) AS owner_claim_count,
                            STRING_AGG(DISTINCT tap_uuid::TEXT, ',') FILTER (WHERE %1$s) AS taps,
                            MAX(last_seen) FILTER (WHERE %1$s) AS last_seen
                        FROM messages p
                        WHERE p.address = :address::INET
                        AND p.mac IN (:spoofer_mac, :owner_mac)""".formatted(spooferMac))
                .bindList("taps", taps)
                .bind("address", conflict.address)
                .bind("spoofer_mac", conflict.spooferMac)
                .bind("owner_mac", finding.ownerMac())
                .bind("all_nodes", ALL_NODES_ADDRESS)
                .bind("solicitation_window", SOLICITATION_WINDOW_SECONDS + " seconds")
                .bind("after", after)
                .bind("until", until)
                .map((rs, ctx) -> {
                    Timestamp lastSeen = rs.getTimestamp("last_seen");
                    return new Increment(
                            rs.getLong("claim_count"),
                            rs.getLong("reply_count"),
                            rs.getLong("unsolicited_count"),
                            rs.getLong("broadcast_count"),
                            rs.getLong("owner_claim_count"),
                            parseTaps(rs.getString("taps")),
                            lastSeen == null ? null : new DateTime(lastSeen)
                    );
                })
                .one();
    }

    private List<Spoofing.VictimRecord> readNdpVictims(Handle handle, List<UUID> taps, Conflict conflict, DateTime after, DateTime until) {
        // Groups the spoofer's advertisements for the address by destination MAC. Multicast
        // destinations inside ff00::/8, which include the all-nodes address, are left out so that
        // they do not appear as victims. The victim's address is the most frequent destination
        // address, and unsolicited uses the same test as readNdpIncrement.
        return handle.createQuery("""
                        WITH messages AS (
                            SELECT
                                tap_uuid, first_seen, last_seen, packet_count,
                                CASE WHEN message_type = 'NEIGHBOR_ADVERTISEMENT' THEN target_address ELSE source_address END AS address,
                                CASE WHEN message_type = 'NEIGHBOR_ADVERTISEMENT'
                                     THEN COALESCE(target_link_layer_address, source_mac)
                                     ELSE COALESCE(source_link_layer_address, source_mac) END AS mac,
                                message_type = 'NEIGHBOR_ADVERTISEMENT' AS reply,
                                COALESCE(solicited, false) AS solicited,
                                destination_mac AS target_mac,
                                destination_address AS target_address
                            FROM ndp_messages
                            WHERE tap_uuid IN (<taps>)
                            AND hop_limit = 255
                            AND last_seen > :after
                            AND last_seen <= :until
                        )
                        SELECT
                            p.target_mac AS mac,
                            MODE() WITHIN GROUP (ORDER BY HOST(p.target_address)) AS address,
                            SUM(packet_count) AS packet_count,
                            COALESCE(SUM(packet_count) FILTER (WHERE (
                                NOT p.solicited
                                OR NOT EXISTS (
                                    SELECT 1 FROM ndp_messages r
                                    WHERE r.tap_uuid IN (<taps>)
                                    AND r.message_type = 'NEIGHBOR_SOLICITATION'
                                    AND r.target_address = p.address
                                    AND r.source_mac = p.target_mac
                                    AND r.last_seen >= p.first_seen - CAST(:solicitation_window AS INTERVAL)
                                    AND r.first_seen <= p.last_seen
                                )
                            )), 0) AS unsolicited_count,
                            MIN(first_seen) AS first_seen,
                            MAX(last_seen) AS last_seen
                        FROM messages p
                        WHERE p.reply
                        AND p.address = :address::INET
                        AND p.mac = :spoofer_mac
                        AND p.target_mac IS NOT NULL
                        AND NOT p.target_address <<= 'ff00::/8'::INET
                        GROUP BY p.target_mac""")
                .bindList("taps", taps)
                .bind("address", conflict.address)
                .bind("spoofer_mac", conflict.spooferMac)
                .bind("solicitation_window", SOLICITATION_WINDOW_SECONDS + " seconds")
                .bind("after", after)
                .bind("until", until)
                .map((rs, ctx) -> new Spoofing.VictimRecord(
                        rs.getString("mac"),
                        rs.getString("address"),
                        rs.getLong("packet_count"),
                        rs.getLong("unsolicited_count"),
                        new DateTime(rs.getTimestamp("first_seen")),
                        new DateTime(rs.getTimestamp("last_seen"))
                ))
                .list();
    }

    @Nullable
    private static SpoofingExclusionEntry findMatchingExclusion(Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> exclusions, Conflict conflict) {
        // Returns the first match in the map's iteration order. Each conflict, ARP or NDP, is
        // tested as SpoofingType.ARP with its address and spoofer MAC.
        for (var entry : exclusions.entrySet()) {
            if (entry.getValue().matches(SpoofingType.ARP, conflict.address, conflict.spooferMac)) {
                return entry.getKey();
            }
        }

        // Null means no enabled exclusion matches, and processConflicts then goes on to judge the
        // conflict.
        return null;
    }

    /**
     * Takes the counts from the re-read finding, so they include this run's increments.
     */
    private void raiseFindingAlert(ArpSpoofingFindingEntry finding, List<UUID> alertedTaps, UUID organizationId, UUID tenantId) {
        Map<String, String> attributes = Maps.newHashMap();
        attributes.put("finding_uuid", finding.uuid().toString());
        attributes.put("address", finding.address());
        attributes.put("spoofer_mac", finding.spooferMac());
        attributes.put("owner_mac", finding.ownerMac());
        attributes.put("claim_count", String.valueOf(finding.claimCount()));
        attributes.put("unsolicited_count", String.valueOf(finding.unsolicitedCount()));
        attributes.put("victim_count", String.valueOf(finding.victimCount()));

        // IPv6 addresses contain colons and dotted IPv4 addresses never do, so this tells NDP
        // findings from ARP findings without a stored flag.
        boolean ndp = finding.address().contains(":");
        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                tenantId,
                null,
                AlertOrigin.taps(finding.tapUuids()).excludingLocationsOf(alertedTaps),
                ndp ? DetectionType.SPOOFING_NDP_NEW : DetectionType.SPOOFING_ARP_NEW,
                Subsystem.ETHERNET,
                (ndp ? "NDP spoofing of [" : "ARP poisoning of [") + finding.address()
                        + "] by [" + finding.spooferMac() + "] detected. The address belongs to [" + finding.ownerMac() + "].",
                attributes,
                Set.of("finding_uuid")
        );
    }

    private static String identity(String address, String spooferMac) {
        return address + "/" + spooferMac;
    }

    private static Set<UUID> parseTaps(@Nullable String taps) {
        // The linked set keeps the order of the aggregated string and drops repeated tap IDs. A
        // null input, as from a range with no spoofer rows, gives an empty set.
        Set<UUID> result = Sets.newLinkedHashSet();
        if (taps == null || taps.isBlank()) {
            return result;
        }
        for (String t : taps.split(",")) {
            try {
                result.add(UUID.fromString(t.trim()));
            } catch (IllegalArgumentException ignored) {
                // Malformed tap IDs are skipped.
            }
        }
        return result;
    }

}
