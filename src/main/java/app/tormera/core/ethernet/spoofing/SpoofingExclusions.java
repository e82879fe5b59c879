/*
 * The spoofing exclusions of a tenant (spoofing_exclusions): the detectors compile the enabled
 * ones once per run and record how often each matched.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;
import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntryMapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;

public class SpoofingExclusions {

    private static final Logger LOG = LogManager.getLogger(SpoofingExclusions.class);

    /**
     * The enabled exclusions of the tenant with their matchers, oldest first. An exclusion that
     * can not be compiled is logged and left out.
     */
    public Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> compileEnabled(Handle handle, UUID organizationId, UUID tenantId) {
        Map<SpoofingExclusionEntry, SpoofingExclusionMatcher> result = new LinkedHashMap<>();
        for (SpoofingExclusionEntry exclusion : handle.createQuery("SELECT * FROM spoofing_exclusions " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND enabled ORDER BY id")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .map(new SpoofingExclusionEntryMapper())
                .list()) {
            try {
                result.put(exclusion, SpoofingExclusionMatcher.create(exclusion));
            } catch (IllegalArgumentException e) {
                LOG.warn("Skipping unparseable spoofing exclusion [{}].", exclusion.uuid(), e);
            }
        }
        return result;
    }

    public void recordMatches(Handle handle, long exclusionId, long matches) {
        handle.createUpdate("UPDATE spoofing_exclusions SET match_count = match_count + :matches, " +
                        "last_matched_at = NOW() WHERE id = :id")
                .bind("matches", matches)
                .bind("id", exclusionId)
                .execute();
    }

    /**
     * A name resolution responder is matched by its MAC together with any of its addresses.
     */
    public static boolean matchesNameResolutionResponder(SpoofingExclusionMatcher matcher, Set<String> addresses, String mac) {
        if (addresses.isEmpty()) {
            return matcher.matches(SpoofingType.NAME_RESOLUTION, null, mac);
        }
        for (String address : addresses) {
            if (matcher.matches(SpoofingType.NAME_RESOLUTION, address, mac)) {
                return true;
            }
        }
        return false;
    }

}
