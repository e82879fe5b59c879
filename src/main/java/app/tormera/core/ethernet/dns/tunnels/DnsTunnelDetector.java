/*
 * Detects DNS tunnel activity for one tenant at a time. Each run evaluates a window that ends 30
 * seconds before the given moment. It runs in one database transaction and only proceeds if it
 * wins a transaction-scoped Postgres advisory lock. It then reads client and domain pairs with
 * many distinct subdomain names and skips excluded pairs. For each remaining pair it reads the
 * queries since the window start or since the pair's last seen time, aggregates the unique ones
 * into statistics and derives indicators. From those it creates or extends a finding and may raise
 * an alert. Replay feeds past moments through the same per-window method.
 */
package app.tormera.core.ethernet.dns.tunnels;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.ethernet.dns.tunnels.db.DnsTunnelExclusionEntry;
import app.tormera.core.ethernet.dns.tunnels.db.DnsTunnelFindingEntry;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.joda.time.DateTime;

public class DnsTunnelDetector {

    private static final Logger LOG = LogManager.getLogger(DnsTunnelDetector.class);

    /**
     * We only look at activity that happened before that time, leaving a little time for the taps to settle.
     */
    private static final int SETTLE_SECONDS = 30;

    /**
     * How long after a query we look for its negative reply (NxDomain, Refused, ...).
     */
    private static final int REPLY_WINDOW_SECONDS = 5;

    /**
     * Bounds on finding details.
     */
    private static final int NAMES_LIMIT = 100;
    private static final int SERVER_ADDRESSES_LIMIT = 25;
    /**
     * Only the first ten stored names go into the alert's names attribute, while the finding
     * itself keeps up to NAMES_LIMIT names.
     */
    private static final int ALERT_SAMPLE = 10;

    /**
     * Record types that are treated as "unusual" when seen at a high share.
     */
    private static final Set<String> UNUSUAL_RECORD_TYPES = Set.of("TXT", "NULL", "CNAME", "MX", "KEY", "SRV");

    /**
     * These two MAC values are never chosen as a pair's client MAC in aggregate; any other
     * non-null MAC of a row can be.
     */
    private static final String BROADCAST_MAC = "FF:FF:FF:FF:FF:FF";
    private static final String NULL_MAC = "00:00:00:00:00:00";

    private final TormeraNode tormera;
    /**
     * Source of the tenant configuration and store for findings and exclusions; every read and
     * write of a run goes through it or through the shared handle.
     */
    private final DnsTunnels tunnels;
    /**
     * Times only runs that reach the database transaction, because disabled tenants and tenants
     * without taps return before the timer starts.
     */
    private final Timer runTimer;

    public DnsTunnelDetector(final TormeraNode tormera) {
        this.tormera = tormera;
        this.tunnels = tormera.getEthernet().dnsTunnels();
        this.runTimer = tormera.getMetrics().timer(MetricNames.DNS_TUNNEL_DETECTION_RUN_TIMER);
    }

    /**
     * The client address is the text produced by the SQL host() function and the domain is the
     * eTLD, so identity() of these two keys the map of active findings.
     */
    private record Candidate(String clientAddress, String domain) {}

    /**
     * The transaction ID and entropy are boxed because their columns can be NULL, and
     * subdomainLength is computed in SQL as the name length minus the domain length minus one for
     * the dot.
     */
    private record QueryRow(UUID tap, @Nullable String clientMac, int clientPort,
                            @Nullable Integer transactionId, String serverAddress, String name, String dataType,
                            @Nullable Float entropy, int subdomainLength, DateTime timestamp) {}

    /**
     * firstSeen, lastSeen, the counts and the averages cover only this batch's unique queries;
     * names, serverAddresses and recordTypes also carry over the stored finding's state.
     */
    private record Stats(long queryCount, long distinctNameCount, double averageEntropy, double maximumEntropy,
                         double averageNameLength, int maximumNameLength, Map<String, Long> recordTypes,
                         List<String> names, List<String> serverAddresses, @Nullable String clientMac,
                         Set<UUID> taps, DateTime firstSeen, DateTime lastSeen) {}

    /**
     * Replays detection over past windows, stepping by the configured detection window.
     */
    public void replayForTenant(final UUID organizationId, final UUID tenantId,
                                final DetectionReplay.Budget budget) {
        // The step is fetched through a supplier from the tenant's current detection window, and
        // each replayed moment calls the three-argument runForTenant with a non-null moment, so
        // retention cleanup does not run during replay.
        tormera.getTablesService().backfills().replay()
                .replayWindows("dns_tunnels", organizationId, tenantId,
                        () -> DetectionReplay.stepOf(tunnels.getConfiguration(
                                organizationId, tenantId).detectionWindowMinutes()),
                        budget, moment -> runForTenant(organizationId, tenantId, moment));
    }

    /**
     * Evaluates the window ending 30 seconds before now and also runs retention cleanup; the lock
     * result is discarded.
     */
    public void runForTenant(final UUID organizationId, final UUID tenantId) {
        runForTenant(organizationId, tenantId, null);
    }

    /**
     * Evaluates a single detection window ending at the provided moment or, when no moment is given, relative to
     * now. Retention housekeeping is skipped during replay. Returns false if another node holds the lock.
     */
    public boolean runForTenant(final UUID organizationId,
                                final UUID tenantId,
                                @Nullable final DateTime moment) {
        final DateTime now = moment == null ? DateTime.now() : moment;
        final DnsTunnelConfiguration config = tunnels.getConfiguration(organizationId, tenantId);

        // Cleanup comes before the enabled check, so findings of tenants with detection disabled
        // still age out.
        if (moment == null) { // Housekeeping on the timer only.
            tunnels.retentionCleanFindings(organizationId, tenantId,
                    DateTime.now().minusDays(config.retentionTimeDays()));
        }

        if (!config.detectionEnabled()) {
            LOG.debug("DNS tunnel detection disabled for tenant [{}/{}]. Skipping.", organizationId, tenantId);
            // A disabled tenant counts as handled; only losing the lock makes this method return
            // false.
            return true;
        }

        final List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId).stream()
                .map(Tap::uuid)
                .collect(Collectors.toList());

        if (taps.isEmpty()) {
            LOG.debug("Tenant [{}/{}] has no taps. Skipping DNS tunnel detection.", organizationId, tenantId);
            return true;
        }

        // Example: with a moment of 12:00:00 and a 10 minute window, until is 11:59:30 and since
        // is 11:49:30; the queries use timestamp > since and timestamp <= until, so back-to-back
        // windows do not overlap.
        final DateTime until = now.minusSeconds(SETTLE_SECONDS);
        final DateTime since = until.minusMinutes(config.detectionWindowMinutes());

        try (final var ignored = runTimer.time()) {
            // The try lock returns false at once instead of waiting, and it is held until this
            // transaction commits or rolls back, so it covers every write of the run.
            return tormera.getDatabase().inTransaction(handle -> {
                // Advisory lock so that only one node runs detection per tenant at a time (HA safety).
                final boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                        .bind("key", "dns_tunnel_detection:" + organizationId + ":" + tenantId)
                        .mapTo(Boolean.class)
                        .one();

                if (!locked) {
                    LOG.debug("DNS tunnel detection for tenant [{}/{}] is running on another node. Skipping.",
                            organizationId, tenantId);
                    return false;
                }

                final List<Candidate> candidates = readCandidates(
                        handle, taps, config, since, until);
                LOG.debug("Analyzing [{}] DNS tunnel candidates of tenant [{}/{}].",
                        candidates.size(), organizationId, tenantId);

                processCandidates(handle, taps, candidates, config, since, until, organizationId, tenantId);
                return true;
            });
        }
    }

    /**
     * Candidates: client and domain pairs with at least the configured number of distinct names queried in
     * the window.
     */
    private List<Candidate> readCandidates(final Handle handle,
                                           final List<UUID> taps,
                                           final DnsTunnelConfiguration config,
                                           final DateTime since,
                                           final DateTime until) {
        // Only names that are strict subdomains of their eTLD are counted, because the name must
        // differ from the domain and end with a dot plus the domain; multicast clients and servers
        // are left out. Example: with a minimum of 50, a client that asks for 50 different
        // subdomains of one domain in the window becomes a candidate.
        return handle.createQuery("""
                SELECT host(client_address) AS client_address, data_value_etld AS domain
                FROM dns_log
                WHERE tap_uuid IN (<taps>)
                    AND dns_type = 'query'
                    AND timestamp > :since
                    AND timestamp <= :until
                    AND data_value_etld IS NOT NULL
                    AND data_value IS NOT NULL
                    AND data_value <> data_value_etld
                    AND data_value LIKE ('%.' || data_value_etld)
                    AND client_address_is_multicast = false
                    AND server_address_is_multicast = false
                GROUP BY client_address, data_value_etld
                HAVING COUNT(DISTINCT data_value) >= :minimum_distinct_names""")
                .bindList("taps", taps)
                .bind("since", since)
                .bind("until", until)
                .bind("minimum_distinct_names", config.minimumDistinctNames())
                .map((rs, ctx) -> new Candidate(
                        rs.getString("client_address"),
                        rs.getString("domain")
                ))
                .list();
    }

    private void processCandidates(final Handle handle,
                                   final List<UUID> taps,
                                   final List<Candidate> candidates,
                                   final DnsTunnelConfiguration config,
                                   final DateTime since,
                                   final DateTime until,
                                   final UUID organizationId,
                                   final UUID tenantId) {
        if (candidates.isEmpty()) {
            return;
        }

        // Load still relevant findings in one query. Each evaluates from its own last seen, so no activity is
        // counted twice.
        final Map<String, DnsTunnelFindingEntry> activeFindings = Maps.newHashMap();
        // Findings are keyed by client and domain; if two returned findings share that key, the
        // later one in the list replaces the earlier.
        for (final DnsTunnelFindingEntry finding
                : tunnels.findActiveFindingsOfTenant(handle, organizationId, tenantId, since)) {
            if (finding.firstSeen().isAfter(until)) { // Started in the future of this window.
                continue;
            }
            activeFindings.put(identity(finding.clientAddress(), finding.domain()), finding);
        }

        // Only enabled exclusions are compiled, once per run, and each candidate is then tested
        // against every matcher.
        final Map<DnsTunnelExclusionEntry, DnsTunnelExclusionMatcher> exclusions = tunnels.exclusions()
                .compileEnabled(handle, organizationId, tenantId);
        // Maps exclusion ID to the number of candidates it suppressed in this run, which counts
        // candidate pairs, not queries.
        final Map<Long, Long> exclusionMatches = Maps.newHashMap();

        for (final Candidate candidate : candidates) {
            // An exception while handling one candidate is logged and rolled back to its savepoint,
            // and the loop goes on with the next candidate.
            handle.execute("SAVEPOINT dns_tunnel_candidate");
            try {
                // Excluded pairs are ignored completely. Not even findings exist for them.
                final DnsTunnelExclusionEntry exclusion = findMatchingExclusion(exclusions, candidate);
                if (exclusion != null) {
                    exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                    continue;
                }

                DnsTunnelFindingEntry finding = activeFindings.get(identity(
                        candidate.clientAddress, candidate.domain));
                // Example: if the finding was last seen at 11:55:00 and the window starts at
                // 11:49:30, only queries after 11:55:00 are read, so earlier activity is not added
                // again.
                final DateTime after = finding == null ? since : finding.lastSeen();

                final List<QueryRow> rows = readQueries(handle, taps, candidate, after, until);
                // No new queries since the finding's last seen time means there is nothing to add.
                if (rows.isEmpty()) {
                    continue;
                }
                final Stats stats = aggregate(rows, finding);

                // Keep indicators of an existing finding and add the ones of this batch.
                final Set<String> indicators = Sets.newLinkedHashSet();
                if (finding != null) {
                    indicators.addAll(finding.indicators());
                }
                // Indicators are only ever added, so an indicator raised once stays on the finding
                // in later runs.
                indicators.addAll(evaluateIndicators(stats, config));

                boolean newFinding = false;
                if (finding == null) {
                    if (indicators.isEmpty()) {
                        continue; // Breadth alone is not a finding unless backed by further indicators.
                    }
                    // The new finding takes its first and last seen times from this batch's queries.
                    finding = tunnels.createFinding(handle, organizationId, tenantId, candidate.clientAddress,
                            stats.clientMac, candidate.domain, stats.firstSeen, stats.lastSeen);
                    activeFindings.put(identity(candidate.clientAddress, candidate.domain), finding);
                    newFinding = true;
                }

                // Uses the same after and until bounds as readQueries, so the negative count
                // matches the batch that was just aggregated.
                final long negativeCount = readNegativeReplyCount(handle, taps, candidate, after, until);

                // Merges the taps already stored on the finding with the taps of this batch,
                // keeping insertion order.
                final Set<UUID> allTaps = Sets.newLinkedHashSet(finding.tapUuids());
                allTaps.addAll(stats.taps);
                tunnels.addFindingActivity(handle, finding.id(), new DnsTunnels.Activity(
                        stats.queryCount,
                        stats.distinctNameCount,
                        negativeCount,
                        stats.averageEntropy,
                        stats.maximumEntropy,
                        stats.averageNameLength,
                        stats.maximumNameLength,
                        stats.recordTypes,
                        stats.names,
                        Lists.newArrayList(indicators),
                        stats.serverAddresses,
                        stats.clientMac,
                        allTaps,
                        stats.lastSeen
                ));

                // Here finding still holds the state from before this batch, so its tap list is
                // the earlier set that gets compared with the batch's taps.
                if (config.alertOnNew() && (newFinding || AlertOrigin.seenElsewhere(finding.tapUuids(), stats.taps))) {
                    // A new finding alerts without exclusions, while an existing finding passes
                    // its earlier taps so the alert origin leaves out their locations.
                    final List<UUID> alertedTaps = newFinding ? List.of() : finding.tapUuids();
                    // Reload to alert on the finding including this batch.
                    tunnels.findFindingById(handle, finding.id())
                            .ifPresent(refreshed -> raiseFindingAlert(refreshed, alertedTaps, organizationId, tenantId));
                }
            } catch (Exception e) {
                LOG.error("Could not process DNS tunnel candidate [{}/{}] of tenant [{}/{}]. Skipping.",
                        candidate.clientAddress, candidate.domain, organizationId, tenantId, e);
                handle.execute("ROLLBACK TO SAVEPOINT dns_tunnel_candidate");
            } finally {
                handle.execute("RELEASE SAVEPOINT dns_tunnel_candidate");
            }
        }

        // Match counts are written once per exclusion after all candidates, inside the same
        // transaction.
        for (final var match : exclusionMatches.entrySet()) {
            tunnels.exclusions().recordMatches(handle, match.getKey(), match.getValue());
        }
    }

    private List<QueryRow> readQueries(final Handle handle,
                                       final List<UUID> taps,
                                       final Candidate candidate,
                                       final DateTime after,
                                       final DateTime until) {
        // The name filters match readCandidates, but multicast rows are not excluded here.
        // Ascending order makes the earliest copy of a retry the one that aggregate keeps. Example
        // subdomain length: "a1b2.example.com" with eTLD "example.com" gives 16 - 11 - 1 = 4. NULL
        // transaction IDs and entropies are checked with getObject because getInt and getFloat
        // would return 0 for them.
        return handle.createQuery("""
                SELECT tap_uuid, client_mac, client_port, transaction_id, host(server_address) AS server_address,
                    data_value, data_type, data_value_entropy,
                    length(data_value) - length(data_value_etld) - 1 AS subdomain_length,
                    timestamp
                FROM dns_log
                WHERE tap_uuid IN (<taps>)
                    AND dns_type = 'query'
                    AND timestamp > :after
                    AND timestamp <= :until
                    AND client_address = :client_address::inet
                    AND data_value_etld = :domain
                    AND data_value IS NOT NULL
                    AND data_value <> data_value_etld
                    AND data_value LIKE ('%.' || data_value_etld)
                ORDER BY timestamp ASC""")
                .bindList("taps", taps)
                .bind("after", after)
                .bind("until", until)
                .bind("client_address", candidate.clientAddress)
                .bind("domain", candidate.domain)
                .map((rs, ctx) -> new QueryRow(
                        UUID.fromString(rs.getString("tap_uuid")),
                        rs.getString("client_mac"),
                        rs.getInt("client_port"),
                        rs.getObject("transaction_id") == null ? null : rs.getInt("transaction_id"),
                        rs.getString("server_address"),
                        rs.getString("data_value"),
                        rs.getString("data_type"),
                        rs.getObject("data_value_entropy") == null
                                ? null
                                : rs.getFloat("data_value_entropy"),
                        rs.getInt("subdomain_length"),
                        new DateTime(rs.getTimestamp("timestamp"))
                ))
                .list();
    }

    /**
     * Counts unique queries of the pair in the given time range that got a negative reply (NxDomain, Refused, ...)
     * within the reply window.
     */
    private long readNegativeReplyCount(final Handle handle,
                                        final List<UUID> taps,
                                        final Candidate candidate,
                                        final DateTime after,
                                        final DateTime until) {
        // Self-join on the same tap, client address, client port and transaction ID, where NULL
        // IDs match each other through IS NOT DISTINCT FROM. A reply counts if it is a response
        // with a code other than NOERROR that arrives between 0 and 5 seconds after the query.
        // Counting distinct port, ID and name triples means a retried query with several negative
        // replies counts once. Example: a query at 12:00:00 answered with NXDOMAIN at 12:00:03
        // counts, but one answered at 12:00:06 does not.
        return handle.createQuery("""
                SELECT COUNT(DISTINCT (q.client_port, q.transaction_id, q.data_value))
                FROM dns_log q
                JOIN dns_log r ON r.tap_uuid = q.tap_uuid
                    AND r.dns_type = 'response'
                    AND r.client_address = q.client_address
                    AND r.client_port = q.client_port
                    AND r.transaction_id IS NOT DISTINCT FROM q.transaction_id
                    AND r.timestamp >= q.timestamp
                    AND r.timestamp <= q.timestamp + :reply_window::interval
                    AND r.response_code IS NOT NULL
                    AND r.response_code <> 'NOERROR'
                WHERE q.tap_uuid IN (<taps>)
                    AND q.dns_type = 'query'
                    AND q.timestamp > :after
                    AND q.timestamp <= :until
                    AND q.client_address = :client_address::inet
                    AND q.data_value_etld = :domain
                    AND q.data_value IS NOT NULL
                    AND q.data_value <> q.data_value_etld""")
                .bindList("taps", taps)
                .bind("reply_window", REPLY_WINDOW_SECONDS + " seconds")
                .bind("after", after)
                .bind("until", until)
                .bind("client_address", candidate.clientAddress)
                .bind("domain", candidate.domain)
                .mapTo(Long.class)
                .one();
    }

    /**
     * Aggregates the data of a client+domain pair. All statistics are based on unique queries to deal with
     * retries.
     */
    private static Stats aggregate(final List<QueryRow> rows,
                                   @Nullable final DnsTunnelFindingEntry finding) {
        // Unique queries by client port, DNS transaction ID and name, first occurrence wins.
        final Map<String, QueryRow> unique = Maps.newLinkedHashMap();
        // Taps and the client MAC are collected over all rows, duplicates included.
        final Set<UUID> taps = Sets.newLinkedHashSet();
        // Rows are in time order, so the last usable MAC seen in the batch wins.
        String clientMac = null;

        for (final QueryRow row : rows) {
            // Example key: "53211/4711/abc.example.com"; a NULL transaction ID becomes "null" in
            // the key, and because the rows arrive in time order, putIfAbsent keeps the earliest
            // copy.
            unique.putIfAbsent(row.clientPort + "/" + row.transactionId + "/" + row.name, row);

            taps.add(row.tap);
            if (row.clientMac != null
                    && !row.clientMac.equals(NULL_MAC)
                    && !row.clientMac.equals(BROADCAST_MAC)) {
                clientMac = row.clientMac;
            }
        }

        // Start names, servers and record types from the persisted finding state.
        final Set<String> names = Sets.newLinkedHashSet(finding == null
                ? Collections.emptyList() : finding.names());
        final Set<String> serverAddresses = Sets.newLinkedHashSet(finding == null
                ? Collections.emptyList() : finding.serverAddresses());
        // Record type counts add this batch to the stored counts, so the unusual-type share is
        // evaluated over the stored counts plus this batch.
        final Map<String, Long> recordTypes = Maps.newLinkedHashMap(finding == null
                ? Collections.emptyMap() : finding.recordTypes());
        // Unlike names, this set covers only this batch and has no cap, so distinctNameCount is
        // exact for the batch.
        final Set<String> distinctNames = Sets.newHashSet();

        double entropySum = 0.0;
        long entropyCount = 0;
        // Stays 0 when no row has an entropy value, and the average then falls back to 0 as well.
        double maximumEntropy = 0;
        long lengthSum = 0;
        int maximumLength = 0;
        DateTime firstSeen = null;
        // Retries included, so that the next run does not read one again as a new query.
        final DateTime lastSeen = rows.get(rows.size() - 1).timestamp;

        for (final QueryRow row : unique.values()) {
            distinctNames.add(row.name);
            if (names.size() < NAMES_LIMIT) {
                names.add(row.name);
            }
            if (serverAddresses.size() < SERVER_ADDRESSES_LIMIT) {
                serverAddresses.add(row.serverAddress);
            }

            recordTypes.merge(row.dataType, 1L, Long::sum);

            if (row.entropy != null) {
                entropySum += row.entropy;
                entropyCount++;
                maximumEntropy = Math.max(maximumEntropy, row.entropy);
            }
            lengthSum += row.subdomainLength;
            maximumLength = Math.max(maximumLength, row.subdomainLength);

            firstSeen = (firstSeen == null || row.timestamp.isBefore(firstSeen)) ? row.timestamp : firstSeen;
        }

        // The caller only passes non-empty rows, so queryCount is at least 1 and firstSeen and
        // lastSeen are set.
        final long queryCount = unique.size();

        // Example: subdomain lengths 4, 10 and 16 give lengthSum 30 and an average name length of
        // 30 / 3 = 10.0.
        return new Stats(
                queryCount,
                distinctNames.size(),
                entropyCount == 0 ? 0 : entropySum / entropyCount,
                maximumEntropy,
                queryCount == 0 ? 0 : lengthSum / (double) queryCount,
                maximumLength,
                recordTypes,
                Lists.newArrayList(names),
                Lists.newArrayList(serverAddresses),
                clientMac,
                taps,
                firstSeen,
                lastSeen
        );
    }

    /**
     * Each threshold is met at equality, and indicators are stored by their enum names.
     */
    private static List<String> evaluateIndicators(final Stats stats, final DnsTunnelConfiguration config) {
        final List<String> indicators = Lists.newArrayList();
        if (stats.queryCount == 0) {
            return indicators;
        }

        if (stats.averageEntropy >= config.entropyThreshold()) {
            indicators.add(DnsTunnelIndicator.HIGH_ENTROPY.name());
        }
        if (stats.averageNameLength >= config.nameLengthThreshold()) {
            indicators.add(DnsTunnelIndicator.LONG_NAMES.name());
        }

        long unusualCount = 0;
        long totalCount = 0;
        for (final var type : stats.recordTypes.entrySet()) {
            totalCount += type.getValue();
            if (UNUSUAL_RECORD_TYPES.contains(type.getKey())) {
                unusualCount += type.getValue();
            }
        }
        // The totalCount guard prevents division by zero. Example: 30 TXT records out of 50 gives
        // 30 * 100.0 / 50 = 60, which meets a threshold of 50.
        if (totalCount > 0 && unusualCount * 100.0 / totalCount >= config.recordTypeShareThreshold()) {
            indicators.add(DnsTunnelIndicator.UNUSUAL_RECORD_TYPES.name());
        }

        return indicators;
    }

    @Nullable
    private static DnsTunnelExclusionEntry findMatchingExclusion(
            final Map<DnsTunnelExclusionEntry, DnsTunnelExclusionMatcher> exclusions,
            final Candidate candidate) {
        // When several exclusions match, the one returned depends on the map's iteration order.
        for (final var e : exclusions.entrySet()) {
            if (e.getValue().matches(candidate.domain, candidate.clientAddress)) {
                return e.getKey();
            }
        }
        return null;
    }

    private void raiseFindingAlert(final DnsTunnelFindingEntry finding,
                                   final List<UUID> alertedTaps,
                                   final UUID organizationId,
                                   final UUID tenantId) {
        // Every attribute is a string: a missing MAC becomes an empty string, and Locale.ROOT
        // keeps the decimal separator a dot in every locale.
        final Map<String, String> attributes = Maps.newHashMap();
        attributes.put("finding_uuid", finding.uuid().toString());
        attributes.put("client_address", finding.clientAddress());
        attributes.put("client_mac", finding.clientMac() == null ? "" : finding.clientMac());
        attributes.put("domain", finding.domain());
        attributes.put("indicators", String.join(",", finding.indicators()));
        attributes.put("query_count", String.valueOf(finding.queryCount()));
        attributes.put("distinct_name_count", String.valueOf(finding.distinctNameCount()));
        attributes.put("average_entropy", String.format(Locale.ROOT, "%.2f", finding.averageEntropy()));
        attributes.put("average_name_length", String.format(Locale.ROOT, "%.1f", finding.averageNameLength()));
        // Math.min allows a finding with fewer than ten names.
        attributes.put("names", String.join(",",
                finding.names().subList(0, Math.min(ALERT_SAMPLE, finding.names().size()))));
        attributes.put("server_addresses", String.join(",", finding.serverAddresses()));

        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                tenantId,
                null,
                AlertOrigin.taps(finding.tapUuids()).excludingLocationsOf(alertedTaps),
                DetectionType.DNS_TUNNEL,
                Subsystem.ETHERNET,
                "DNS tunnel from [" + finding.clientAddress() + "] to domain [" + finding.domain()
                        + "] detected. Indicators: " + String.join(", ", finding.indicators()) + ".",
                attributes,
                Set.of("finding_uuid")
        );
    }

    private static String identity(final String clientAddress, final String domain) {
        return clientAddress + "/" + domain;
    }

}
