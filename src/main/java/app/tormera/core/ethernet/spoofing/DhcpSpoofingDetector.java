/*
 * Reads the DHCP and DHCPv6 transactions and the IPv6 router advertisements that a tenant's taps
 * recorded within a time window. It groups their server responses by server identity (protocol,
 * upper-cased MAC, address) and, within each server, by distinct configuration. Each server is
 * then stored, new ones are trusted or not by the learning period, and findings and alerts are
 * written for untrusted servers and for trusted servers whose configuration deviates from their
 * baseline. Live runs move a per-tenant processed-until cursor, and replays walk late backfill
 * spans one chunk at a time; both hold the same transaction-scoped advisory lock. Either way, data
 * flows from process through the two readers, aggregate, processServers and recordFinding to
 * raiseAlert, and all per-run state lives in local maps rather than in fields.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.detection.alerts.ObservationTime;
import app.tormera.core.ethernet.dhcp.db.DHCPServerResponseEntry;
import app.tormera.core.ethernet.dhcp.db.DHCPServerResponses;
import app.tormera.core.ethernet.spoofing.db.DhcpSpoofingFindingEntry;
import app.tormera.core.ethernet.spoofing.db.DhcpSpoofingServerEntry;
import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;
import app.tormera.core.taps.Tap;
import app.tormera.core.taps.intake.DetectionReplay;
import app.tormera.core.taps.intake.StorageErrors;
import app.tormera.core.util.MetricNames;
import app.tormera.plugin.Subsystem;

import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.net.InetAddresses;

import jakarta.annotation.Nullable;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Watches the DHCP and DHCPv6 transactions and the IPv6 router advertisements of a tenant and records findings and
 * raises alerts for untrusted servers and for trusted servers that hand out a configuration deviating from their
 * baseline.
 *
 * Every server that shows up gets recorded. Servers first seen within the learning period become trusted, all others
 * stay untrusted. Each separate configuration a server hands out is tracked on its own, and clients that got an
 * acknowledgement or selected the server are recorded as its victims.
 */
public class DhcpSpoofingDetector {

    /**
     * Shared by live runs and replays; the messages carry the organization and tenant IDs so runs
     * of different tenants can be told apart.
     */
    private static final Logger LOG = LogManager.getLogger(DhcpSpoofingDetector.class);

    // Only transactions at least this old are processed.
    private static final int SETTLE_MINUTES = 2;

    // How far back the first run of a tenant reads.
    private static final int INITIAL_LOOKBACK_HOURS = 24;

    /**
     * Key under which this detector's backfill spans are tracked; the same value is used for
     * tapsInReplay, pending, skip, advance and finish, so live runs and replays agree on which
     * taps belong to a replay.
     */
    private static final String REPLAY_NAME = "spoofing_dhcp";

    // How much recorded time one chunk of replayed transactions covers.
    private static final Duration REPLAY_CHUNK = Duration.standardHours(1);

    /**
     * Stored as the trust source of servers that become trusted through the learning period,
     * either on creation or when a restarted learning period promotes them.
     */
    private static final String TRUST_SOURCE_LEARNED = "LEARNED";

    /**
     * Entry point to the database, tap manager, replay service, alert service and internal address
     * sync used throughout a run.
     */
    private final TormeraNode tormera;
    /**
     * Storage service for servers, findings, victims, baselines, cursors and exclusions; every
     * write in this class goes through it with the caller's handle.
     */
    private final Spoofing spoofing;
    /**
     * Times each live run from before the transaction opens until it ends, including runs that
     * find the lock taken; replays are not timed.
     */
    private final Timer runTimer;

    /**
     * Resolves the spoofing service and the timer once, so the ethernet subsystem and metrics
     * registry must exist when the detector is built.
     */
    public DhcpSpoofingDetector(TormeraNode tormera) {
        this.tormera = tormera;
        this.spoofing = tormera.getEthernet().spoofing();
        this.runTimer = tormera.getMetrics().timer(MetricNames.SPOOFING_DHCP_DETECTION_RUN_TIMER);
    }

    /**
     * Protocol strings are stored with servers and findings, form the first part of identity keys,
     * and select which alert type and wording raiseAlert uses.
     */
    public final static String PROTOCOL_DHCP = "DHCP";
    public final static String PROTOCOL_DHCP6 = "DHCP6";
    public final static String PROTOCOL_ROUTER_ADVERTISEMENT = "RA";
    /**
     * Lists the three protocol values a server or finding can carry.
     */
    public final static List<String> PROTOCOLS = List.of(PROTOCOL_DHCP, PROTOCOL_DHCP6, PROTOCOL_ROUTER_ADVERTISEMENT);

    // Message type of the responses built from router advertisements.
    private static final String ROUTER_ADVERTISEMENT = "RouterAdvertisement";

    // A run reads at most this many distinct router advertisements. The rest is not judged.
    private static final int MAX_ROUTER_ADVERTISEMENTS = 10_000;

    // At most this many new servers are recorded in one run, per protocol. The rest is neither recorded nor judged.
    // Servers that are already known are judged as usual.
    static final int MAX_NEW_SERVERS_PER_RUN = 50;

    // No new servers are recorded once a tenant has this many untrusted servers of a protocol.
    public static final int MAX_UNTRUSTED_SERVERS = 200;

    // At most this many servers of a protocol become trusted through the learning period.
    static final int MAX_LEARNED_SERVERS = 250;

    /**
     * One DHCP transaction, merged across taps, or one router's advertisements in one minute.
     * transactionId is the DHCP transaction ID or, for advertisements, the minute bucket in epoch
     * seconds. Per configuration these IDs are counted as a set, so several responses of one
     * transaction count once.
     */
    private record Transaction(
            String protocol,
            long transactionId,
            @Nullable String clientMac,
            List<DHCPServerResponseEntry> responses,
            @Nullable String selectedServerAddress,
            DateTime latestPacket,
            Set<UUID> taps,
            // Set for router advertisements, null for DHCP transactions.
            @Nullable DhcpOfferedParameters parameters
    ) { }

    /**
     * Client records of one configuration or one finding, keyed by the client MAC string exactly
     * as read; unlike server identities, the MAC is not upper-cased here.
     */
    private static class Victims {
        /**
         * Values are replaced rather than mutated, since the records are immutable; merge builds a
         * new record for each repeat MAC.
         */
        final Map<String, Spoofing.DhcpVictimRecord> byMac = Maps.newHashMap();

        /**
         * One observation counts as one transaction and, only when it was an acknowledgement, as
         * one lease; first and last seen both start at the response's last-seen time.
         */
        void record(String clientMac, @Nullable String assignedAddress, boolean lease, DateTime seen) {
            merge(new Spoofing.DhcpVictimRecord(
                    clientMac,
                    assignedAddress,
                    1L,
                    lease ? 1L : 0L,
                    seen,
                    seen
            ));
        }

        /**
         * Combines a record with any earlier one for the same MAC: counts add, the time range
         * widens, and the incoming assigned address wins only when it is not null. Example:
         * existing (2 transactions, 1 lease, 10:00 to 10:05) merged with (1, 0, 09:58 to 09:58)
         * gives 3 transactions, 1 lease, 09:58 to 10:05.
         */
        void merge(Spoofing.DhcpVictimRecord v) {
            Spoofing.DhcpVictimRecord existing = byMac.get(v.mac());
            if (existing == null) {
                byMac.put(v.mac(), v);
                return;
            }

            byMac.put(v.mac(), new Spoofing.DhcpVictimRecord(
                    v.mac(),
                    v.assignedAddress() != null ? v.assignedAddress() : existing.assignedAddress(),
                    existing.transactionCount() + v.transactionCount(),
                    existing.leaseCount() + v.leaseCount(),
                    existing.firstSeen().isBefore(v.firstSeen()) ? existing.firstSeen() : v.firstSeen(),
                    existing.lastSeen().isAfter(v.lastSeen()) ? existing.lastSeen() : v.lastSeen()
            ));
        }
    }

    /**
     * Tally of one distinct configuration of one server, keyed in ServerActivity by the
     * parameters' configuration key. The first parameters seen for a key are kept. firstSeen and
     * lastSeen stay null until aggregate records the first response.
     */
    private static class ConfigurationActivity {
        final DhcpOfferedParameters parameters;
        long responseCount = 0;
        long offerCount = 0;
        long ackCount = 0;
        final Set<Long> transactions = Sets.newHashSet();
        final Victims victims = new Victims();
        DateTime firstSeen;
        DateTime lastSeen;

        ConfigurationActivity(DhcpOfferedParameters parameters) {
            this.parameters = parameters;
        }

        /**
         * Response, offer and ack counts are summed packet counts, while the transaction count is
         * the number of distinct transaction IDs.
         */
        Spoofing.DhcpActivityCounts counts() {
            return new Spoofing.DhcpActivityCounts(responseCount, offerCount, ackCount, transactions.size());
        }
    }

    /**
     * Everything a run saw of one server identity. Configurations keep their first-seen order,
     * which is the order processServers visits them when it collects deviating configurations.
     */
    private static class ServerActivity {
        final String protocol;
        final String mac;
        final String address;
        /**
         * Taken from the latest response, in reading order, whose server identifier parses as an
         * IP address; other values are ignored.
         */
        @Nullable String serverIdentifier;
        /**
         * Keyed by configuration key; a LinkedHashMap so iteration follows first appearance.
         */
        final Map<String, ConfigurationActivity> configurations = new LinkedHashMap<>();
        /**
         * Insertion-ordered union of the taps of every transaction that carried a response from
         * this server.
         */
        final Set<UUID> taps = Sets.newLinkedHashSet();
        DateTime firstSeen;
        DateTime lastSeen;

        // The configuration this server was handing out last.
        DhcpOfferedParameters latest;
        /**
         * Last-seen time of the response that last became the base of latest; null until the first
         * response, and set whenever latest is set.
         */
        DateTime latestAt;

        ServerActivity(String protocol, String mac, String address) {
            this.protocol = protocol;
            this.mac = mac;
            this.address = address;
        }

        /**
         * Transaction IDs are unioned across configurations so a transaction whose responses fell
         * into two configurations counts once. Example: configuration A with IDs {1, 2} and B with
         * {2, 3} give 3 transactions, while responses, offers and acks are plain sums.
         */
        Spoofing.DhcpActivityCounts totalCounts() {
            long responses = 0;
            long offers = 0;
            long acks = 0;
            Set<Long> transactions = Sets.newHashSet();
            for (ConfigurationActivity c : configurations.values()) {
                responses += c.responseCount;
                offers += c.offerCount;
                acks += c.ackCount;
                transactions.addAll(c.transactions);
            }
            return new Spoofing.DhcpActivityCounts(responses, offers, acks, transactions.size());
        }

        /**
         * Merges victims across all configurations, so a client seen under two configurations ends
         * up with summed counts and the widest time range.
         */
        Victims allVictims() {
            Victims all = new Victims();
            for (ConfigurationActivity c : configurations.values()) {
                for (Spoofing.DhcpVictimRecord v : c.victims.byMac.values()) {
                    all.merge(v);
                }
            }
            return all;
        }
    }

    /**
     * Live run for one tenant: retention cleanup, enable check, tap lookup, then a single database
     * transaction that takes the lock, judges the window from the cursor up to the settle margin,
     * and moves the cursor. Learned networks are synced afterwards.
     */
    public void runForTenant(UUID organizationId, UUID tenantId) {
        // Read once per run and passed down, so setting changes take effect with the next run.
        SpoofingConfiguration config = spoofing.getConfiguration(organizationId, tenantId);

        // Runs before the enable check, so DHCP data older than the retention days is removed even
        // while detection is disabled.
        spoofing.retentionCleanDhcp(organizationId, tenantId, DateTime.now().minusDays(config.dhcpRetentionTimeDays()));

        if (!config.dhcpDetectionEnabled()) {
            LOG.debug("DHCP spoofing detection disabled for tenant [{}/{}]. Skipping.", organizationId, tenantId);
            return;
        }

        // The transaction queries are scoped by the taps of the tenant.
        List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId).stream()
                .map(Tap::uuid)
                .collect(Collectors.toList());
        // No cursor is written when the tenant has no taps, so its first run after taps appear
        // starts from the initial lookback.
        if (taps.isEmpty()) {
            LOG.debug("Tenant [{}/{}] has no taps. Skipping DHCP spoofing detection.", organizationId, tenantId);
            return;
        }

        // An advisory lock keeps two nodes from processing the same tenant at once.
        try (Timer.Context ignored = runTimer.time()) {
            // Lock, judging and cursor update share one transaction: the advisory lock is released
            // at commit or rollback, and if judging throws, the cursor update rolls back too and
            // the same window is read again next run.
            tormera.getDatabase().useTransaction(handle -> {
                // When another node holds the lock, this run returns without touching the cursor.
                if (!lock(handle, organizationId, tenantId)) {
                    LOG.debug("DHCP spoofing detection for tenant [{}/{}] is running on another node. Skipping.", organizationId, tenantId);
                    return;
                }

                // Up to a settle margin before now.
                DateTime until = DateTime.now().minusMinutes(SETTLE_MINUTES);

                // The window starts at the stored cursor, or for a tenant's first run 24 hours
                // before until. Example: a first run at 12:00 judges from 11:58 the previous day
                // up to 11:58.
                DateTime after = spoofing.findDhcpProcessedUntil(handle, organizationId, tenantId)
                        .orElse(until.minusHours(INITIAL_LOOKBACK_HOURS));
                // Passed down for computing when learning starts for a protocol.
                DateTime ipv6LearningStartedAt = spoofing.ipv6LearningStartedAt(handle, organizationId, tenantId);
                // An empty or inverted window returns without writing the cursor.
                if (!until.isAfter(after)) {
                    return;
                }

                // Taps that are in a replay are judged by the replay instead.
                Set<UUID> replaying = tormera.getTablesService().backfills().replay()
                        .tapsInReplay(REPLAY_NAME, organizationId, tenantId);
                // Taps in a replay are left out so their rows in this window are judged by the
                // replay, which runs delivered spans up to this cursor.
                List<UUID> liveTaps = taps.stream().filter(t -> !replaying.contains(t)).collect(Collectors.toList());
                // When every tap is in a replay, nothing is judged here but the cursor still
                // moves.
                if (!liveTaps.isEmpty()) {
                    process(handle, liveTaps, after, until, config, ipv6LearningStartedAt, organizationId, tenantId);
                }

                // Set even when no live tap was processed; replays read this value as the live
                // cursor that delivered spans run up to.
                spoofing.setDhcpProcessedUntil(handle, organizationId, tenantId, until);
            });
        }

        // Outside of the database transaction of the run.
        tormera.getEthernet().internalAddresses().syncLearnedNetworks(organizationId, tenantId);
    }

    /**
     * Judges the DHCP transactions and router advertisements that backfilled taps delivered late, one chunk at a time
     * and as of the time they were recorded.
     */
    public void replayForTenant(UUID organizationId, UUID tenantId, DetectionReplay.Budget budget) {
        // Same replay service that live runs ask which taps are replaying.
        DetectionReplay replay = tormera.getTablesService().backfills().replay();
        // Nothing pending returns before the configuration is read and without syncing learned
        // networks.
        if (replay.pending(REPLAY_NAME, organizationId, tenantId).isEmpty()) {
            return;
        }

        SpoofingConfiguration config = spoofing.getConfiguration(organizationId, tenantId);
        // Pending spans are skipped rather than kept, so data delivered while detection was off is
        // never judged.
        if (!config.dhcpDetectionEnabled()) {
            // Detection is disabled, the pending replays are skipped.
            replay.skip(REPLAY_NAME, organizationId, tenantId);
            return;
        }

        // Round-robin over the pending spans, one chunk of each at a time.
        boolean progress = true;
        // Each pass gives every pending span one chunk. The loop ends when a full pass moves no
        // span or the budget is used up; pending is read again on each pass, so finished spans
        // drop out.
        while (progress && !budget.isUsedUp()) {
            progress = false;
            for (DetectionReplay.Span span : replay.pending(REPLAY_NAME, organizationId, tenantId)) {
                try {
                    // Each chunk gets its own transaction, so a failed chunk rolls back only its
                    // own judging and span position.
                    progress |= tormera.getDatabase().inTransaction(
                            handle -> replayChunk(handle, span, config, false, organizationId, tenantId)
                    );
                } catch (Exception e) {
                    // Errors that will pass are retried with the next run. On any other error, the chunk is skipped.
                    if (StorageErrors.willPass(e)) {
                        // The chunk's transaction rolled back, so the span stays at the same
                        // position for the next run.
                        LOG.warn("Could not judge late DHCP transactions of tap [{}] from [{}]. " +
                                "Trying again with the next run.", span.tapUuid(), span.from(), e);
                        // Returns from the whole replay, leaving the other spans of this pass and
                        // the learned network sync for the next run.
                        return;
                    }

                    LOG.error("Could not judge late DHCP transactions of tap [{}] from [{}]. " +
                            "Skipping an hour of them.", span.tapUuid(), span.from(), e);

                    // Second transaction with skip set: it moves the span past the chunk without
                    // judging it. An exception from this call is not caught and leaves
                    // replayForTenant.
                    progress |= tormera.getDatabase().inTransaction(
                            handle -> replayChunk(handle, span, config, true, organizationId, tenantId)
                    );
                }
            }
        }

        // Reached only when the loop ends on its own, not after a storage error that will pass.
        tormera.getEthernet().internalAddresses().syncLearnedNetworks(organizationId, tenantId);
    }

    /**
     * Judges one chunk of one span and moves the span; returns true when the span moved or
     * finished. A lock held elsewhere returns false, so a pass where every span meets the lock
     * ends the replay loop.
     */
    private boolean replayChunk(Handle handle, DetectionReplay.Span span, SpoofingConfiguration config, boolean skip,
                                UUID organizationId, UUID tenantId) {
        if (!lock(handle, organizationId, tenantId)) {
            return false;
        }

        // Same replay service as in replayForTenant; advance and finish use this transaction's
        // handle, so they roll back together with the judging.
        DetectionReplay replay = tormera.getTablesService().backfills().replay();
        // Null when no live run has written a cursor yet.
        DateTime liveUntil = spoofing.findDhcpProcessedUntil(handle, organizationId, tenantId).orElse(null);

        // A delivered backfill is replayed up to the live cursor, otherwise up to the settle margin before its end.
        DateTime target = span.delivered() && liveUntil != null ? liveUntil : span.until().minusMinutes(SETTLE_MINUTES);
        // Start of the chunk is the span's resume point, given the live cursor.
        DateTime from = span.fromOrLivePosition(liveUntil);
        // Example: from 10:00 with target 13:00 gives a chunk to 11:00; with target 10:40 the
        // chunk is clamped to 10:40.
        DateTime chunkEnd = from.plus(REPLAY_CHUNK);
        DateTime until = chunkEnd.isBefore(target) ? chunkEnd : target;

        boolean advanced = false;
        // When the span already sits at or past its target, nothing is judged and only the finish
        // check below can move it.
        if (until.isAfter(from)) {
            if (!skip) {
                // Read per chunk, inside the chunk's transaction.
                DateTime ipv6LearningStartedAt = spoofing.ipv6LearningStartedAt(handle, organizationId, tenantId);

                // Judged as of the end of the chunk.
                ObservationTime.runAt(until, () -> process(handle, List.of(span.tapUuid()), from, until, config,
                        ipv6LearningStartedAt, organizationId, tenantId));
            }
            // Counts as progress in skip mode too, because the span position still moves.
            advanced = true;
        }

        // A delivered span that reached its target is finished, which counts as progress even with
        // an empty window. An undelivered span at its target only advances, and returns false when
        // nothing was left to judge.
        if (span.delivered() && !until.isBefore(target)) {
            replay.finish(handle, REPLAY_NAME, span.backfillId(), target);
            advanced = true;
        } else if (until.isAfter(from)) {
            replay.advance(handle, REPLAY_NAME, span.backfillId(), until);
        }

        return advanced;
    }

    /**
     * Non-blocking: pg_try_advisory_xact_lock returns false at once when held and otherwise holds
     * the lock until this transaction ends. Live runs and replays build the same key from
     * organization and tenant, so they exclude each other for one tenant.
     */
    private boolean lock(Handle handle, UUID organizationId, UUID tenantId) {
        return handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                .bind("key", "spoofing_dhcp_detection:" + organizationId + ":" + tenantId)
                .mapTo(Boolean.class)
                .one();
    }

    /**
     * Reads both sources for the taps and window, aggregates them per server and configuration,
     * and judges the servers; the window is after (exclusive) to until (inclusive).
     */
    private void process(Handle handle, List<UUID> taps, DateTime after, DateTime until,
                         SpoofingConfiguration config, DateTime ipv6LearningStartedAt,
                         UUID organizationId, UUID tenantId) {
        // Returned list is mutable, which the advertisements are appended to below.
        List<Transaction> transactions = readTransactions(handle, taps, after, until);
        // At most MAX_ROUTER_ADVERTISEMENTS rows, oldest first.
        List<Transaction> advertisements = readRouterAdvertisements(handle, taps, after, until);
        // The query returns at most the limit, so reaching it is taken as a sign that newer
        // advertisements were cut off.
        if (advertisements.size() >= MAX_ROUTER_ADVERTISEMENTS) {
            LOG.warn("Tenant [{}/{}] has more than {} different router advertisements in one run. " +
                            "The rest is not judged. This is what a router advertisement flood looks like.",
                    organizationId, tenantId, MAX_ROUTER_ADVERTISEMENTS);
        }
        // Advertisements follow DHCP transactions, so DHCP servers come first in the
        // insertion-ordered server map; servers are sorted by first seen before judging.
        transactions.addAll(advertisements);

        LOG.debug("Analyzing [{}] DHCP transactions with server responses of tenant [{}/{}].",
                transactions.size(), organizationId, tenantId);

        // Keyed by server identity; only responses with both server MAC and address make it in.
        Map<String, ServerActivity> activity = aggregate(transactions);

        processServers(handle, activity, config, until, ipv6LearningStartedAt, organizationId, tenantId);
    }

    private List<Transaction> readTransactions(Handle handle, List<UUID> taps, DateTime after, DateTime until) {
        // Reads rows with latest_packet in (after, until] and non-empty responses; the exclusive
        // lower bound keeps a row exactly at the cursor from being judged twice. Rows are grouped
        // by transaction ID, IP version and the ten second bucket of first_packet. Example: first
        // packets at epoch 1005 and 1009 fall into bucket 100 and merge, one at 1011 falls into
        // bucket 101 and stays separate. When taps disagree, MIN picks one client MAC and one
        // selected server.
        List<Transaction> result = Lists.newArrayList();

        // Rows of the same transaction ID that started within the same ten second bucket are merged into one
        // transaction, no matter which tap recorded them.
        handle.createQuery("SELECT " +
                "transaction_id, " +
                "ip_version, " +
                "MIN(client_mac) AS client_mac, " +
                "FLOOR(EXTRACT(EPOCH FROM first_packet)::numeric / 10) AS time_bucket, " +
                "jsonb_agg(server_responses) AS server_responses, " +
                "MIN(selected_server_address) AS selected_server_address, " +
                "MAX(latest_packet) AS latest_packet, " +
                "string_agg(DISTINCT tap_uuid::text, ',') AS taps " +
                "FROM dhcp_transactions " +
                "WHERE tap_uuid IN (<taps>) AND " +
                "latest_packet > :after AND " +
                "latest_packet <= :until AND " +
                "server_responses <> '[]'::jsonb " +
                "GROUP BY transaction_id, time_bucket, ip_version " +
                "ORDER BY latest_packet ASC")
                .bindList("taps", taps)
                .bind("after", after)
                .bind("until", until)
                .map((rs, ctx) -> new Transaction(
                        rs.getInt("ip_version") == 6 ? PROTOCOL_DHCP6 : PROTOCOL_DHCP,
                        rs.getLong("transaction_id"),
                        rs.getString("client_mac"),
                        DHCPServerResponses.fromJson(rs.getString("server_responses")),
                        rs.getString("selected_server_address"),
                        new DateTime(rs.getTimestamp("latest_packet")),
                        parseTaps(rs.getString("taps")),
                        null
                ))
                .forEach(result::add);

        // Ordered by latest packet, oldest first.
        return result;
    }

    /**
     * Reads router advertisements of the window and turns each router, address, configuration and
     * minute into a transaction with one response and no client. Only packets with hop limit 255
     * are read, which the IPv6 Neighbor Discovery standard requires of valid advertisements. The
     * sender MAC is the source link-layer option when present, otherwise the frame source, and
     * rows with neither are dropped.
     */
    private List<Transaction> readRouterAdvertisements(Handle handle, List<UUID> taps, DateTime after, DateTime until) {
        // Advertisements are aggregated into one-minute buckets.
        // -> The "bucket" column serves as the "transaction_id" therein.
        // -> The packet_count column is the highest packet count a single tap observed in this minute.
        // -> The first_seen and last_seen times are the real times.
        String configuration = "managed, other_configuration, preference, router_lifetime, prefixes, dns_servers, " +
                "dns_search_list";
        // Grouping by the full configuration keeps two configurations of one router in one minute
        // apart. Packet counts are summed per tap and then maximized across taps, so the same
        // packets seen by two taps are not counted twice.
        return handle.createQuery("WITH per_tap AS (" +
                        // Packets are summed per tap first, across taps the highest count is taken.
                        "SELECT tap_uuid, " +
                        "COALESCE(source_link_layer_address, source_mac) AS mac, " +
                        "source_address, " +
                        "managed, other_configuration, preference, router_lifetime, " +
                        "prefixes::text AS prefixes, " +
                        "dns_servers::text AS dns_servers, " +
                        "dns_search_list::text AS dns_search_list, " +
                        "date_trunc('minute', last_seen) AS bucket, " +
                        "SUM(packet_count) AS packets, " +
                        "MIN(first_seen) AS first_seen, " +
                        "MAX(last_seen) AS last_seen " +
                        "FROM ndp_router_advertisements " +
                        "WHERE tap_uuid IN (<taps>) AND " +
                        "hop_limit = 255 AND " +
                        "last_seen > :after AND " +
                        "last_seen <= :until AND " +
                        "COALESCE(source_link_layer_address, source_mac) IS NOT NULL " +
                        "GROUP BY tap_uuid, mac, source_address, " + configuration + ", bucket" +
                        ") " +
                        "SELECT mac, " +
                        "host(source_address) AS address, " +
                        configuration + ", " +
                        "EXTRACT(EPOCH FROM bucket)::bigint AS bucket, " +
                        "MAX(packets) AS packet_count, " +
                        "MIN(first_seen) AS first_seen, " +
                        "MAX(last_seen) AS last_seen, " +
                        "string_agg(DISTINCT tap_uuid::text, ',') AS taps " +
                        "FROM per_tap " +
                        "GROUP BY mac, source_address, " + configuration + ", bucket " +
                        // Oldest first, so that the limit cuts off the newest.
                        "ORDER BY MAX(last_seen) ASC, mac ASC " +
                        "LIMIT :limit")
                .bindList("taps", taps)
                .bind("after", after)
                .bind("until", until)
                .bind("limit", MAX_ROUTER_ADVERTISEMENTS)
                .map((rs, ctx) -> {
                    // Text form of the source address, without a netmask, as produced by host().
                    String address = rs.getString("address");
                    // Used both as the lease time of the response and to decide whether the router
                    // offers itself as a default router.
                    long lifetime = rs.getLong("router_lifetime");
                    // Prefixes, DNS servers and search domains arrive as JSON text; empty prefix
                    // or search lists become null fields in the parameters.
                    List<String> prefixes = RouterAdvertisementJson.prefixes(rs.getString("prefixes"));
                    List<String> dnsServers = RouterAdvertisementJson.addresses(rs.getString("dns_servers"));
                    List<String> searchList = RouterAdvertisementJson.domains(rs.getString("dns_search_list"));

                    // Managed takes precedence over other configuration. Example: managed false,
                    // other configuration true, lifetime 1800 and preference HIGH give "SLAAC with
                    // DHCPv6 options, default router, high preference".
                    String flags = (rs.getBoolean("managed") ? "DHCPv6 addresses" :
                            rs.getBoolean("other_configuration") ? "SLAAC with DHCPv6 options" : "SLAAC")
                            + ", "
                            + (lifetime > 0 ? "default router" : "no default router")
                            + ", "
                            + preference(rs.getString("preference"))
                            + " preference";

                    // A router lifetime of zero means the sender does not offer itself as a default router.
                    DhcpOfferedParameters parameters = DhcpOfferedParameters.create(
                            prefixes.isEmpty() ? null : String.join(", ", prefixes),
                            lifetime > 0 ? List.of(address) : List.of(),
                            dnsServers,
                            searchList.isEmpty() ? null : String.join(", ", searchList),
                            lifetime,
                            flags
                    );

                    // Used as the response's last seen and as the transaction's latest packet, so
                    // both order the advertisement the same way.
                    DateTime lastSeen = new DateTime(rs.getTimestamp("last_seen"));
                    // Each bucket of a router becomes a transaction with a single response and no client.
                    DHCPServerResponseEntry response = DHCPServerResponseEntry.create(
                            ROUTER_ADVERTISEMENT,
                            rs.getString("mac"),
                            address,
                            null,
                            null,
                            parameters.subnetMask(),
                            parameters.routers(),
                            dnsServers,
                            parameters.domainName(),
                            lifetime,
                            rs.getLong("packet_count"),
                            new DateTime(rs.getTimestamp("first_seen")),
                            lastSeen
                    );

                    // The minute bucket in epoch seconds stands in as transaction ID, so several
                    // rows of one router and configuration in one minute count as one transaction.
                    return new Transaction(
                            PROTOCOL_ROUTER_ADVERTISEMENT,
                            rs.getLong("bucket"),
                            null,
                            List.of(response),
                            null,
                            lastSeen,
                            parseTaps(rs.getString("taps")),
                            parameters
                    );
                })
                .list();
    }

    /**
     * Maps the stored preference to alert wording; null or any value other than HIGH or LOW, such
     * as MEDIUM, gives "medium".
     */
    private static String preference(@Nullable String preference) {
        return switch (preference == null ? "" : preference) {
            case "HIGH" -> "high";
            case "LOW" -> "low";
            default -> "medium";
        };
    }

    /**
     * Walks every response of every transaction and fills one ServerActivity per server identity
     * and one ConfigurationActivity per distinct configuration, with counts, transaction IDs,
     * times, taps and victims. The result keeps first-appearance order.
     */
    private Map<String, ServerActivity> aggregate(List<Transaction> transactions) {
        Map<String, ServerActivity> servers = new LinkedHashMap<>();

        for (Transaction tx : transactions) {
            for (DHCPServerResponseEntry r : tx.responses) {
                if (r.serverMac() == null || r.serverAddress() == null) {
                    // Responses without an identifiable server can not be attributed to a server entity.
                    continue;
                }

                // The MAC is upper-cased in the key, so differently cased MACs of the same server
                // merge; the address is compared as read.
                String key = identity(tx.protocol, r.serverMac(), r.serverAddress());
                // The MAC and address of the first response keep their original casing in the
                // activity.
                ServerActivity server = servers.computeIfAbsent(key, k -> new ServerActivity(tx.protocol, r.serverMac(), r.serverAddress()));

                // A later valid identifier overwrites an earlier one; an invalid one leaves the
                // current value in place.
                if (r.serverIdentifier() != null && InetAddresses.isInetAddress(r.serverIdentifier())) {
                    server.serverIdentifier = r.serverIdentifier();
                }

                // Taps are taken per transaction, not per response, so a tap that saw any part of
                // the transaction is counted.
                server.taps.addAll(tx.taps);
                server.firstSeen = earliest(server.firstSeen, r.firstSeen());
                server.lastSeen = latest(server.lastSeen, r.lastSeen());

                // Advertisements carry prebuilt parameters; DHCP parameters are built from the
                // response itself.
                DhcpOfferedParameters parameters = tx.parameters != null
                        ? tx.parameters
                        : DhcpOfferedParameters.fromResponse(r);

                // The parameters of the most recent response are merged with the earlier ones, not the other way around.
                if (server.latestAt == null || r.lastSeen().isAfter(server.latestAt)) {
                    // This response is the newest so far: its parameters become the base and the
                    // previous latest is merged into it.
                    server.latest = parameters.mergedWith(server.latest);
                    server.latestAt = r.lastSeen();
                } else {
                    // Not newer, including an equal time: the current latest stays the base and
                    // this response's parameters are merged into it. latest is never null here,
                    // since latestAt and latest are set together.
                    server.latest = server.latest.mergedWith(parameters);
                }

                // Responses with the same configuration key share one tally; the parameters of the
                // first such response are the ones kept.
                ConfigurationActivity c = server.configurations.computeIfAbsent(
                        parameters.configurationKey(), k -> new ConfigurationActivity(parameters)
                );

                // "Ack" (DHCPv4) and "Reply" (DHCPv6) count as acknowledgements; any other type,
                // including RouterAdvertisement, counts as an offer. Example: an advertisement row
                // with packet count 12 adds 12 responses and 12 offers.
                boolean ack = "Ack".equalsIgnoreCase(r.messageType()) || "Reply".equalsIgnoreCase(r.messageType());
                c.responseCount += r.count();
                if (ack) {
                    c.ackCount += r.count();
                } else {
                    c.offerCount += r.count();
                }
                // A set, so several responses of one transaction to one configuration count once.
                c.transactions.add(tx.transactionId);
                c.firstSeen = earliest(c.firstSeen, r.firstSeen());
                c.lastSeen = latest(c.lastSeen, r.lastSeen());

                // The client's choice matches this server by its address or by its server
                // identifier.
                boolean selected = tx.selectedServerAddress != null &&
                        (tx.selectedServerAddress.equals(r.serverAddress()) || tx.selectedServerAddress.equals(r.serverIdentifier()));

                // Clients that got an acknowledgement from this server or selected it are its victims.
                if (tx.clientMac != null && (ack || selected)) {
                    // Advertisements never record victims, as their transactions have no client
                    // MAC.
                    c.victims.record(tx.clientMac, r.offeredAddress(), ack, r.lastSeen());
                }
            }
        }

        return servers;
    }

    /**
     * Judges each server of the run against the stored servers, the learning period, exclusions
     * and baselines, writing servers, activity, findings and alerts, and finally the exclusion
     * match counts.
     */
    private void processServers(Handle handle, Map<String, ServerActivity> activity, SpoofingConfiguration config,
                                DateTime until, DateTime ipv6LearningStartedAt,
                                UUID organizationId, UUID tenantId) {
        // Returns before any reads, so a window without responses touches no server, finding or
        // exclusion.
        if (activity.isEmpty()) {
            return;
        }

        Map<String, DhcpSpoofingServerEntry> servers = Maps.newHashMap();
        Map<String, DateTime> earliestOfProtocol = Maps.newHashMap();
        // Indexes known servers by identity and tracks each protocol's earliest first seen, which
        // anchors that protocol's learning period.
        for (DhcpSpoofingServerEntry server : spoofing.findAllDhcpServersOfTenant(handle, organizationId, tenantId)) {
            servers.put(identity(server.protocol(), server.mac(), server.address()), server);
            earliestOfProtocol.merge(server.protocol(), server.firstSeen(), DhcpSpoofingDetector::earliest);
        }

        // Null values mean no restarted learning period and no stored learning end.
        DateTime learningRestartedAt = spoofing.findDhcpLearningStartedAt(handle, organizationId, tenantId).orElse(null);
        DateTime learningEndedAt = spoofing.findDhcpLearningEndedAt(handle, organizationId, tenantId).orElse(null);
        // Findings last active since this time are reused; older ones get a new finding. Example:
        // a 60 minute window with until at 11:58 reuses findings active since 10:58.
        DateTime since = until.minusMinutes(config.dhcpDetectionWindowMinutes());

        Map<String, DhcpSpoofingFindingEntry> activeFindings = Maps.newHashMap();
        for (DhcpSpoofingFindingEntry finding : spoofing.findActiveDhcpFindingsOfTenant(handle, organizationId, tenantId, since)) {
            // Keyed the same way as recordFinding looks them up, including the finding type.
            activeFindings.put(findingIdentity(finding.type(), finding.protocol(), finding.serverMac(), finding.serverAddress()), finding);
        }

        // Only enabled exclusions are compiled; matches are counted per exclusion ID during the
        // loop and stored once at the end.
        Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> exclusions =
                spoofing.exclusions().compileEnabled(handle, organizationId, tenantId);
        Map<Long, Long> exclusionMatches = Maps.newHashMap();

        // Oldest first, so that the limits on new servers keep the servers that showed up first.
        List<ServerActivity> ordered = Lists.newArrayList(activity.values());
        // Every activity has a firstSeen, since it is created only when a response is recorded.
        ordered.sort(Comparator.comparing(a -> a.firstSeen));
        Map<String, Integer> newServers = Maps.newHashMap();
        Map<String, Integer> untrustedServers = Maps.newHashMap();
        Map<String, Integer> trustedServers = Maps.newHashMap();
        // Counts start from stored servers and are raised as servers are created in this run, so
        // both caps apply across the whole run.
        for (DhcpSpoofingServerEntry s : servers.values()) {
            (s.trusted() ? trustedServers : untrustedServers).merge(s.protocol(), 1, Integer::sum);
        }
        int skippedServers = 0;

        for (ServerActivity a : ordered) {
            handle.execute("SAVEPOINT dhcp_server");
            try {
                DhcpSpoofingServerEntry server = servers.get(identity(a.protocol, a.mac, a.address));

                // A new server past either cap is counted and skipped. Example: the 51st new DHCP
                // server of a run, or any new one while 200 untrusted DHCP servers exist, is
                // dropped, and since the cursor still moves its activity in this window is not
                // judged again.
                if (server == null) {
                    if (newServers.getOrDefault(a.protocol, 0) >= MAX_NEW_SERVERS_PER_RUN
                            || untrustedServers.getOrDefault(a.protocol, 0) >= MAX_UNTRUSTED_SERVERS) {
                        skippedServers++;
                        continue;
                    }
                    newServers.merge(a.protocol, 1, Integer::sum);
                }

                // What this run saw, merged with what the server entry already holds.
                DhcpOfferedParameters latest = a.latest.mergedWith(server == null ? null : server.latest());

                // The learning period of this protocol, starting from its earliest known server.
                Spoofing.DhcpLearningPeriod learning = Spoofing.dhcpLearningPeriod(
                        Spoofing.dhcpLearningStart(a.protocol, earliestOfProtocol.computeIfAbsent(a.protocol, k -> a.firstSeen), ipv6LearningStartedAt),
                        learningRestartedAt,
                        learningEndedAt,
                        config.dhcpLearningPeriodHours()
                );
                // Zero or negative learning hours turn learning off: no new server is trusted, no
                // untrusted server is promoted and baselines are not extended. When no server of
                // the protocol was known, the learning period above is anchored at this server's
                // first seen for the rest of the run.
                boolean learningEnabled = config.dhcpLearningPeriodHours() > 0;

                // New servers seen within the learning period become trusted, up to [MAX_LEARNED_SERVERS] per protocol.
                boolean inLearningPeriod = learningEnabled && learning.covers(a.firstSeen, a.lastSeen);
                // Trust requires learning.covers to accept the server's first and last seen in
                // this run and the protocol to have fewer than 250 trusted servers. Example: with
                // 250 trusted DHCP servers, a new one seen inside the learning period is still
                // stored as untrusted.
                if (server == null) {
                    boolean trusted = inLearningPeriod && trustedServers.getOrDefault(a.protocol, 0) < MAX_LEARNED_SERVERS;
                    (trusted ? trustedServers : untrustedServers).merge(a.protocol, 1, Integer::sum);

                    // Trusted servers are created with the merged latest as their baseline;
                    // untrusted ones get no baseline or trust source.
                    server = spoofing.createDhcpServer(handle, organizationId, tenantId, a.protocol, a.mac, a.address,
                            a.serverIdentifier,
                            trusted,
                            trusted ? TRUST_SOURCE_LEARNED : null,
                            trusted ? latest : null,
                            a.firstSeen,
                            a.lastSeen);
                    servers.put(identity(a.protocol, a.mac, a.address), server);
                } else if (!server.trusted() && learningRestartedAt != null && inLearningPeriod
                        && trustedServers.getOrDefault(a.protocol, 0) < MAX_LEARNED_SERVERS) {
                    // An untrusted server seen within a restarted learning period becomes trusted, up to
                    // [MAX_LEARNED_SERVERS] per protocol.
                    spoofing.setDhcpServerLearned(handle, server.id());
                    trustedServers.merge(a.protocol, 1, Integer::sum);
                    untrustedServers.merge(a.protocol, -1, Integer::sum);
                    // The baseline is set from the merged latest, then the entry is read again so
                    // the trust checks below see the update; if it can not be read, the old entry
                    // stays.
                    spoofing.setDhcpServerBaseline(handle, server.id(), latest);
                    server = spoofing.findDhcpServerById(handle, server.id()).orElse(server);
                    servers.put(identity(a.protocol, a.mac, a.address), server);
                }

                // Written for every server that got this far, before exclusions are checked, so
                // excluded servers still have their activity tracked.
                spoofing.addDhcpServerActivity(handle, server.id(), a.totalCounts(), latest, a.serverIdentifier,
                        server.tapUuids(), a.taps, a.firstSeen, a.lastSeen);

                // An excluded server raises no finding; its exclusion counts one match per server
                // per run.
                SpoofingExclusionEntry exclusion = findMatchingExclusion(exclusions, a);
                if (exclusion != null) {
                    exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                    continue;
                }

                // Anything from an untrusted server is a rogue server finding.
                if (!server.trusted()) {
                    // Uses every configuration, all victims and the run's own latest, not merged
                    // with stored values; no expected parameters are given.
                    recordFinding(handle, DhcpSpoofingFindingType.ROGUE_SERVER, a, a.totalCounts(), a.latest, null,
                            a.allVictims(), a.firstSeen, a.lastSeen, activeFindings, config, organizationId, tenantId);
                    continue;
                }

                // A trusted server without a baseline gets one from the merged latest and produces
                // no finding in this run.
                DhcpOfferedParameters baseline = server.baseline();
                if (baseline == null) {
                    spoofing.setDhcpServerBaseline(handle, server.id(), latest);
                    continue;
                }

                // The configurations used inside the learning period extend the baseline and raise no alerts. What
                // still deviates after that is the change.
                Set<ConfigurationActivity> learned = Sets.newIdentityHashSet();
                // Configurations inside the learning period are folded into the baseline in order
                // of last use, each one becoming the base over what was merged before, so the most
                // recently used configuration is merged last.
                if (learningEnabled) {
                    DhcpOfferedParameters extended = baseline;
                    // Ordered by when the configurations were last in use.
                    List<ConfigurationActivity> oldestFirst = Lists.newArrayList(a.configurations.values());
                    oldestFirst.sort(Comparator.comparing(c -> c.lastSeen));
                    for (ConfigurationActivity c : oldestFirst) {
                        if (learning.covers(c.firstSeen, c.lastSeen)) {
                            extended = c.parameters.mergedWith(extended);
                            learned.add(c);
                        }
                    }

                    // Stored only when the extension changed something; baseline is then replaced
                    // locally either way, so deviations are judged against the extended one.
                    if (extended.deviatesFrom(baseline)) {
                        spoofing.setDhcpServerBaseline(handle, server.id(), extended);
                    }
                    baseline = extended;
                }

                // All configurations that deviate from the baseline together make up one finding.
                Spoofing.DhcpActivityCounts deviating = new Spoofing.DhcpActivityCounts(0, 0, 0, 0);
                Victims deviatingVictims = new Victims();
                DhcpOfferedParameters deviatingLatest = null;
                DateTime deviatingLatestAt = null;
                DateTime deviatingFirst = null;
                DateTime deviatingLast = null;
                Set<Long> deviatingTransactions = Sets.newHashSet();
                // Visited in first-appearance order; learned configurations and those matching the
                // baseline are left out.
                for (ConfigurationActivity c : a.configurations.values()) {
                    if (learned.contains(c) || !c.parameters.deviatesFrom(baseline)) {
                        continue;
                    }

                    deviating = new Spoofing.DhcpActivityCounts(
                            deviating.responseCount() + c.responseCount,
                            deviating.offerCount() + c.offerCount,
                            deviating.ackCount() + c.ackCount,
                            0
                    );
                    deviatingTransactions.addAll(c.transactions);
                    for (Spoofing.DhcpVictimRecord v : c.victims.byMac.values()) {
                        deviatingVictims.merge(v);
                    }
                    // The offered parameters of the finding come from the deviating configuration
                    // used last; on equal times the one visited first is kept.
                    if (deviatingLatestAt == null || c.lastSeen.isAfter(deviatingLatestAt)) {
                        deviatingLatest = c.parameters;
                        deviatingLatestAt = c.lastSeen;
                    }
                    deviatingFirst = earliest(deviatingFirst, c.firstSeen);
                    deviatingLast = latest(deviatingLast, c.lastSeen);
                }
                // No deviating configuration means no finding, and an active finding of this
                // server is left as it is.
                if (deviatingLatest == null) {
                    continue;
                }

                // Reported with the baseline as expected value, so the alert can show what was
                // expected next to what was offered.
                recordFinding(handle, DhcpSpoofingFindingType.PARAMETERS_CHANGED, a,
                        new Spoofing.DhcpActivityCounts(deviating.responseCount(), deviating.offerCount(),
                                deviating.ackCount(), deviatingTransactions.size()),
                        deviatingLatest, baseline, deviatingVictims, deviatingFirst, deviatingLast,
                        activeFindings, config, organizationId, tenantId);
            } catch (Exception e) {
                // A server that can not be processed does not abort the processing of the other servers.
                LOG.error("Could not process DHCP server [{}/{}] of tenant [{}/{}]. Skipping.",
                        a.mac, a.address, organizationId, tenantId, e);
                handle.execute("ROLLBACK TO SAVEPOINT dhcp_server");
            } finally {
                handle.execute("RELEASE SAVEPOINT dhcp_server");
            }
        }

        // One warning per run with the total of skipped servers across protocols.
        if (skippedServers > 0) {
            LOG.warn("Not recording [{}] new DHCP servers, DHCPv6 servers or IPv6 routers of tenant [{}/{}]: more than {} new " +
                            "ones of a protocol in one run or more than {} untrusted ones. This is what a flood of DHCP " +
                            "answers or router advertisements looks like.",
                    skippedServers, organizationId, tenantId, MAX_NEW_SERVERS_PER_RUN, MAX_UNTRUSTED_SERVERS);
        }

        // Stores how many servers each exclusion matched in this run.
        for (var match : exclusionMatches.entrySet()) {
            spoofing.exclusions().recordMatches(handle, match.getKey(), match.getValue());
        }
    }

    /**
     * Finds or creates the finding of this type and server, adds victims and activity, and raises
     * an alert for a new finding or for an active one now seen by other taps, if the configuration
     * enables alerts for the type.
     */
    private void recordFinding(Handle handle, DhcpSpoofingFindingType type, ServerActivity a,
                               Spoofing.DhcpActivityCounts counts, @Nullable DhcpOfferedParameters offered,
                               @Nullable DhcpOfferedParameters expected, Victims victims,
                               DateTime firstSeen, DateTime lastSeen,
                               Map<String, DhcpSpoofingFindingEntry> activeFindings,
                               SpoofingConfiguration config, UUID organizationId, UUID tenantId) {
        String key = findingIdentity(type, a.protocol, a.mac, a.address);
        // Findings created earlier in this run are in the map too, so a finding is created at most
        // once per key in a run.
        DhcpSpoofingFindingEntry finding = activeFindings.get(key);

        boolean newFinding = false;
        if (finding == null) {
            // Created with the run's offered and expected parameters and time range.
            finding = spoofing.createDhcpFinding(handle, organizationId, tenantId, type, a.protocol, a.mac, a.address,
                    a.serverIdentifier, offered, expected, firstSeen, lastSeen);
            activeFindings.put(key, finding);
            newFinding = true;
        }

        // Victims are written on every call, for new and active findings alike.
        spoofing.upsertDhcpVictims(handle, finding.id(), victims.byMac.values());

        // Given the taps stored on the finding before this update and the taps of this run.
        spoofing.addDhcpFindingActivity(handle, finding.id(), counts, offered, a.serverIdentifier,
                finding.tapUuids(), a.taps, lastSeen);

        // Each finding type has its own alert switch; with alerting off, findings are still
        // recorded.
        boolean alert = type == DhcpSpoofingFindingType.ROGUE_SERVER
                ? config.dhcpAlertOnRogueServer()
                : config.dhcpAlertOnParametersChanged();

        // Alerts are raised for new findings and for active findings that are now seen by other taps.
        if (alert && (newFinding || AlertOrigin.seenElsewhere(finding.tapUuids(), a.taps))) {
            // A new finding alerts at all of its locations, an active one excludes the locations of the taps that
            // already saw it.
            List<UUID> alertedTaps = newFinding ? List.of() : finding.tapUuids();

            // Read back after activity and victims were written, so the alert shows the updated
            // counts; if the finding can not be read, no alert is raised.
            spoofing.findDhcpFindingById(handle, finding.id()).ifPresent(refreshed ->
                    raiseAlert(refreshed, alertedTaps, organizationId, tenantId));
        }
    }

    @Nullable
    private static SpoofingExclusionEntry findMatchingExclusion(
            Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> exclusions, ServerActivity a) {
        // Returns the first matching entry in the map's iteration order.
        for (var e : exclusions.entrySet()) {
            // DHCP exclusions match on the server address and MAC.
            if (e.getValue().matches(SpoofingType.DHCP, a.address, a.mac)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Builds the alert attributes and the message from the stored finding and raises one alert
     * whose origin is the finding's taps minus the locations of the taps already alerted.
     */
    private void raiseAlert(DhcpSpoofingFindingEntry finding, List<UUID> alertedTaps, UUID organizationId, UUID tenantId) {
        Map<String, String> attributes = Maps.newHashMap();
        // Attributes are strings; null domain names, prefixes and flags become empty strings.
        attributes.put("finding_uuid", finding.uuid().toString());
        attributes.put("finding_type", finding.type().name());
        attributes.put("protocol", finding.protocol());
        attributes.put("server_mac", finding.serverMac());
        attributes.put("server_address", finding.serverAddress());
        attributes.put("victim_count", String.valueOf(finding.victimCount()));
        attributes.put("transaction_count", String.valueOf(finding.transactionCount()));
        // Routers, DNS servers and domain name are set only when the finding has offered
        // parameters.
        if (finding.offered() != null) {
            attributes.put("routers", String.join(",", finding.offered().routers()));
            attributes.put("dns_servers", String.join(",", finding.offered().dnsServers()));
            attributes.put("domain_name", finding.offered().domainName() == null ? "" : finding.offered().domainName());
        }
        // Only PARAMETERS_CHANGED findings carry expected parameters here, since rogue findings
        // are created without them.
        if (finding.expected() != null) {
            attributes.put("expected_routers", String.join(",", finding.expected().routers()));
            attributes.put("expected_dns_servers", String.join(",", finding.expected().dnsServers()));
            attributes.put("expected_domain_name", finding.expected().domainName() == null ? "" : finding.expected().domainName());

            // For router advertisements, the subnet mask field carries the advertised prefixes.
            attributes.put("expected_prefixes", finding.expected().subnetMask() == null ? "" : finding.expected().subnetMask());
            attributes.put("expected_flags", finding.expected().flags() == null ? "" : finding.expected().flags());
        }
        // The subnet mask field holds the advertised prefixes for router advertisements, so both
        // keys are set for any offered parameters.
        if (finding.offered() != null) {
            attributes.put("prefixes", finding.offered().subnetMask() == null ? "" : finding.offered().subnetMask());
            attributes.put("flags", finding.offered().flags() == null ? "" : finding.offered().flags());
        }

        // Selects both the detection type and the message wording.
        boolean rogue = finding.type() == DhcpSpoofingFindingType.ROGUE_SERVER;
        DetectionType detectionType;
        String details;
        // Example message: "Untrusted IPv6 router [fe80::1] (AA:BB:CC:DD:EE:FF) is sending router
        // advertisements with prefix 2001:db8::/64."
        if (PROTOCOL_ROUTER_ADVERTISEMENT.equals(finding.protocol())) {
            detectionType = rogue ? DetectionType.SPOOFING_RA_ROGUE_ROUTER : DetectionType.SPOOFING_RA_PARAMETERS_CHANGED;
            details = (rogue ? "Untrusted IPv6 router [" : "Trusted IPv6 router [") + finding.serverAddress() + "] (" + finding.serverMac() +
                    (rogue
                        ? ") is sending router advertisements"
                        : ") is advertising a changed configuration") + advertisedSummary(finding.offered()) + ".";
        } else {
            String server = PROTOCOL_DHCP6.equals(finding.protocol()) ? "DHCPv6 server [" : "DHCP server [";
            detectionType = rogue ? DetectionType.SPOOFING_DHCP_ROGUE_SERVER : DetectionType.SPOOFING_DHCP_PARAMETERS_CHANGED;
            details = (rogue ? "Untrusted " : "Trusted ") + server + finding.serverAddress() + "] (" + finding.serverMac() +
                    (rogue
                        ? ") is answering clients"
                        : ") is handing out a changed configuration") + offeredSummary(finding.offered()) + ".";
        }

        // The finding's UUID is passed both in the attributes and in the key set given with them.
        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                tenantId,
                null, // No single location. The origin is given by the taps that saw the finding.
                AlertOrigin.taps(finding.tapUuids()).excludingLocationsOf(alertedTaps),
                detectionType,
                Subsystem.ETHERNET,
                details,
                attributes,
                Set.of("finding_uuid")
        );
    }

    private static String offeredSummary(@Nullable DhcpOfferedParameters offered) {
        if (offered == null) {
            return "";
        }

        List<String> parts = Lists.newArrayList();
        if (!offered.routers().isEmpty()) {
            parts.add("gateway " + firstFew(offered.routers()));
        }
        if (!offered.dnsServers().isEmpty()) {
            parts.add("DNS " + firstFew(offered.dnsServers()));
        }

        return parts.isEmpty() ? "" : " with " + String.join(" and ", parts);
    }

    // Shows at most three values and how many more there are.
    private static String firstFew(List<String> values) {
        // Example: five values a to e give "a, b, c and 2 more"; an empty list gives an empty
        // string.
        int shown = Math.min(values.size(), 3);
        String text = String.join(", ", values.subList(0, shown));
        return values.size() > shown ? text + " and " + (values.size() - shown) + " more" : text;
    }

    /**
     * Splits the prefixes on ", ", the same separator readRouterAdvertisements joined them with.
     */
    private static String advertisedSummary(@Nullable DhcpOfferedParameters advertised) {
        if (advertised == null) {
            return "";
        }

        List<String> parts = Lists.newArrayList();
        if (advertised.subnetMask() != null) {
            parts.add("prefix " + firstFew(List.of(advertised.subnetMask().split(", "))));
        }
        if (!advertised.dnsServers().isEmpty()) {
            parts.add("DNS " + firstFew(advertised.dnsServers()));
        }

        return parts.isEmpty() ? "" : " with " + String.join(" and ", parts);
    }

    /**
     * The MAC is upper-cased so stored and observed servers of differing case match; protocol and
     * address are taken as given.
     */
    private static String identity(String protocol, String mac, String address) {
        return protocol + "/" + mac.toUpperCase() + "/" + address;
    }

    private static String findingIdentity(DhcpSpoofingFindingType type, String protocol, String mac, String address) {
        // Findings of different types can exist for the same server, so the type is part of the key.
        return type.name() + "/" + identity(protocol, mac, address);
    }

    /**
     * Null-tolerant minimum: returns the other value when one is null, null only when both are,
     * and b on equal times.
     */
    @Nullable
    private static DateTime earliest(@Nullable DateTime a, @Nullable DateTime b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }

        return a.isBefore(b) ? a : b;
    }

    /**
     * Null-tolerant maximum: returns the other value when one is null, null only when both are,
     * and b on equal times.
     */
    @Nullable
    private static DateTime latest(@Nullable DateTime a, @Nullable DateTime b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }

        return a.isAfter(b) ? a : b;
    }

    /**
     * Splits the comma-joined tap list from string_agg, trims each part, keeps input order and
     * drops duplicates; a null or blank string gives an empty set.
     */
    private static Set<UUID> parseTaps(@Nullable String taps) {
        Set<UUID> result = Sets.newLinkedHashSet();
        if (taps == null || taps.isBlank()) {
            return result;
        }

        for (String t : taps.split(",")) {
            try {
                result.add(UUID.fromString(t.trim()));
            } catch (IllegalArgumentException e) {
                // Unparsable values are skipped.
            }
        }

        return result;
    }

}
