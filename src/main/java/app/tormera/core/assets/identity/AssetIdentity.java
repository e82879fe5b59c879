/*
 * The asset identity service behind getAssetsManager().identity(): a tenant's configuration, its
 * exclusions, and the duplicate MAC and identity change findings that the detectors read, create
 * and update within their transaction. Stacks and changes are stored as JSON.
 */
package app.tormera.core.assets.identity;

import app.tormera.core.TormeraNode;
import app.tormera.core.assets.identity.db.DuplicateMacFindingEntry;
import app.tormera.core.assets.identity.db.DuplicateMacStack;
import app.tormera.core.assets.identity.db.IdentityChange;
import app.tormera.core.assets.identity.db.IdentityChangeFindingEntry;
import app.tormera.plugin.RegistryKey;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.mapper.RowMapper;
import org.joda.time.DateTime;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

import static app.tormera.core.assets.identity.AssetIdentityRegistryKeys.*;

/**
 * Every finding method works on a Handle that the caller passes in, so its reads and writes commit
 * or roll back with the caller's transaction. getConfiguration is the one method that opens a
 * handle of its own.
 */
public class AssetIdentity {

    /**
     * One mapper shared by both row mappers and by all writes, and usable from several threads
     * once built. In this Jackson line its read and write errors are unchecked, which lets
     * readValue sit inside a RowMapper lambda and writeValueAsString inside the binds without try
     * blocks.
     */
    private static final ObjectMapper OM = JsonMapper.builder().build();

    /**
     * Turns one duplicate findings row into an entry. The stacks column is read as text and parsed
     * back into the list that createDuplicateFinding wrote. The tap_uuids SQL array arrives as a
     * UUID[], which Arrays.asList wraps in a fixed-size list. A stacks value that is not valid
     * JSON for that list fails the whole query.
     */
    private static final RowMapper<DuplicateMacFindingEntry> DUPLICATE_MAPPER = (rs, ctx) -> DuplicateMacFindingEntry.create(
            rs.getLong("id"),
            rs.getObject("uuid", UUID.class),
            rs.getString("mac"),
            OM.readValue(rs.getString("stacks"), new TypeReference<List<DuplicateMacStack>>() { }),
            rs.getInt("stack_count"),
            rs.getLong("session_count"),
            Arrays.asList((UUID[]) rs.getArray("tap_uuids").getArray()),
            new DateTime(rs.getTimestamp("first_seen")),
            new DateTime(rs.getTimestamp("last_seen")));

    /**
     * Same pattern for change findings: changes is parsed back from JSON, and each fingerprint
     * column comes through as null wherever none was stored.
     */
    private static final RowMapper<IdentityChangeFindingEntry> CHANGE_MAPPER = (rs, ctx) -> IdentityChangeFindingEntry.create(
            rs.getLong("id"),
            rs.getObject("uuid", UUID.class),
            rs.getString("mac"),
            rs.getInt("score"),
            OM.readValue(rs.getString("changes"), new TypeReference<List<IdentityChange>>() { }),
            rs.getString("previous_fingerprint"),
            rs.getString("new_fingerprint"),
            new DateTime(rs.getTimestamp("first_seen")),
            new DateTime(rs.getTimestamp("last_seen")));

    private final TormeraNode tormera;
    /**
     * One exclusions helper per service, kept for the node's lifetime. It holds no tenant state
     * itself; the tenant is passed on each call.
     */
    private final AssetIdentityExclusions exclusions = new AssetIdentityExclusions();

    public AssetIdentity(TormeraNode tormera) {
        this.tormera = tormera;
    }

    public AssetIdentityExclusions exclusions() {
        return exclusions;
    }

    /**
     * The tenant's settings: its registry values, or the keys' defaults where it has none.
     */
    public AssetIdentityConfiguration getConfiguration(UUID organizationId, UUID tenantId) {
        // One handle for all values: the registry's reads reuse it instead of connecting each.
        return tormera.getDatabase().withHandle(handle -> new AssetIdentityConfiguration(
                bool(DUPLICATE_DETECTION_ENABLED, organizationId, tenantId),
                number(DUPLICATE_WINDOW_MINUTES, organizationId, tenantId),
                number(DUPLICATE_MINIMUM_SESSIONS, organizationId, tenantId),
                bool(DUPLICATE_REQUIRE_STRONG_DIFFERENCE, organizationId, tenantId),
                bool(DUPLICATE_ALERT_ON_NEW, organizationId, tenantId),
                bool(CHANGE_DETECTION_ENABLED, organizationId, tenantId),
                number(CHANGE_WINDOW_HOURS, organizationId, tenantId),
                number(CHANGE_MINIMUM_ASSET_AGE_HOURS, organizationId, tenantId),
                number(CHANGE_SCORE_THRESHOLD, organizationId, tenantId),
                bool(CHANGE_ALERT_ON_NEW, organizationId, tenantId),
                bool(SUCCESSOR_DETECTION_ENABLED, organizationId, tenantId),
                number(SUCCESSOR_LOOKBACK_HOURS, organizationId, tenantId),
                number(SUCCESSOR_QUIET_MINUTES, organizationId, tenantId),
                number(SUCCESSOR_MINIMUM_CONFIDENCE, organizationId, tenantId),
                bool(SUCCESSOR_ALERT_ON_NEW, organizationId, tenantId),
                number(RETENTION_TIME_DAYS, organizationId, tenantId)));
    }

    /**
     * Duplicate MAC findings of the tenant last seen at or after the given time, oldest sighting
     * first.
     */
    public List<DuplicateMacFindingEntry> findActiveDuplicateFindingsOfTenant(Handle handle, UUID organizationId,
                                                                              UUID tenantId, DateTime since) {
        // The bound is inclusive. With since set ten minutes back, a finding last seen exactly ten
        // minutes ago is returned, and one seen ten minutes and one millisecond ago is not. With
        // ascending order, the last element is the most recently seen finding.
        return handle.createQuery("SELECT * FROM assets_identity_duplicate_findings " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND last_seen >= :since " +
                        "ORDER BY last_seen ASC")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("since", since)
                .map(DUPLICATE_MAPPER)
                .list();
    }

    /**
     * Generates the finding's UUID here, while the database assigns its id. RETURNING * hands back
     * the stored row, so the entry carries both. one() throws if the insert yields no row, so the
     * caller never gets null.
     */
    public DuplicateMacFindingEntry createDuplicateFinding(Handle handle, UUID organizationId, UUID tenantId,
                                                           String mac, List<DuplicateMacStack> stacks, int stackCount,
                                                           long sessionCount, List<UUID> taps, DateTime firstSeen,
                                                           DateTime lastSeen) {
        // The stacks list is bound as JSON text and cast to jsonb in SQL, because PostgreSQL does
        // not turn a text parameter into jsonb by itself. The taps go in as a uuid array through
        // bindArray.
        return handle.createQuery("INSERT INTO assets_identity_duplicate_findings(uuid, organization_id, tenant_id, " +
                        "mac, stacks, stack_count, session_count, tap_uuids, first_seen, last_seen) VALUES(:uuid, " +
                        ":organization_id, :tenant_id, :mac, CAST(:stacks AS jsonb), :stack_count, :session_count, " +
                        ":taps, :first_seen, :last_seen) RETURNING *")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .bind("stacks", OM.writeValueAsString(stacks))
                .bind("stack_count", stackCount)
                .bind("session_count", sessionCount)
                .bindArray("taps", UUID.class, taps)
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .map(DUPLICATE_MAPPER)
                .one();
    }

    /**
     * Overwrites stacks, both counts, taps and last_seen with the values given, while mac and
     * first_seen keep their stored values. An id that matches no row updates nothing and raises no
     * error.
     */
    public void updateDuplicateFinding(Handle handle, long id, List<DuplicateMacStack> stacks, int stackCount,
                                       long sessionCount, List<UUID> taps, DateTime lastSeen) {
        handle.createUpdate("UPDATE assets_identity_duplicate_findings SET stacks = CAST(:stacks AS jsonb), " +
                        "stack_count = :stack_count, session_count = :session_count, tap_uuids = :taps, " +
                        "last_seen = :last_seen WHERE id = :id")
                .bind("stacks", OM.writeValueAsString(stacks))
                .bind("stack_count", stackCount)
                .bind("session_count", sessionCount)
                .bindArray("taps", UUID.class, taps)
                .bind("last_seen", lastSeen)
                .bind("id", id)
                .execute();
    }

    /**
     * Identity change findings of the tenant last seen at or after the given time, oldest sighting
     * first.
     */
    public List<IdentityChangeFindingEntry> findActiveChangeFindingsOfTenant(Handle handle, UUID organizationId,
                                                                             UUID tenantId, DateTime since) {
        // Same inclusive bound and ascending order as the duplicate query, over the change
        // findings table.
        return handle.createQuery("SELECT * FROM assets_identity_change_findings " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND last_seen >= :since " +
                        "ORDER BY last_seen ASC")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("since", since)
                .map(CHANGE_MAPPER)
                .list();
    }

    /**
     * Either fingerprint may be null and is then stored as SQL NULL. As with duplicates, the UUID
     * is made here, and RETURNING * gives back the stored row with its database id.
     */
    public IdentityChangeFindingEntry createChangeFinding(Handle handle, UUID organizationId, UUID tenantId,
                                                          String mac, int score, List<IdentityChange> changes,
                                                          @Nullable String previousFingerprint,
                                                          @Nullable String newFingerprint,
                                                          DateTime firstSeen, DateTime lastSeen) {
        return handle.createQuery("INSERT INTO assets_identity_change_findings(uuid, organization_id, tenant_id, mac, " +
                        "score, changes, previous_fingerprint, new_fingerprint, first_seen, last_seen) VALUES(:uuid, " +
                        ":organization_id, :tenant_id, :mac, :score, CAST(:changes AS jsonb), :previous_fingerprint, " +
                        ":new_fingerprint, :first_seen, :last_seen) RETURNING *")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("mac", mac)
                .bind("score", score)
                .bind("changes", OM.writeValueAsString(changes))
                .bind("previous_fingerprint", previousFingerprint)
                .bind("new_fingerprint", newFingerprint)
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .map(CHANGE_MAPPER)
                .one();
    }

    /**
     * Replaces score, changes, both fingerprints and last_seen, while mac and first_seen keep
     * their values. Passing null for a fingerprint clears the stored one instead of keeping it.
     */
    public void updateChangeFinding(Handle handle, long id, int score, List<IdentityChange> changes,
                                    @Nullable String previousFingerprint, @Nullable String newFingerprint,
                                    DateTime lastSeen) {
        handle.createUpdate("UPDATE assets_identity_change_findings SET score = :score, " +
                        "changes = CAST(:changes AS jsonb), previous_fingerprint = :previous_fingerprint, " +
                        "new_fingerprint = :new_fingerprint, last_seen = :last_seen WHERE id = :id")
                .bind("score", score)
                .bind("changes", OM.writeValueAsString(changes))
                .bind("previous_fingerprint", previousFingerprint)
                .bind("new_fingerprint", newFingerprint)
                .bind("last_seen", lastSeen)
                .bind("id", id)
                .execute();
    }

    /**
     * Boolean.parseBoolean yields true only for the text true in any letter case. Anything else,
     * such as yes or 1, or a null value, gives false.
     */
    private boolean bool(RegistryKey key, UUID organizationId, UUID tenantId) {
        return Boolean.parseBoolean(tormera.getDatabaseCoreRegistry().getValueOrDefault(key, organizationId, tenantId));
    }

    /**
     * Integer.parseInt accepts only a whole number within int range: 15 gives 15. A value such as
     * 15.0, a blank or a null throws NumberFormatException, which aborts the whole
     * getConfiguration call.
     */
    private int number(RegistryKey key, UUID organizationId, UUID tenantId) {
        return Integer.parseInt(tormera.getDatabaseCoreRegistry().getValueOrDefault(key, organizationId, tenantId));
    }

}
