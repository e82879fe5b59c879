/*
 * Scores how strongly each asset of a tenant appears to have changed its identity, by comparing
 * attribute and hostname values first seen inside a recent window with values first seen before
 * it. A pass takes a transaction-scoped advisory lock, selects candidate assets, then works
 * through them in chunks: it reads their attributes and hostnames clamped to the evaluation time,
 * scores them with the static scoring methods, drops low scores and excluded MACs, and creates or
 * updates findings. replayForTenant runs the same pass at successive historical moments. Exclusion
 * match counts are gathered across all chunks and written once at the end of the pass.
 */
package app.tormera.core.assets.identity;

import app.tormera.core.TormeraNode;
import app.tormera.core.assets.identity.db.AssetIdentityExclusionEntry;
import app.tormera.core.assets.identity.db.IdentityChange;
import app.tormera.core.assets.identity.db.IdentityChangeFindingEntry;
import app.tormera.core.assets.profile.AssetAttributeDimension;
import app.tormera.core.assets.profile.AssetProfileBatch;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.ethernet.l4.tcp.TcpSignature;
import app.tormera.core.taps.intake.DetectionReplay;
import app.tormera.plugin.Subsystem;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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

public class IdentityChangeDetector {

    private static final Logger LOG = LogManager.getLogger(IdentityChangeDetector.class);

    /**
     * Candidates are handled in chunks so each attribute and hostname query binds at most 500 MACs
     * or ids; for example, 1,200 candidates run as chunks of 500, 500 and 200.
     */
    private static final int CHUNK_SIZE = 500;

    /**
     * Per-dimension signal weights. The replaced weight applies when no old value was seen after the first
     * new value, the added weight while old values are still seen alongside the new ones. A weight of zero
     * disables that signal.
     */
    private record Weights(int replaced, int added) { }
    /**
     * Insertion order matters: score walks the dimensions in this order, so it fixes the order of
     * changes in a finding. The candidate and attribute queries also build their dimension lists
     * from these keys. Only the DHCP fingerprint, DHCP vendor class and DHCP6 fingerprint have a
     * non-zero added weight, so every other dimension scores only on a full replacement; a
     * replaced TCP stack alone scores 50.
     */
    private static final Map<AssetAttributeDimension, Weights> DIMENSIONS = new LinkedHashMap<>(){{
        put(AssetAttributeDimension.TCP_STACK, new Weights(50, 0));
        put(AssetAttributeDimension.TCP_SERVER_FINGERPRINT, new Weights(20, 0));
        put(AssetAttributeDimension.SOURCE_PORT_RANGE, new Weights(15, 0));
        put(AssetAttributeDimension.IP_ID_BEHAVIOR, new Weights(10, 0));
        put(AssetAttributeDimension.TCP_TIMESTAMP_RATE, new Weights(10, 0));
        put(AssetAttributeDimension.DHCP_FINGERPRINT, new Weights(15, 10));
        put(AssetAttributeDimension.DHCP_VENDOR_CLASS, new Weights(10, 5));
        put(AssetAttributeDimension.DHCP_CLIENT_IDENTIFIER, new Weights(10, 0));
        put(AssetAttributeDimension.DHCP_PARAMETER_REQUEST_LIST, new Weights(10, 0));
        put(AssetAttributeDimension.DHCP6_FINGERPRINT, new Weights(15, 10));
        put(AssetAttributeDimension.DHCP6_CLIENT_DUID, new Weights(10, 0));
        put(AssetAttributeDimension.JA4, new Weights(15, 0));
        put(AssetAttributeDimension.NTP_CLIENT_VERSION, new Weights(5, 0));
    }};

    /** Dimensions that are compared per IP version. */
    private static final Set<AssetAttributeDimension> TCP_DIMENSIONS = Set.of(
            AssetAttributeDimension.TCP_STACK, AssetAttributeDimension.TCP_SERVER_FINGERPRINT
    );

    // New server protocols and inbound ports score per new value, capped.
    private static final int NEW_SERVER_PROTOCOL_WEIGHT = 5;
    /**
     * Each new value adds 5 up to the cap of 10, so one new value scores 5, two score 10 and three
     * still score min(10, 15) = 10.
     */
    private static final int NEW_SERVER_PROTOCOL_CAP = 10;
    private static final int NEW_INBOUND_PORT_WEIGHT = 5;
    private static final int NEW_INBOUND_PORT_CAP = 10;

    /**
     * At least three new JA4 values next to an older one add a flat 5. This applies only when JA4
     * was not already reported as replaced.
     */
    private static final int NEW_JA4_THRESHOLD = 3;
    private static final int NEW_JA4_WEIGHT = 5;

    /**
     * Passed to replacement as a Weights pair: 20 when the old hostnames stop being seen, 5 when
     * they keep being seen next to the new one.
     */
    private static final int HOSTNAME_REPLACED_WEIGHT = 20;
    private static final int HOSTNAME_ADDED_WEIGHT = 5;

    private final TormeraNode tormera;
    private final AssetIdentity identity;

    public IdentityChangeDetector(TormeraNode tormera) {
        this.tormera = tormera;
        // Resolved once here; it provides the finding queries and the compiled exclusions for
        // every pass.
        this.identity = tormera.getAssetsManager().identity();
    }

    /**
     * One observed value with its first and last sighting. It is package-private, as are score and
     * collapseStacks, so both can take such values from elsewhere in the package.
     */
    record Value(String value, DateTime firstSeen, DateTime lastSeen) { }
    /**
     * id joins hostname rows, while mac keys the attributes, active findings and exclusion
     * lookups.
     */
    private record Asset(long id, String mac, DateTime firstSeen) { }

    public void runForTenant(final UUID organizationId,
                             final UUID tenantId,
                             final AssetIdentityConfiguration config) {
        // A live pass: a null moment means the evaluation time is now, and the lock result is
        // dropped.
        runForTenant(organizationId, tenantId, config, null);
    }

    /**
     * Replays identity change detection in chronological steps of the change window.
     */
    public void replayForTenant(final UUID organizationId,
                                final UUID tenantId,
                                final AssetIdentityConfiguration config,
                                final DetectionReplay.Budget budget) {
        // The replay step is the change window converted to minutes, so a 24-hour window gives
        // stepOf(1440); each replayed moment is passed to runForTenant as its evaluation time.
        tormera.getTablesService().backfills().replay()
                .replayWindows("assets_identity_change", organizationId, tenantId,
                        () -> DetectionReplay.stepOf(config.changeWindowHours() * 60),
                        budget, moment -> runForTenant(organizationId, tenantId, config, moment));
    }

    /**
     * @param moment The chronological evaluation time of this pass (historical replay), or current time if null.
     * @return True if the pass worked on all assets, false if the tenant is being worked on by another node.
     */
    public boolean runForTenant(final UUID organizationId,
                                final UUID tenantId,
                                final AssetIdentityConfiguration config,
                                @Nullable final DateTime moment) {
        // A disabled tenant returns true, so it counts as done rather than as locked by another
        // node.
        if (!config.changeDetectionEnabled()) {
            LOG.debug("Identity change detection disabled for tenant [{}/{}]. Skipping.", organizationId, tenantId);
            return true;
        }

        // For example, with until at noon, a 24-hour window and a 72-hour minimum age, since is
        // noon the day before and maximumFirstSeen is noon three days before.
        final DateTime until = moment == null ? DateTime.now() : moment;
        final DateTime since = until.minusHours(config.changeWindowHours());
        // An asset must be old enough to have a stored observation baseline at all.
        final DateTime maximumFirstSeen = until.minusHours(config.changeMinimumAssetAgeHours());

        // Everything runs in one transaction, so the advisory lock taken below stays held until
        // that transaction ends.
        return tormera.getDatabase().inTransaction(handle -> {
            // pg_try_advisory_xact_lock does not wait. It returns false at once when another
            // session holds the lock for the same hashed key, and the key is unique per
            // organization and tenant.
            final boolean locked = handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                    .bind("key", "assets_identity_change:" + organizationId + ":" + tenantId)
                    .mapTo(Boolean.class)
                    .one();
            if (!locked) {
                LOG.debug("Identity change detection for tenant [{}/{}] is running on another node. Skipping.",
                        organizationId, tenantId);
                // Tells a replay caller that this tenant was busy, as opposed to finished.
                return false;
            }

            final List<Asset> candidates = readCandidates(
                    handle, organizationId, tenantId, since, until, maximumFirstSeen
            );
            // No candidates means no work; the pass still counts as complete.
            if (candidates.isEmpty()) {
                return true;
            }

            // Active findings by MAC: an asset with an active finding gets it updated instead of a new one.
            final Map<String, IdentityChangeFindingEntry> activeFindings = Maps.newHashMap();
            // Only findings still active since the window start are loaded. If one MAC has
            // several, the later entry in the returned list replaces the earlier one in this map.
            for (final IdentityChangeFindingEntry finding : identity.findActiveChangeFindingsOfTenant(
                    handle, organizationId, tenantId, since
            )) {
                // A historical pass ignores findings that were first detected AFTER its evaluation time
                // (they have not formed yet).
                if (finding.firstSeen().isAfter(until)) {
                    continue;
                }
                activeFindings.put(finding.mac(), finding);
            }

            // Compiled once per pass and reused for every asset across all chunks.
            final Map<AssetIdentityExclusionEntry, AssetIdentityExclusionMatcher> exclusions =
                    identity.exclusions().compileEnabled(handle, organizationId, tenantId);
            // Exclusion id mapped to the number of assets it suppressed in this pass, summed
            // across chunks.
            final Map<Long, Long> exclusionMatches = Maps.newHashMap();

            for (final List<Asset> chunk : Lists.partition(candidates, CHUNK_SIZE)) {
                final Map<String, Map<String, List<Value>>> attributes = readAttributes(
                        handle, organizationId, tenantId, chunk, until
                );
                // Hostnames are looked up by asset id, but the result is keyed by MAC like the
                // attributes.
                final Map<String, List<Value>> hostnames = readHostnames(handle, chunk, until);

                for (final Asset asset : chunk) {
                    // A failure for one asset is logged and the loop moves on to the next asset.
                    handle.execute("SAVEPOINT identity_change");
                    try {
                        // An asset with no rows gets empty defaults, and empty inputs yield no
                        // changes from that source.
                        final List<IdentityChange> changes = score(
                                attributes.getOrDefault(asset.mac, Map.of()),
                                hostnames.getOrDefault(asset.mac, List.of()),
                                since
                        );
                        final int score = changes.stream().mapToInt(IdentityChange::weight).sum();
                        // Ties pass. With a threshold of 50, a replaced TCP stack alone (50)
                        // creates a finding, while an added DHCP fingerprint plus an added
                        // hostname (10 + 5 = 15) does not.
                        if (changes.isEmpty() || score < config.changeScoreThreshold()) {
                            continue;
                        }

                        // Exclusions are checked only after the threshold, so match counts cover
                        // only assets that would otherwise have produced a finding.
                        final AssetIdentityExclusionEntry exclusion = AssetIdentityExclusions.findMatching(
                                exclusions, asset.mac, AssetIdentityType.IDENTITY_CHANGE
                        );
                        if (exclusion != null) {
                            exclusionMatches.merge(exclusion.id(), 1L, Long::sum);
                            continue;
                        }

                        // Fingerprints come only from a TCP_STACK_REPLACED change and stay null
                        // otherwise. score emits at most one change per dimension, so the loop
                        // finds at most one.
                        String previousFingerprint = null;
                        String newFingerprint = null;
                        for (final IdentityChange change : changes) {
                            if (change.signal().equals("TCP_STACK_REPLACED")) {
                                previousFingerprint = change.previousValue();
                                newFingerprint = change.newValue();
                            }
                        }
                        // seenAt holds DateTime.toString output from score, parsed back here. With
                        // changes seen at 08:00 and 14:00, firstSeen is 08:00 and lastSeen is
                        // 14:00. The fallbacks apply only to an empty list, which the threshold
                        // check has already excluded.
                        final DateTime firstSeen = changes.stream().map(c -> DateTime.parse(c.seenAt()))
                                .min(Comparator.naturalOrder()).orElse(since);
                        final DateTime lastSeen = changes.stream().map(c -> DateTime.parse(c.seenAt()))
                                .max(Comparator.naturalOrder()).orElse(until);

                        // An asset that already has an active finding gets that finding updated
                        // instead of receiving a second one.
                        final IdentityChangeFindingEntry finding = activeFindings.get(asset.mac);
                        if (finding == null) {
                            final IdentityChangeFindingEntry created = identity.createChangeFinding(
                                    handle, organizationId, tenantId, asset.mac, score, changes,
                                    previousFingerprint, newFingerprint, firstSeen, lastSeen
                            );
                            // Alerts are raised only when a finding is created; updating a finding
                            // never alerts.
                            if (config.changeAlertOnNew()) {
                                raiseNewFindingAlert(handle, created, organizationId, tenantId);
                            }
                        } else {
                            // A pass does not overwrite a finding that was already updated at a later time.
                            if (!finding.lastSeen().isAfter(until)) {
                                // The update takes the new score, changes, fingerprints and
                                // lastSeen; the finding keeps its original firstSeen.
                                identity.updateChangeFinding(
                                        handle, finding.id(), score, changes,
                                        previousFingerprint, newFingerprint, lastSeen
                                );
                            }
                        }
                    } catch (Exception e) {
                        LOG.error("Could not process identity change of asset [{}] of tenant [{}/{}]. Skipping.",
                                asset.mac, organizationId, tenantId, e);
                        handle.execute("ROLLBACK TO SAVEPOINT identity_change");
                    } finally {
                        handle.execute("RELEASE SAVEPOINT identity_change");
                    }
                }
            }

            // Each exclusion is recorded once per pass with its total count, not once per matched
            // asset.
            for (final Map.Entry<Long, Long> match : exclusionMatches.entrySet()) {
                identity.exclusions().recordMatches(handle, match.getKey(), match.getValue());
            }

            // Reached only when the lock was held, so the whole candidate set was evaluated.
            return true;
        });
    }

    /**
     * Assets old enough for a baseline, seen within the observation window, and with a new scored attribute
     * or hostname within the window.
     */
    private List<Asset> readCandidates(final Handle handle,
                                       final UUID organizationId,
                                       final UUID tenantId,
                                       final DateTime since,
                                       final DateTime until,
                                       final DateTime maximumFirstSeen) {
        // This list must match the one in readAttributes. It holds the scored dimensions plus
        // PROTOCOL_SERVER and INBOUND_PORT, which are only used for the capped added signals.
        final List<String> dimensions = Lists.newArrayList();
        for (final AssetAttributeDimension dimension : DIMENSIONS.keySet()) {
            dimensions.add(dimension.name());
        }
        dimensions.add(AssetAttributeDimension.PROTOCOL_SERVER.name());
        dimensions.add(AssetAttributeDimension.INBOUND_PORT.name());

        // An asset qualifies if it was first seen no later than maximumFirstSeen and was last seen
        // within the window. It also needs at least one attribute of any dimension old enough to
        // act as a baseline, and at least one tracked attribute or hostname first seen between
        // since and until. MACs that AssetProfileBatch rejects are filtered out afterwards in
        // Java.
        return handle.createQuery("""
                        SELECT a.id, a.mac, a.first_seen
                        FROM assets AS a
                        WHERE a.organization_id = :organization_id
                        AND a.tenant_id = :tenant_id
                        AND a.first_seen <= :maximum_first_seen
                        AND a.last_seen >= :since
                        AND EXISTS (
                            SELECT 1 FROM assets_attributes AS at
                            WHERE at.organization_id = a.organization_id
                            AND at.tenant_id = a.tenant_id
                            AND at.mac = a.mac
                            AND at.first_seen <= :maximum_first_seen
                        )
                        AND (
                            EXISTS (
                                SELECT 1 FROM assets_attributes AS at
                                WHERE at.organization_id = a.organization_id
                                AND at.tenant_id = a.tenant_id
                                AND at.mac = a.mac
                                AND at.dimension IN (<dimensions>)
                                AND at.first_seen >= :since
                                AND at.first_seen <= :until
                            )
                            OR EXISTS (
                                SELECT 1 FROM assets_hostnames AS h
                                WHERE h.asset_id = a.id
                                AND h.first_seen >= :since
                                AND h.first_seen <= :until
                            )
                        )
                        """)
                .bind("until", until)
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("maximum_first_seen", maximumFirstSeen)
                .bind("since", since)
                .bindList("dimensions", dimensions)
                .map((rs, ctx) -> new Asset(
                        rs.getLong("id"), rs.getString("mac"), new DateTime(rs.getTimestamp("first_seen"))
                ))
                .list()
                .stream()
                .filter(a -> AssetProfileBatch.isUsableMac(a.mac)) // skip unusable MACs
                .collect(Collectors.toList());
    }

    /**
     * Reads all observations of the changeable dimensions, clamped to the evaluation time of this pass.
     */
    private Map<String, Map<String, List<Value>>> readAttributes(final Handle handle,
                                                                 final UUID organizationId,
                                                                 final UUID tenantId,
                                                                 final List<Asset> assets,
                                                                 final DateTime until) {
        // Same dimension list as readCandidates, so every value that made an asset a candidate is
        // also loaded for scoring.
        final List<String> dimensions = Lists.newArrayList();
        for (final AssetAttributeDimension dimension : DIMENSIONS.keySet()) {
            dimensions.add(dimension.name());
        }
        dimensions.add(AssetAttributeDimension.PROTOCOL_SERVER.name());
        dimensions.add(AssetAttributeDimension.INBOUND_PORT.name());

        final Map<String, Map<String, List<Value>>> result = Maps.newHashMap();
        // Rows first seen after until are excluded, and last_seen is clamped with LEAST, so a
        // historical pass never sees later sightings. A row last seen at 18:00 reads as 12:00 when
        // until is 12:00. Rows are grouped by MAC, then by dimension name.
        handle.createQuery("""
                        SELECT mac, dimension, value, first_seen, LEAST(last_seen, :until) AS last_seen
                        FROM assets_attributes
                        WHERE organization_id = :organization_id
                        AND tenant_id = :tenant_id
                        AND mac IN (<macs>)
                        AND dimension IN (<dimensions>)
                        AND first_seen <= :until
                        """)
                .bind("until", until)
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bindList("macs", assets.stream().map(Asset::mac).collect(Collectors.toList()))
                .bindList("dimensions", dimensions)
                .map((rs, ctx) -> Map.entry(
                        rs.getString("mac"),
                        Map.entry(rs.getString("dimension"), new Value(
                                rs.getString("value"),
                                new DateTime(rs.getTimestamp("first_seen")),
                                new DateTime(rs.getTimestamp("last_seen"))
                        ))
                ))
                .forEach(row -> result.computeIfAbsent(row.getKey(), k -> Maps.newHashMap())
                        .computeIfAbsent(row.getValue().getKey(), k -> Lists.newArrayList())
                        .add(row.getValue().getValue()));
        // MACs with no matching rows are absent, and the caller falls back to an empty map.
        return result;
    }

    private Map<String, List<Value>> readHostnames(final Handle handle,
                                                   final List<Asset> assets,
                                                   final DateTime until) {
        // Maps ids back to MACs so the hostname result is keyed the same way as the attributes.
        final Map<Long, String> macsById = Maps.newHashMap();
        for (final Asset asset : assets) {
            macsById.put(asset.id, asset.mac);
        }

        final Map<String, List<Value>> result = Maps.newHashMap();
        // Rows for the same asset and hostname are merged into one value: the earliest first_seen
        // and the latest last_seen, clamped to until. Rows first seen after until are removed
        // before grouping.
        handle.createQuery("""
                        SELECT asset_id, hostname, MIN(first_seen) AS first_seen,
                        LEAST(MAX(last_seen), :until) AS last_seen
                        FROM assets_hostnames
                        WHERE asset_id IN (<ids>)
                        AND first_seen <= :until
                        GROUP BY asset_id, hostname
                        """)
                .bind("until", until)
                .bindList("ids", Lists.newArrayList(macsById.keySet()))
                .map((rs, ctx) -> Map.entry(
                        rs.getLong("asset_id"),
                        new Value(
                                rs.getString("hostname"),
                                new DateTime(rs.getTimestamp("first_seen")),
                                new DateTime(rs.getTimestamp("last_seen"))
                        )
                ))
                .forEach(row -> {
                    final String mac = macsById.get(row.getKey());
                    if (mac != null) {
                        result.computeIfAbsent(mac, k -> Lists.newArrayList()).add(row.getValue());
                    }
                });
        return result;
    }

    /**
     * Pure scoring: turns the observed attribute values into changes.
     *
     * @param attributes dimension name -> observed values (with their observation lifetime)
     * @param hostnames observed hostnames
     * @param since The beginning of the observation window
     */
    static List<IdentityChange> score(final Map<String, List<Value>> attributes,
                                      final List<Value> hostnames,
                                      final DateTime since) {
        // Change order is the DIMENSIONS order, then JA4_ADDED, protocol, inbound port and finally
        // hostname.
        final List<IdentityChange> changes = Lists.newArrayList();

        for (final Map.Entry<AssetAttributeDimension, Weights> entry : DIMENSIONS.entrySet()) {
            // Attributes are keyed by dimension name string; a dimension with no observations
            // contributes nothing.
            final List<Value> values = attributes.get(entry.getKey().name());
            if (values == null) {
                continue;
            }
            IdentityChange change = null;
            // byIpVersion groups values per IP version, and each group is compared separately, so
            // a value of one version is never compared to one of another. An IPv4 stack replaced
            // (50) next to an unchanged IPv6 stack still yields 50.
            if (TCP_DIMENSIONS.contains(entry.getKey())) {
                // TCP signals are compared per IP version and only the strongest change counts.
                // TCP_STACK values are collapsed before comparing.
                for (final List<Value> ofVersion : TcpSignature.byIpVersion(values, Value::value).values()) {
                    final IdentityChange c = replacement(entry.getKey().name(),
                            entry.getKey() == AssetAttributeDimension.TCP_STACK
                                    ? collapseStacks(ofVersion)
                                    : ofVersion,
                            since, entry.getValue());
                    // The comparison is strictly greater, so on a tie the change from the earlier
                    // group is kept.
                    if (c != null && (change == null || c.weight() > change.weight())) {
                        change = c;
                    }
                }
            } else {
                change = replacement(entry.getKey().name(), values, since, entry.getValue());
            }
            if (change != null) {
                changes.add(change);
            }
        }

        // Several new JA4 values only count if JA4 has not already been reported as replaced.
        final List<Value> ja4 = attributes.get(AssetAttributeDimension.JA4.name());
        // When an old JA4 is still seen, the JA4 replacement scores nothing because its added
        // weight is zero, and this rule applies instead. For example, one old value still in use
        // and three new ones give JA4_ADDED with weight 5 and no previous value.
        if (ja4 != null && changes.stream().noneMatch(c -> c.signal().equals("JA4_REPLACED"))) {
            final List<Value> newValues = newValues(ja4, since);
            final List<Value> oldValues = oldValues(ja4, since);
            if (!oldValues.isEmpty() && newValues.size() >= NEW_JA4_THRESHOLD) {
                changes.add(new IdentityChange(
                        "JA4_ADDED", NEW_JA4_WEIGHT, null, join(newValues), earliest(newValues).toString()
                ));
            }
        }

        // For example, two new server protocols on an asset that already had one score min(10, 2 ×
        // 5) = 10.
        added("PROTOCOL_SERVER_ADDED",
                attributes.get(AssetAttributeDimension.PROTOCOL_SERVER.name()),
                since, NEW_SERVER_PROTOCOL_WEIGHT, NEW_SERVER_PROTOCOL_CAP, changes);
        added("INBOUND_PORT_ADDED",
                attributes.get(AssetAttributeDimension.INBOUND_PORT.name()),
                since, NEW_INBOUND_PORT_WEIGHT, NEW_INBOUND_PORT_CAP, changes);

        // An empty hostname list has neither new nor old values, so replacement returns null.
        final IdentityChange hostname = replacement("HOSTNAME", hostnames, since,
                new Weights(HOSTNAME_REPLACED_WEIGHT, HOSTNAME_ADDED_WEIGHT));
        if (hostname != null) {
            changes.add(hostname);
        }

        return changes;
    }

    /**
     * Merges TCP stacks with the same comparison key into a single value that keeps the value of the
     * earliest sighting and spans the earliest first-seen to the latest last-seen.
     *
     * Stacks with timestamps are then merged into a stack without timestamps that has the same
     * timestamp-less key, if there is one.
     */
    static List<Value> collapseStacks(final List<Value> values) {
        // A LinkedHashMap keeps the keys in input order, so the collapsed list has a stable order.
        final Map<String, Value> merged = new LinkedHashMap<>();
        for (final Value value : values) {
            // Values with the same comparison key are merged one by one through mergeStacks.
            merged.merge(TcpSignature.comparisonKey(value.value), value,
                    IdentityChangeDetector::mergeStacks);
        }

        // Maps each timestamp-less key to the first stack without timestamps that has it;
        // putIfAbsent keeps the first one when several share a key.
        final Map<String, String> plain = Maps.newHashMap();
        for (final String key : merged.keySet()) {
            if (!TcpSignature.hasTimestamps(key)) {
                plain.putIfAbsent(TcpSignature.timestamplessKey(key), key);
            }
        }
        // Iterates over a copy because entries are removed during the loop. For example, stack A
        // with timestamps and stack B without them, sharing a timestamp-less key, become one value
        // spanning both, carrying the value of whichever was first seen earlier.
        for (final String key : Lists.newArrayList(merged.keySet())) {
            final String target = TcpSignature.hasTimestamps(key) ? plain.get(TcpSignature.timestamplessKey(key)) : null;
            if (target != null) {
                merged.merge(target, merged.remove(key), IdentityChangeDetector::mergeStacks);
            }
        }

        return Lists.newArrayList(merged.values());
    }

    /**
     * When first sightings are equal, a's value and b's firstSeen are kept; when last sightings
     * are equal, b's lastSeen is kept.
     */
    private static Value mergeStacks(final Value a, final Value b) {
        return new Value(
                a.firstSeen.isAfter(b.firstSeen) ? b.value : a.value,
                a.firstSeen.isBefore(b.firstSeen) ? a.firstSeen : b.firstSeen,
                a.lastSeen.isAfter(b.lastSeen) ? a.lastSeen : b.lastSeen
        );
    }

    /**
     * Compares values first seen within the observation window to older ones. The signal is replaced if no
     * old value was seen after the first new value, and added if old values are still seen.
     */
    @Nullable
    private static IdentityChange replacement(final String signal,
                                              final List<Value> values,
                                              final DateTime since,
                                              final Weights weights) {
        // Values first seen at or after since count as new, and earlier ones as old. Without both,
        // there is nothing to compare.
        final List<Value> newValues = newValues(values, since);
        final List<Value> oldValues = oldValues(values, since);
        if (newValues.isEmpty() || oldValues.isEmpty()) {
            return null;
        }
        final DateTime newFirst = earliest(newValues);
        // The check includes equality. If the old value was last seen at 10:00 and the new one
        // first at 11:00, it is replaced; if the old was last seen at 11:00 or later, it is added.
        final boolean oldStillSeen = oldValues.stream().anyMatch(v -> !v.lastSeen.isBefore(newFirst));
        if (!oldStillSeen && weights.replaced > 0) {
            return new IdentityChange(signal + "_REPLACED", weights.replaced,
                    join(oldValues), join(newValues), newFirst.toString());
        }
        if (oldStillSeen && weights.added > 0) {
            return new IdentityChange(signal + "_ADDED", weights.added,
                    join(oldValues), join(newValues), newFirst.toString());
        }
        // Also reached when the matching weight is zero, which disables that signal.
        return null;
    }

    /**
     * New values while older values exist. The weight grows with the number of new values, capped.
     */
    private static void added(final String signal,
                              @Nullable final List<Value> values,
                              final DateTime since,
                              final int weight,
                              final int cap,
                              final List<IdentityChange> changes) {
        // Null means the dimension was never observed for this asset.
        if (values == null) {
            return;
        }
        final List<Value> newValues = newValues(values, since);
        final List<Value> oldValues = oldValues(values, since);
        if (newValues.isEmpty() || oldValues.isEmpty()) {
            return;
        }
        // No previous value is stored for this signal, only the new values and the earliest first
        // sighting among them.
        changes.add(new IdentityChange(
                signal, Math.min(cap, weight * newValues.size()),
                null, join(newValues), earliest(newValues).toString()
        ));
    }

    /**
     * Together with oldValues this splits every value into exactly one side; a value first seen
     * exactly at since is new.
     */
    private static List<Value> newValues(final List<Value> values, final DateTime since) {
        return values.stream().filter(v -> !v.firstSeen.isBefore(since)).collect(Collectors.toList());
    }

    private static List<Value> oldValues(final List<Value> values, final DateTime since) {
        return values.stream().filter(v -> v.firstSeen.isBefore(since)).collect(Collectors.toList());
    }

    /**
     * Throws on an empty list; every caller passes a list it has already checked to be non-empty.
     */
    private static DateTime earliest(final List<Value> values) {
        return values.stream().map(Value::firstSeen).min(Comparator.naturalOrder()).orElseThrow();
    }

    /**
     * Values are sorted alphabetically and cut to the first 10, so 12 new values are stored as
     * only 10.
     */
    private static String join(final List<Value> values) {
        return values.stream().map(Value::value).sorted().limit(10)
                .collect(Collectors.joining(", "));
    }

    /**
     * Builds alert attributes from the freshly created finding. The fingerprints are included only
     * when set, which happens only for a replaced TCP stack. The taps for the alert origin are
     * looked up from the finding's first sighting.
     */
    private void raiseNewFindingAlert(final Handle handle,
                                      final IdentityChangeFindingEntry finding,
                                      final UUID organizationId,
                                      final UUID tenantId) {
        final Map<String, String> attributes = Maps.newHashMap();
        attributes.put("finding_uuid", finding.uuid().toString());
        attributes.put("mac", finding.mac());
        attributes.put("score", String.valueOf(finding.score()));
        // Signals are joined in the same order as the finding's changes, as produced by score.
        attributes.put("signals", finding.changes().stream()
                .map(IdentityChange::signal)
                .collect(Collectors.joining(", ")));
        if (finding.previousFingerprint() != null) {
            attributes.put("previous_fingerprint", finding.previousFingerprint());
        }
        if (finding.newFingerprint() != null) {
            attributes.put("new_fingerprint", finding.newFingerprint());
        }

        tormera.getDetectionAlertService().raiseAlert(
                organizationId,
                tenantId,
                null,
                AlertOrigin.taps(tormera.getAssetsManager().findTapsOfMac(
                        handle, finding.mac(), organizationId, tenantId, finding.firstSeen()
                )),
                DetectionType.ASSETS_IDENTITY_CHANGED,
                Subsystem.ETHERNET,
                "Asset \"" + finding.mac() + "\" changed its identity (score " + finding.score() + ").",
                attributes,
                Set.of("finding_uuid")
        );
    }

}
