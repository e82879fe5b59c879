/*
 * The asset identity exclusions of tenants (assets_identity_exclusions) as the detectors use them:
 * compiled once per run, matched per MAC address, and their matches counted once the run ends.
 */
package app.tormera.core.assets.identity;

import app.tormera.core.assets.identity.db.AssetIdentityExclusionEntry;

import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;

public class AssetIdentityExclusions {

    private static final Logger LOG = LogManager.getLogger(AssetIdentityExclusions.class);

    /**
     * The enabled exclusions of the tenant with their matchers, by name. An exclusion that does not
     * compile is logged and left out.
     */
    public Map<AssetIdentityExclusionEntry, AssetIdentityExclusionMatcher> compileEnabled(final Handle handle,
                                                                                          final UUID organizationId,
                                                                                          final UUID tenantId) {
        final Map<AssetIdentityExclusionEntry, AssetIdentityExclusionMatcher> result = new LinkedHashMap<>();
        for (AssetIdentityExclusionEntry exclusion : handle.createQuery("SELECT * FROM assets_identity_exclusions " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND enabled " +
                        "ORDER BY name ASC")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .mapTo(AssetIdentityExclusionEntry.class)
                .list()) {
            try {
                result.put(exclusion, AssetIdentityExclusionMatcher.create(exclusion));
            } catch (Exception e) {
                LOG.warn("Skipping unparseable asset identity exclusion [{}].", exclusion.uuid(), e);
            }
        }
        return result;
    }

    /**
     * The first exclusion for the detection type (or for all detections) that matches the MAC
     * address, or null.
     */
    @Nullable
    public static AssetIdentityExclusionEntry findMatching(
            final Map<AssetIdentityExclusionEntry, AssetIdentityExclusionMatcher> exclusions,
            final String mac,
            final AssetIdentityType type) {
        for (Map.Entry<AssetIdentityExclusionEntry, AssetIdentityExclusionMatcher> exclusion : exclusions.entrySet()) {
            if ((exclusion.getKey().identityType() == null || exclusion.getKey().identityType() == type)
                    && exclusion.getValue().matchesMac(mac)) {
                return exclusion.getKey();
            }
        }
        return null;
    }

    public void recordMatches(final Handle handle, final long exclusionId, final long matches) {
        handle.createUpdate("UPDATE assets_identity_exclusions SET match_count = match_count + :matches, " +
                        "last_matched_at = NOW() WHERE id = :id")
                .bind("matches", matches)
                .bind("id", exclusionId)
                .execute();
    }

}
