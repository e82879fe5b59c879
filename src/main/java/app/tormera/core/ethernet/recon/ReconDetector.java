/*
 * Detects reconnaissance for one tenant at a time, in one transaction under a Postgres advisory
 * lock, over a window that ends 30 seconds before the given moment. A source is a scanner when,
 * in the window, it tried many ports of one target (PORT_SCAN, TCP and UDP sessions), many hosts
 * (HOST_SWEEP: TCP, UDP and ICMP sessions; ARP_SWEEP: ARP requests; DNS_SWEEP: reverse lookups of
 * many addresses), or many targets over the slow scan memory (SLOW_SCAN). A port scan whose TCP
 * sessions carry more than one stack signature of the source probes the target's stack
 * (FINGERPRINTING). Sessions without any received bytes and ARP requests without a reply count
 * as failed; a scan needs the minimum failure share. Sources and targets outside the private ranges count only when the tenant
 * includes them. Excluded sources are skipped. A scan creates a finding in recon_scans, or
 * extends the one of the same source and target that is still active, and may raise an alert.
 */
package app.tormera.core.ethernet.recon;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.ethernet.CIDR;
import app.tormera.core.ethernet.recon.db.ReconExclusionEntry;
import app.tormera.core.ethernet.recon.db.ReconExclusionEntryMapper;
import app.tormera.core.ethernet.segmentation.MembershipResolver;
import app.tormera.core.taps.Tap;
import app.tormera.core.taps.intake.DetectionReplay;
import app.tormera.plugin.RegistryKey;
import app.tormera.plugin.Subsystem;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.net.InetAddresses;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.joda.time.DateTime;

import static app.tormera.core.ethernet.recon.ReconRegistryKeys.*;

/**
 * The run path is config, then retention cleanup on live runs, then the tap list and window, then
 * the advisory lock. After that, readScans runs one SQL query per enabled scan type to build
 * candidate Scan rows, and processScans filters them by failure share and exclusions. Finally it
 * inserts or extends findings, raises alerts and updates the exclusion match counts, all in one
 * transaction.
 */
public class ReconDetector {

    private static final Logger LOG = LogManager.getLogger(ReconDetector.class);

    /**
     * Worked example: with a moment of 12:00:30 and a 5-minute window, the window covers start
     * times after 11:55:00 up to and including 12:00:00.
     */
    private static final int SETTLE_SECONDS = 30;

    // Addresses that count as internal unless external sources or targets are included.
    private static final String PRIVATE = "(%1$s << '10.0.0.0/8' OR %1$s << '172.16.0.0/12' OR %1$s << '192.168.0.0/16' "
            + "OR %1$s << '169.254.0.0/16' OR %1$s << 'fc00::/7' OR %1$s << 'fe80::/10')";

    /**
     * Settings read from the registry on every call to config(), so changes take effect on the
     * next run or replay step.
     */
    private record Config(boolean enabled, boolean tcp, boolean udp, boolean arp, boolean icmp, boolean dns,
                          boolean externalSources, boolean externalTargets, int windowMinutes, int minimumPorts,
                          int minimumHosts, int minimumArpHosts, int minimumFailurePercent, int retentionDays,
                          boolean slowScan, int slowScanMemoryDays, int slowScanMinimumTargets, boolean fingerprinting,
                          boolean alertOnNewScan, boolean alertOnNewFingerprinting) {}

    /**
     * One detected scan of a window. target is the scanned address of a port scan, otherwise null.
     */
    private record Scan(String scanType, String protocol, String sourceAddress, @Nullable String sourceMac,
                        @Nullable String target, long targetCount, long portCount, long attempts, long failed,
                        List<UUID> taps, DateTime firstSeen, DateTime lastSeen) {}

    private final TormeraNode tormera;

    public ReconDetector(final TormeraNode tormera) {
        this.tormera = tormera;
    }

    /**
     * Hands the replay service a step supplier and a per-moment callback. The supplier reads the
     * tenant's window minutes afresh whenever it is called. The callback passes a non-null moment,
     * so replayed windows never run the retention delete.
     */
    public void replayForTenant(final UUID organizationId, final UUID tenantId, final DetectionReplay.Budget budget) {
        tormera.getTablesService().backfills().replay().replayWindows("recon", organizationId, tenantId,
                () -> DetectionReplay.stepOf(config(organizationId, tenantId).windowMinutes()),
                budget, moment -> runForTenant(organizationId, tenantId, moment));
    }

    /**
     * A live run evaluates the window ending now. The boolean result is dropped, so a caller
     * cannot tell that another node held the lock.
     */
    public void runForTenant(final UUID organizationId, final UUID tenantId) {
        runForTenant(organizationId, tenantId, null);
    }

    /**
     * Evaluates the window ending at the moment (or now, then also cleaning up old findings).
     * Returns false if another node holds the tenant's lock.
     */
    public boolean runForTenant(final UUID organizationId, final UUID tenantId, @Nullable final DateTime moment) {
        final DateTime now = moment == null ? DateTime.now() : moment;
        final Config config = config(organizationId, tenantId);

        // The retention delete runs only on live runs, in its own handle outside the locked
        // transaction. It runs before the enabled check, so findings of a disabled tenant are
        // still pruned. The cutoff uses the wall clock: with 30 retention days, findings whose
        // last_seen is older than 30 days are removed.
        if (moment == null) {
            tormera.getDatabase().useHandle(handle -> handle.createUpdate("DELETE FROM recon_scans " +
                            "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND last_seen < :before")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .bind("before", DateTime.now().minusDays(config.retentionDays()))
                    .execute());
        }

        // True here means "not blocked by the lock", not "something was found".
        if (!config.enabled()) {
            return true;
        }

        final List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId).stream()
                .map(Tap::uuid).toList();
        // With no taps there is nothing to query, so the run ends without taking the lock.
        if (taps.isEmpty()) {
            return true;
        }

        final DateTime until = now.minusSeconds(SETTLE_SECONDS);
        final DateTime since = until.minusMinutes(config.windowMinutes());

        return tormera.getDatabase().inTransaction(handle -> {
            // Non-blocking, transaction-scoped Postgres lock on a hash of the tenant key. It is
            // released at commit or rollback, so only one concurrent run per tenant reads and
            // writes findings.
            final boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                    .bind("key", "recon_detection:" + organizationId + ":" + tenantId)
                    .mapTo(Boolean.class)
                    .one();
            // Returned through inTransaction so replay callers can see that this moment was not
            // evaluated.
            if (!locked) {
                return false;
            }

            final List<Scan> scans = readScans(handle, taps, config, since, until);
            // The last argument is the slow scan memory start, which is used to find slow scan
            // findings to extend.
            processScans(handle, scans, config, since, until.minusDays(config.slowScanMemoryDays()), organizationId, tenantId);
            return true;
        });
    }

    /**
     * The order of the queries matters: the slow scan step at the end skips sources already caught
     * by any earlier query. ICMP is only added to the sweep types, so port scans, fingerprinting
     * and slow scans use only TCP and UDP sessions.
     */
    private List<Scan> readScans(final Handle handle, final List<UUID> taps, final Config config,
                                 final DateTime since, final DateTime until) {
        final List<Scan> scans = Lists.newArrayList();
        final List<String> l4 = Lists.newArrayList();
        if (config.tcp()) {
            l4.add("TCP");
        }
        if (config.udp()) {
            l4.add("UDP");
        }
        final List<String> sweepable = Lists.newArrayList(l4);
        if (config.icmp()) {
            sweepable.add("ICMP");
        }

        // The window is open at since and closed at until. Consecutive windows that meet at one
        // instant therefore never count the same session twice.
        final String sessions = "FROM l4_sessions WHERE tap_uuid IN (<taps>) AND l4_type IN (<types>) " +
                "AND start_time > :since AND start_time <= :until" + internal(config, "source_address", "destination_address");
        // A session with a null or zero received byte count counts as failed.
        final String counts = "COUNT(*) AS attempts, COUNT(*) FILTER (WHERE COALESCE(bytes_rx_count, 0) = 0) AS failed, " +
                "array_agg(DISTINCT tap_uuid) AS taps, MIN(start_time) AS first_seen, MAX(start_time) AS last_seen";

        // One row per protocol, source and target. Example: with minimumPorts 20, a source
        // reaching 25 distinct TCP ports of one host gives a PORT_SCAN row with port_count 25 and
        // target_count 1.
        if (!l4.isEmpty()) {
            scans.addAll(read(handle, "SELECT 'PORT_SCAN' AS scan_type, l4_type AS protocol, host(source_address) AS source, " +
                    "MAX(source_mac) AS source_mac, host(destination_address) AS target, 1 AS target_count, " +
                    "COUNT(DISTINCT destination_port) AS port_count, " + counts + " " + sessions +
                    " GROUP BY l4_type, source_address, destination_address " +
                    "HAVING COUNT(DISTINCT destination_port) >= :minimum", taps, l4, since, until, config.minimumPorts()));
        }
        // Groups only TCP sessions by source and target, with the same port threshold as a port
        // scan, plus more than one distinct signature. Every FINGERPRINTING row therefore also
        // appears as a TCP PORT_SCAN row for the same pair, and both become separate findings.
        if (config.fingerprinting() && config.tcp()) {
            scans.addAll(read(handle, "SELECT 'FINGERPRINTING' AS scan_type, 'TCP' AS protocol, host(source_address) AS source, " +
                    "MAX(source_mac) AS source_mac, host(destination_address) AS target, 1 AS target_count, " +
                    "COUNT(DISTINCT destination_port) AS port_count, " + counts + " " + sessions +
                    " GROUP BY source_address, destination_address HAVING COUNT(DISTINCT destination_port) >= :minimum " +
                    "AND COUNT(DISTINCT signature) > 1", taps, List.of("TCP"), since, until, config.minimumPorts()));
        }
        // Grouped per protocol and source, with the threshold on distinct destinations; port_count
        // counts distinct ports across all targets together.
        if (!sweepable.isEmpty()) {
            scans.addAll(read(handle, "SELECT 'HOST_SWEEP' AS scan_type, l4_type AS protocol, host(source_address) AS source, " +
                    "MAX(source_mac) AS source_mac, NULL AS target, COUNT(DISTINCT destination_address) AS target_count, " +
                    "COUNT(DISTINCT destination_port) AS port_count, " + counts + " " + sessions +
                    " GROUP BY l4_type, source_address HAVING COUNT(DISTINCT destination_address) >= :minimum",
                    taps, sweepable, since, until, config.minimumHosts()));
        }
        if (config.arp()) {
            // A request is answered when its target address replied to the sender within the window.
            scans.addAll(read(handle, "SELECT 'ARP_SWEEP' AS scan_type, 'ARP' AS protocol, host(q.arp_sender_address) AS source, " +
                    "q.arp_sender_mac AS source_mac, NULL AS target, COUNT(DISTINCT q.arp_target_address) AS target_count, " +
                    "0 AS port_count, COUNT(*) AS attempts, COUNT(*) FILTER (WHERE NOT EXISTS (SELECT 1 FROM arp_packets r " +
                    "WHERE r.tap_uuid = q.tap_uuid AND r.operation = 'Reply' AND r.arp_sender_address = q.arp_target_address " +
                    "AND r.arp_target_mac = q.arp_sender_mac AND r.timestamp >= q.timestamp AND r.timestamp <= :until)) AS failed, " +
                    "array_agg(DISTINCT q.tap_uuid) AS taps, MIN(q.timestamp) AS first_seen, MAX(q.timestamp) AS last_seen " +
                    "FROM arp_packets q WHERE q.tap_uuid IN (<taps>) AND q.operation = 'Request' AND q.timestamp > :since " +
                    "AND q.timestamp <= :until AND q.arp_sender_address <> '0.0.0.0'" +
                    internal(config, "q.arp_sender_address", "q.arp_target_address") +
                    " GROUP BY q.arp_sender_mac, q.arp_sender_address " +
                    "HAVING COUNT(DISTINCT q.arp_target_address) >= :minimum", taps, null, since, until, config.minimumArpHosts()));
        }
        // Only the client address is checked against the private ranges. The threshold is shared
        // with host sweeps. Because failed equals attempts, any minimum failure percent up to 100
        // lets these rows through.
        if (config.dns()) {
            // Reverse lookups of many addresses map the network without touching its hosts; each
            // counts as failed, so the failure share does not hold them back.
            scans.addAll(read(handle, "SELECT 'DNS_SWEEP' AS scan_type, 'DNS' AS protocol, host(client_address) AS source, " +
                    "MAX(client_mac) AS source_mac, NULL AS target, COUNT(DISTINCT data_value) AS target_count, " +
                    "0 AS port_count, COUNT(*) AS attempts, COUNT(*) AS failed, array_agg(DISTINCT tap_uuid) AS taps, " +
                    "MIN(timestamp) AS first_seen, MAX(timestamp) AS last_seen FROM dns_log WHERE tap_uuid IN (<taps>) " +
                    "AND dns_type = 'query' AND data_type = 'PTR' AND timestamp > :since AND timestamp <= :until" +
                    internal(config, "client_address", null) +
                    " GROUP BY client_address HAVING COUNT(DISTINCT data_value) >= :minimum",
                    taps, null, since, until, config.minimumHosts()));
        }
        // The slow scan query spans the whole memory, from until minus slowScanMemoryDays, and
        // protocol holds the distinct types joined by commas, e.g. "TCP,UDP". The caught list is
        // built before processScans applies the failure share. A source whose faster scan is later
        // dropped for a low failure share still suppresses its slow scan.
        if (config.slowScan() && !l4.isEmpty()) {
            // Targets are address and port pairs over the memory, of sources that no faster scan caught.
            final List<String> caught = scans.stream().map(Scan::sourceAddress).toList();
            for (Scan scan : read(handle, "SELECT 'SLOW_SCAN' AS scan_type, string_agg(DISTINCT l4_type, ',') AS protocol, " +
                    "host(source_address) AS source, MAX(source_mac) AS source_mac, NULL AS target, " +
                    "COUNT(DISTINCT (destination_address, destination_port)) AS target_count, " +
                    "COUNT(DISTINCT destination_port) AS port_count, " + counts + " " + sessions +
                    " GROUP BY source_address HAVING COUNT(DISTINCT (destination_address, destination_port)) >= :minimum",
                    taps, l4, until.minusDays(config.slowScanMemoryDays()), until, config.slowScanMinimumTargets())) {
                if (!caught.contains(scan.sourceAddress())) {
                    scans.add(scan);
                }
            }
        }
        return scans;
    }

    /**
     * The types list is bound only when given, because the ARP and DNS queries lack a <types>
     * placeholder. The taps column is read as a UUID array. first_seen and last_seen come from MIN
     * and MAX over a non-empty group, so they are present.
     */
    private static List<Scan> read(final Handle handle, final String sql, final List<UUID> taps,
                                   @Nullable final List<String> types, final DateTime since, final DateTime until,
                                   final int minimum) {
        final var query = handle.createQuery(sql)
                .bindList("taps", taps)
                .bind("since", since)
                .bind("until", until)
                .bind("minimum", minimum);
        if (types != null) {
            query.bindList("types", types);
        }
        return query.map((rs, ctx) -> new Scan(
                        rs.getString("scan_type"),
                        rs.getString("protocol"),
                        rs.getString("source"),
                        rs.getString("source_mac"),
                        rs.getString("target"),
                        rs.getLong("target_count"),
                        rs.getLong("port_count"),
                        rs.getLong("attempts"),
                        rs.getLong("failed"),
                        Arrays.asList((UUID[]) rs.getArray("taps").getArray()),
                        new DateTime(rs.getTimestamp("first_seen")),
                        new DateTime(rs.getTimestamp("last_seen"))))
                .list();
    }

    private void processScans(final Handle handle, final List<Scan> scans, final Config config, final DateTime since,
                              final DateTime memorySince, final UUID organizationId, final UUID tenantId) {
        // Without candidates, neither the exclusions query nor any match count update runs.
        if (scans.isEmpty()) {
            return;
        }

        // Ordered by id, so when several exclusions match a scan, the lowest id gets the match.
        final List<ReconExclusionEntry> exclusions = handle.createQuery("SELECT * FROM recon_exclusions " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND enabled ORDER BY id")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .map(new ReconExclusionEntryMapper())
                .list();
        // Matches are summed per exclusion id here and written once each at the end.
        final Map<Long, Long> exclusionMatches = Maps.newHashMap();

        for (Scan scan : scans) {
            // The integer comparison avoids division. Example: with 80 percent, 50 attempts and 39
            // failed, 3900 < 4000, so the scan is skipped; with 40 failed, 4000 is not below 4000,
            // so it is kept.
            if (scan.attempts() == 0 || scan.failed() * 100 < (long) config.minimumFailurePercent() * scan.attempts()) {
                continue;
            }
            final ReconExclusionEntry exclusion = exclusions.stream()
                    .filter(e -> excludes(e, scan)).findFirst().orElse(null);
            if (exclusion != null) {
                // An excluded scan is neither stored nor alerted, only counted for its exclusion.
                exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                continue;
            }

            // The finding of the same scan that was last seen within the window (a slow scan's
            // within the memory) is extended.
            final Long existing = handle.createQuery("SELECT id FROM recon_scans WHERE organization_id = :organization_id " +
                            "AND tenant_id = :tenant_id AND scan_type = :scan_type AND protocol = :protocol " +
                            "AND source_address = :source::inet AND target_address IS NOT DISTINCT FROM :target::inet " +
                            "AND last_seen >= :since ORDER BY last_seen DESC LIMIT 1")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .bind("scan_type", scan.scanType())
                    .bind("protocol", scan.protocol())
                    .bind("source", scan.sourceAddress())
                    .bind("target", scan.target())
                    .bind("since", scan.scanType().equals("SLOW_SCAN") ? memorySince : since)
                    .mapTo(Long.class)
                    .findOne().orElse(null);

            // Extending keeps the largest value of any single window, not a sum: windows with 30
            // and 25 ports leave port_count at 30. Tap arrays are unioned, a null MAC keeps the
            // stored one, and first_seen is untouched. No alert is raised for an extended finding.
            if (existing != null) {
                handle.createUpdate("UPDATE recon_scans SET target_count = GREATEST(target_count, :target_count), " +
                                "port_count = GREATEST(port_count, :port_count), attempts = GREATEST(attempts, :attempts), " +
                                "failed = GREATEST(failed, :failed), source_mac = COALESCE(:source_mac, source_mac), " +
                                "tap_uuids = ARRAY(SELECT DISTINCT unnest(tap_uuids || :taps)), " +
                                "last_seen = GREATEST(last_seen, :last_seen) WHERE id = :id")
                        .bind("target_count", scan.targetCount())
                        .bind("port_count", scan.portCount())
                        .bind("attempts", scan.attempts())
                        .bind("failed", scan.failed())
                        .bind("source_mac", scan.sourceMac())
                        .bindArray("taps", UUID.class, scan.taps())
                        .bind("last_seen", scan.lastSeen())
                        .bind("id", existing)
                        .execute();
                continue;
            }

            // The uuid is generated here so that the same value goes into the row and into the
            // alert's finding_uuid.
            final UUID uuid = UUID.randomUUID();
            handle.createUpdate("INSERT INTO recon_scans(uuid, organization_id, tenant_id, scan_type, protocol, " +
                            "source_address, source_mac, target_address, target_count, port_count, attempts, failed, " +
                            "tap_uuids, first_seen, last_seen) VALUES(:uuid, :organization_id, :tenant_id, :scan_type, " +
                            ":protocol, :source::inet, :source_mac, :target::inet, :target_count, :port_count, :attempts, " +
                            ":failed, :taps, :first_seen, :last_seen)")
                    .bind("uuid", uuid)
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .bind("scan_type", scan.scanType())
                    .bind("protocol", scan.protocol())
                    .bind("source", scan.sourceAddress())
                    .bind("source_mac", scan.sourceMac())
                    .bind("target", scan.target())
                    .bind("target_count", scan.targetCount())
                    .bind("port_count", scan.portCount())
                    .bind("attempts", scan.attempts())
                    .bind("failed", scan.failed())
                    .bindArray("taps", UUID.class, scan.taps())
                    .bind("first_seen", scan.firstSeen())
                    .bind("last_seen", scan.lastSeen())
                    .execute();

            // Fingerprinting findings use their own alert switch; every other scan type uses
            // alertOnNewScan.
            if (scan.scanType().equals("FINGERPRINTING") ? config.alertOnNewFingerprinting() : config.alertOnNewScan()) {
                raiseAlert(uuid, scan, organizationId, tenantId);
            }
        }

        // last_matched_at uses the database NOW(), the transaction start time, even when a replay
        // evaluates an earlier moment.
        for (var match : exclusionMatches.entrySet()) {
            handle.createUpdate("UPDATE recon_exclusions SET match_count = match_count + :matches, " +
                            "last_matched_at = NOW() WHERE id = :id")
                    .bind("matches", match.getValue())
                    .bind("id", match.getKey())
                    .execute();
        }
    }

    /**
     * An exclusion matches by its source MAC (any case) and its source CIDR; what it leaves empty
     * is not compared. An exclusion with an unparseable CIDR matches nothing.
     */
    private static boolean excludes(final ReconExclusionEntry exclusion, final Scan scan) {
        // Only the exclusion's MAC is trimmed. A scan without a MAC makes equalsIgnoreCase false,
        // so a MAC-based exclusion never matches it.
        if (exclusion.sourceMac() != null && !exclusion.sourceMac().trim().equalsIgnoreCase(scan.sourceMac())) {
            return false;
        }
        if (exclusion.sourceCidr() != null) {
            try {
                final CIDR cidr = CIDR.parse(exclusion.sourceCidr().trim());
                // The exclusion address and the scan source are both masked to the CIDR prefix and
                // compared. The length check keeps an IPv4 CIDR from matching an IPv6 source and
                // the reverse.
                final byte[] network = MembershipResolver.mask(cidr.address().getAddress(), cidr.prefix());
                final byte[] address = InetAddresses.forString(scan.sourceAddress()).getAddress();
                return address.length == network.length
                        && Arrays.equals(MembershipResolver.mask(address, cidr.prefix()), network);
            } catch (IllegalArgumentException e) {
                LOG.warn("Skipping unparseable recon exclusion [{}].", exclusion.uuid(), e);
                return false;
            }
        }
        // An exclusion with neither a MAC nor a CIDR reaches this line for every scan, so it
        // excludes all of the tenant's scans.
        return true;
    }

    private void raiseAlert(final UUID findingUuid, final Scan scan, final UUID organizationId, final UUID tenantId) {
        final Map<String, String> attributes = Maps.newHashMap();
        attributes.put("finding_uuid", findingUuid.toString());
        attributes.put("scan_type", scan.scanType());
        attributes.put("protocol", scan.protocol());
        attributes.put("source_address", scan.sourceAddress());
        // Absent values are sent as an empty string; target_address is added only for port scans
        // and fingerprinting, the only types with a target.
        attributes.put("source_mac", scan.sourceMac() == null ? "" : scan.sourceMac());
        attributes.put("target_count", String.valueOf(scan.targetCount()));
        if (scan.target() != null) {
            attributes.put("target_address", scan.target());
        }

        tormera.getDetectionAlertService().raiseAlert(organizationId, tenantId, null, AlertOrigin.taps(scan.taps()),
                DetectionType.RECON_SCAN, Subsystem.ETHERNET,
                "Reconnaissance (" + scan.scanType() + ", " + scan.protocol() + ") from [" + scan.sourceAddress()
                        + "] against " + (scan.target() == null ? scan.targetCount() + " targets" : "[" + scan.target() + "]") + ".",
                attributes, Set.of("finding_uuid"));
    }

    // Conditions that leave out external sources and targets unless the tenant includes them.
    private static String internal(final Config config, final String source, @Nullable final String target) {
        return (config.externalSources() ? "" : " AND " + String.format(PRIVATE, source))
                + (config.externalTargets() || target == null ? "" : " AND " + String.format(PRIVATE, target));
    }

    private Config config(final UUID organizationId, final UUID tenantId) {
        return new Config(
                bool(DETECTION_ENABLED, organizationId, tenantId),
                bool(SOURCE_TCP_ENABLED, organizationId, tenantId),
                bool(SOURCE_UDP_ENABLED, organizationId, tenantId),
                bool(SOURCE_ARP_ENABLED, organizationId, tenantId),
                bool(SOURCE_ICMP_ENABLED, organizationId, tenantId),
                bool(SOURCE_DNS_ENABLED, organizationId, tenantId),
                bool(INCLUDE_EXTERNAL_SOURCES, organizationId, tenantId),
                bool(INCLUDE_EXTERNAL_TARGETS, organizationId, tenantId),
                number(DETECTION_WINDOW_MINUTES, organizationId, tenantId),
                number(PORT_SCAN_MINIMUM_PORTS, organizationId, tenantId),
                number(HOST_SWEEP_MINIMUM_HOSTS, organizationId, tenantId),
                number(ARP_SWEEP_MINIMUM_HOSTS, organizationId, tenantId),
                number(MINIMUM_FAILURE_PERCENT, organizationId, tenantId),
                number(SCAN_RETENTION_TIME_DAYS, organizationId, tenantId),
                bool(SLOW_SCAN_ENABLED, organizationId, tenantId),
                number(SLOW_SCAN_MEMORY_DAYS, organizationId, tenantId),
                number(SLOW_SCAN_MINIMUM_TARGETS, organizationId, tenantId),
                bool(FINGERPRINTING_ENABLED, organizationId, tenantId),
                bool(ALERT_ON_NEW_SCAN, organizationId, tenantId),
                bool(ALERT_ON_NEW_FINGERPRINTING, organizationId, tenantId));
    }

    private boolean bool(final RegistryKey key, final UUID organizationId, final UUID tenantId) {
        // Boolean.parseBoolean gives true only for "true" in any case; null or any other text
        // gives false.
        return Boolean.parseBoolean(tormera.getDatabaseCoreRegistry().getValueOrDefault(key, organizationId, tenantId));
    }

    private int number(final RegistryKey key, final UUID organizationId, final UUID tenantId) {
        // Integer.parseInt throws NumberFormatException on null or non-numeric text, which aborts
        // the run.
        return Integer.parseInt(tormera.getDatabaseCoreRegistry().getValueOrDefault(key, organizationId, tenantId));
    }

}
