/*
 * Finds devices that changed their MAC address: an asset that went quiet (last seen within the
 * lookback but not in the last quiet minutes) is linked to an asset that appeared only after it
 * went quiet and shares its identity values. The confidence is the share, in percent, of the quiet
 * asset's identity values (hostnames and the stable DHCP, DHCPv6, TCP stack and JA4 attributes)
 * that the new asset has too. The best new asset at or above the minimum confidence becomes the
 * successor, stored in assets_links, and raises an alert when configured. Each asset is a predecessor
 * and a successor at most once. A run takes a per-tenant advisory lock inside its transaction.
 */
package app.tormera.core.assets.identity;

import app.tormera.core.TormeraNode;
import app.tormera.core.assets.profile.AssetAttributeDimension;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.plugin.Subsystem;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.joda.time.DateTime;

/**
 * Instances keep only the node; runForTenant is called once per tenant with that tenant's
 * configuration, and every query of a run, including those in identityValues and findTapsOfMac,
 * goes through the one transaction handle it opens.
 */
public class AssetSuccessorDetector {

    private static final Logger LOG = LogManager.getLogger(AssetSuccessorDetector.class);

    /**
     * Only these dimensions plus hostnames are compared, so attributes such as SOURCE_PORT_RANGE,
     * IP_ID_BEHAVIOR, DHCP_CLIENT_IDENTIFIER, ROLE or the protocol dimensions never affect the
     * confidence; the names are bound into the IN list because the dimension column stores the
     * constant's name.
     */
    private static final List<String> DIMENSIONS = List.of(
            AssetAttributeDimension.DHCP_FINGERPRINT.name(),
            AssetAttributeDimension.DHCP_VENDOR_CLASS.name(),
            AssetAttributeDimension.DHCP_PARAMETER_REQUEST_LIST.name(),
            AssetAttributeDimension.DHCP6_FINGERPRINT.name(),
            AssetAttributeDimension.DHCP6_CLIENT_DUID.name(),
            AssetAttributeDimension.TCP_STACK.name(),
            AssetAttributeDimension.JA4.name()
    );

    /**
     * For a predecessor, lastSeen is the cutoff that candidates must have appeared after; for a
     * candidate only id and mac are used.
     */
    private record Asset(long id, String mac, DateTime lastSeen) { }

    private final TormeraNode tormera;

    public AssetSuccessorDetector(TormeraNode tormera) {
        this.tormera = tormera;
    }

    public void runForTenant(final UUID organizationId, final UUID tenantId, final AssetIdentityConfiguration config) {
        if (!config.successorDetectionEnabled()) {
            LOG.debug("MAC change detection disabled for tenant [{}/{}]. Skipping.", organizationId, tenantId);
            return;
        }

        // Both bounds come from the same instant: with a lookback of 24 hours and 30 quiet minutes
        // at 12:00, predecessors were last seen from 12:00 the day before up to, but not
        // including, 11:30.
        final DateTime now = DateTime.now();
        final DateTime lookback = now.minusHours(config.successorLookbackHours());
        final DateTime quiet = now.minusMinutes(config.successorQuietMinutes());

        tormera.getDatabase().useTransaction(handle -> {
            // The try variant returns false at once when another transaction holds the tenant's
            // lock, so a concurrent run skips the tenant instead of waiting; the lock is released
            // when this transaction ends.
            if (!handle.createQuery("SELECT pg_try_advisory_xact_lock(hashtext(:key))")
                    .bind("key", "assets_identity_successor:" + organizationId + ":" + tenantId)
                    .mapTo(Boolean.class).one()) {
                return;
            }

            // Oldest-quiet assets come first, and because links inserted earlier in this
            // transaction are visible to the candidate query, a successor claimed by an earlier
            // predecessor is no longer offered to a later one.
            final List<Asset> predecessors = handle.createQuery("SELECT a.id, a.mac, a.last_seen FROM assets AS a " +
                            "WHERE a.organization_id = :organization_id AND a.tenant_id = :tenant_id " +
                            "AND a.last_seen >= :lookback AND a.last_seen < :quiet AND NOT EXISTS (SELECT 1 " +
                            "FROM assets_links AS l WHERE l.organization_id = a.organization_id " +
                            "AND l.tenant_id = a.tenant_id AND l.predecessor_mac = a.mac) ORDER BY a.last_seen")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .bind("lookback", lookback)
                    .bind("quiet", quiet)
                    .map((rs, ctx) -> new Asset(rs.getLong("id"), rs.getString("mac"),
                            new DateTime(rs.getTimestamp("last_seen"))))
                    .list();

            for (Asset predecessor : predecessors) {
                final Set<String> values = identityValues(handle, organizationId, tenantId, predecessor);
                // Skipping assets without values also keeps the division below from dividing by
                // zero.
                if (values.isEmpty()) {
                    continue;
                }

                Asset successor = null;
                int confidence = 0;
                // Candidates must have first appeared strictly after the predecessor was last seen
                // and not already be linked as a successor; ordering by first_seen makes the
                // earliest one win a tie.
                for (Asset candidate : handle.createQuery("SELECT a.id, a.mac, a.last_seen FROM assets AS a " +
                                "WHERE a.organization_id = :organization_id AND a.tenant_id = :tenant_id " +
                                "AND a.first_seen > :predecessor_last_seen AND NOT EXISTS (SELECT 1 " +
                                "FROM assets_links AS l WHERE l.organization_id = a.organization_id " +
                                "AND l.tenant_id = a.tenant_id AND l.successor_mac = a.mac) ORDER BY a.first_seen")
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .bind("predecessor_last_seen", predecessor.lastSeen())
                        .map((rs, ctx) -> new Asset(rs.getLong("id"), rs.getString("mac"),
                                new DateTime(rs.getTimestamp("last_seen"))))
                        .list()) {
                    // Integer arithmetic, multiplied before dividing so small shares are not
                    // truncated to 0: 2 of the predecessor's 3 values shared gives 200 / 3 = 66.
                    // Only the predecessor's count is the divisor, so extra values of the
                    // candidate do not lower the score, and the result lies between 0 and 100.
                    final int c = 100 * Sets.intersection(values,
                            identityValues(handle, organizationId, tenantId, candidate)).size() / values.size();
                    // Strictly greater: a candidate sharing nothing (0) is never chosen, and an
                    // equal score keeps the earlier candidate.
                    if (c > confidence) {
                        successor = candidate;
                        confidence = c;
                    }
                }

                // The minimum is inclusive, so a confidence equal to it is linked.
                if (successor == null || confidence < config.successorMinimumConfidence()) {
                    continue;
                }

                // The link starts with status NEW and the database's own clock as detection time.
                handle.createUpdate("INSERT INTO assets_links(uuid, organization_id, tenant_id, predecessor_mac, " +
                                "successor_mac, confidence, status, detected_at) VALUES(:uuid, :organization_id, " +
                                ":tenant_id, :predecessor_mac, :successor_mac, :confidence, 'NEW', NOW())")
                        .bind("uuid", UUID.randomUUID())
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .bind("predecessor_mac", predecessor.mac())
                        .bind("successor_mac", successor.mac())
                        .bind("confidence", confidence)
                        .execute();

                // The alert is placed at the taps that saw the successor's MAC since the
                // predecessor was last seen.
                if (config.successorAlertOnNew()) {
                    tormera.getDetectionAlertService().raiseAlert(
                            organizationId,
                            tenantId,
                            null,
                            AlertOrigin.taps(tormera.getAssetsManager().findTapsOfMac(
                                    handle, successor.mac(), organizationId, tenantId, predecessor.lastSeen())),
                            DetectionType.ASSETS_MAC_CHANGED,
                            Subsystem.ETHERNET,
                            "Asset \"" + predecessor.mac() + "\" changed its MAC address to \""
                                    + successor.mac() + "\" (confidence " + confidence + "%).",
                            Map.of("predecessor_mac", predecessor.mac(), "successor_mac", successor.mac(),
                                    "confidence", String.valueOf(confidence)),
                            Set.of("predecessor_mac", "successor_mac")
                    );
                }
            }
        });
    }

    /**
     * The asset's hostnames and stable attribute values, as "DIMENSION=value".
     */
    private static Set<String> identityValues(final Handle handle, final UUID organizationId, final UUID tenantId,
                                              final Asset asset) {
        // UNION also removes duplicate rows; the HOSTNAME= prefix keeps hostnames apart from
        // attribute values, which are looked up by MAC while hostnames are looked up by asset id.
        return Sets.newHashSet(handle.createQuery("SELECT dimension || '=' || value FROM assets_attributes " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND mac = :mac " +
                        "AND dimension IN (<dimensions>) " +
                        "UNION SELECT 'HOSTNAME=' || hostname FROM assets_hostnames WHERE asset_id = :asset_id")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", asset.mac())
                .bindList("dimensions", DIMENSIONS)
                .bind("asset_id", asset.id())
                .mapTo(String.class)
                .list());
    }

}
