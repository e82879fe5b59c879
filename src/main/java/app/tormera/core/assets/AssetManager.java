/*
 * The assets of tenants, behind getAssetsManager(): the identity detections' service, the profile
 * queries, the taps that saw a MAC address and the state of assets by MAC address.
 */
package app.tormera.core.assets;

import app.tormera.core.TormeraNode;
import app.tormera.core.assets.identity.AssetIdentity;
import app.tormera.core.assets.profile.AssetProfiles;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Handle;
import org.joda.time.DateTime;

public class AssetManager {

    // An asset seen within this many minutes counts as active.
    private static final int ACTIVE_MINUTES = 5;

    /**
     * The asset of a MAC address: its UUID and whether it is active.
     */
    public record AssetState(UUID uuid, boolean isActive) {
    }

    private final TormeraNode tormera;
    private final AssetIdentity identity;
    private final AssetProfiles profiles;

    public AssetManager(TormeraNode tormera) {
        this.tormera = tormera;
        this.identity = new AssetIdentity(tormera);
        this.profiles = new AssetProfiles(tormera);
    }

    public AssetIdentity identity() {
        return identity;
    }

    public AssetProfiles profiles() {
        return profiles;
    }

    /**
     * The taps of the tenant that saw TCP or UDP sessions of the MAC address at or after the given
     * time.
     */
    public List<UUID> findTapsOfMac(Handle handle, String mac, UUID organizationId, UUID tenantId, DateTime since) {
        return handle.createQuery("SELECT DISTINCT s.tap_uuid FROM l4_sessions AS s JOIN taps AS t ON t.uuid = s.tap_uuid " +
                        "WHERE t.organization_id = :organization_id AND t.tenant_id = :tenant_id " +
                        "AND s.source_mac = :mac AND s.most_recent_segment_time >= :since")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .bind("since", since)
                .mapTo(UUID.class)
                .list();
    }

    /**
     * The states of the tenant's assets with the given MAC addresses, by MAC address. MAC
     * addresses without an asset are absent.
     */
    public Map<String, AssetState> findAssetStatesByMacs(Collection<String> macs, UUID organizationId, UUID tenantId) {
        if (macs.isEmpty()) {
            return Map.of();
        }

        final DateTime activeSince = DateTime.now().minusMinutes(ACTIVE_MINUTES);
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT mac, uuid, last_seen FROM assets " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND mac IN (<macs>)")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bindList("macs", List.copyOf(macs))
                .map((rs, ctx) -> Map.entry(rs.getString("mac"), new AssetState(rs.getObject("uuid", UUID.class),
                        new DateTime(rs.getTimestamp("last_seen")).isAfter(activeSince))))
                .list()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }

}
