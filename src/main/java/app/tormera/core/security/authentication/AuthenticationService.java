/*
 * Reads and writes the authentication records in PostgreSQL: tenants of all organizations, the
 * locations of a tenant, and the user that an API token belongs to. Tokens are stored only as
 * the hex SHA-256 of the token.
 */
package app.tormera.core.security.authentication;

import app.tormera.core.floorplans.db.TenantLocationEntry;
import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.core.security.authentication.db.TenantEntry;

import com.google.common.hash.Hashing;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jdbi.v3.core.Jdbi;
import org.joda.time.DateTime;

/**
 * Each method opens its own Jdbi handle for a single statement and releases it, so no state is
 * kept between calls and no call order is needed. Rows become value objects through the private
 * tenant and location mappers, which every tenant read and every location read share. Location
 * reads are scoped to an organization and tenant and find a row by its UUID, while updates and
 * deletes address it by the numeric id alone, which the mapped entry carries. The token lookup
 * hashes before querying, so only the hash is sent to the database.
 */
public class AuthenticationService {

    /**
     * The only state: every call borrows a handle from it and gives it back before returning.
     */
    private final Jdbi database;

    public AuthenticationService(Jdbi database) {
        this.database = database;
    }

    /**
     * Ordering by the internal id column gives the same order on every call, although id itself is
     * not part of TenantEntry.
     */
    public List<TenantEntry> findAllTenantsOfAllOrganizations() {
        return database.withHandle(handle ->
                handle.createQuery("SELECT uuid, organization_id FROM auth_tenants ORDER BY id")
                        .map((rs, ctx) -> tenant(rs))
                        .list()
        );
    }

    /**
     * findOne yields empty when no tenant has this UUID; Jdbi throws if more than one row matches.
     */
    public Optional<TenantEntry> findTenant(UUID tenantId) {
        return database.withHandle(handle ->
                handle.createQuery("SELECT uuid, organization_id FROM auth_tenants WHERE uuid = :uuid")
                        .bind("uuid", tenantId)
                        .map((rs, ctx) -> tenant(rs))
                        .findOne()
        );
    }

    /**
     * Paging is stable because id breaks ties between equal names; for example, limit 20 with
     * offset 40 returns rows 41 to 60 in that order. Limit and offset go to SQL as given.
     */
    public List<TenantLocationEntry> findAllTenantLocations(UUID organizationId, UUID tenantId, int limit, int offset) {
        return database.withHandle(handle ->
                handle.createQuery("SELECT * FROM auth_tenants_locations " +
                                "WHERE organization_id = :organization_id AND tenant_id = :tenant_id " +
                                "ORDER BY name ASC, id ASC LIMIT :limit OFFSET :offset")
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .bind("limit", limit)
                        .bind("offset", offset)
                        .map((rs, ctx) -> location(rs))
                        .list()
        );
    }

    /**
     * All three keys must match, so a correct location UUID under another tenant or organization
     * still yields empty.
     */
    public Optional<TenantLocationEntry> findTenantLocation(UUID locationId, UUID organizationId, UUID tenantId) {
        return database.withHandle(handle ->
                handle.createQuery("SELECT * FROM auth_tenants_locations " +
                                "WHERE uuid = :uuid AND organization_id = :organization_id AND tenant_id = :tenant_id")
                        .bind("uuid", locationId)
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .map((rs, ctx) -> location(rs))
                        .findOne()
        );
    }

    /**
     * The UUID is generated here and not returned, and the numeric id is left to the database.
     * Both timestamps come from the same NOW(), so a new row starts with created_at equal to
     * updated_at. The alert eventing column is not set, so its column default applies, and null
     * description or coordinates are stored as SQL NULL.
     */
    public void createTenantLocation(UUID organizationId, UUID tenantId, String name, @Nullable String description,
                                     @Nullable Double latitude, @Nullable Double longitude) {
        database.useHandle(handle ->
                handle.createUpdate("INSERT INTO auth_tenants_locations(uuid, organization_id, tenant_id, name, " +
                                "description, latitude, longitude, created_at, updated_at) VALUES(:uuid, " +
                                ":organization_id, :tenant_id, :name, :description, :latitude, :longitude, NOW(), NOW())")
                        .bind("uuid", UUID.randomUUID())
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .bind("name", name)
                        .bind("description", description)
                        .bind("latitude", latitude)
                        .bind("longitude", longitude)
                        .execute()
        );
    }

    /**
     * All four values are overwritten, so passing null clears the description or a coordinate. An
     * id with no row changes nothing and raises no error, because the update count is ignored.
     */
    public void updateTenantLocation(long id, String name, @Nullable String description,
                                     @Nullable Double latitude, @Nullable Double longitude) {
        database.useHandle(handle ->
                handle.createUpdate("UPDATE auth_tenants_locations SET name = :name, description = :description, " +
                                "latitude = :latitude, longitude = :longitude, updated_at = NOW() WHERE id = :id")
                        .bind("name", name)
                        .bind("description", description)
                        .bind("latitude", latitude)
                        .bind("longitude", longitude)
                        .bind("id", id)
                        .execute()
        );
    }

    /**
     * Refreshes only updated_at and leaves every other column as it is.
     */
    public void updateUpdatedAtOfTenantLocation(long id) {
        database.useHandle(handle ->
                handle.createUpdate("UPDATE auth_tenants_locations SET updated_at = NOW() WHERE id = :id")
                        .bind("id", id)
                        .execute()
        );
    }

    /**
     * Unlike the other updates, this one leaves updated_at unchanged.
     */
    public void setEnvironmentalAlertEventingOfTenantLocation(long id, boolean enabled) {
        database.useHandle(handle ->
                handle.createUpdate("UPDATE auth_tenants_locations SET environmental_alert_eventing_enabled = :enabled " +
                                "WHERE id = :id")
                        .bind("enabled", enabled)
                        .bind("id", id)
                        .execute()
        );
    }

    // Names are compared trimmed and ignoring case, as the reserved name is.
    public boolean tenantLocationNameExists(UUID organizationId, UUID tenantId, String name) {
        // EXISTS always returns exactly one row, so one() yields true or false and never fails for
        // lack of a match; for example, a stored " Lab " matches the name "lab".
        return database.withHandle(handle ->
                handle.createQuery("SELECT EXISTS(SELECT 1 FROM auth_tenants_locations " +
                                "WHERE organization_id = :organization_id AND tenant_id = :tenant_id " +
                                "AND LOWER(TRIM(name)) = LOWER(TRIM(:name)))")
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .bind("name", name)
                        .mapTo(Boolean.class)
                        .one()
        );
    }

    /**
     * An id with no row deletes nothing and raises no error.
     */
    public void deleteTenantLocation(long id) {
        database.useHandle(handle ->
                handle.createUpdate("DELETE FROM auth_tenants_locations WHERE id = :id")
                        .bind("id", id)
                        .execute()
        );
    }

    // The user whose stored token hash matches the hash of the given API token.
    public Optional<AuthenticatedUser> findUserOfToken(String token) {
        // Guava renders the digest as 64 lowercase hex characters, and the stored token_hash must
        // be in exactly that form for the equality match to find the user.
        final String hash = Hashing.sha256().hashString(token, StandardCharsets.UTF_8).toString();
        // The permissions SQL array is read as a String[] and copied into an unmodifiable set, so
        // repeated permissions collapse into one entry. More than one user with the same hash
        // makes findOne throw.
        return database.withHandle(handle ->
                handle.createQuery("SELECT email, organization_id, tenant_id, is_superadmin, is_orgadmin, permissions " +
                                "FROM auth_users WHERE token_hash = :token_hash")
                        .bind("token_hash", hash)
                        .map((rs, ctx) -> new AuthenticatedUser(
                                rs.getString("email"),
                                rs.getObject("organization_id", UUID.class),
                                rs.getObject("tenant_id", UUID.class),
                                rs.getBoolean("is_superadmin"),
                                rs.getBoolean("is_orgadmin"),
                                Set.copyOf(Arrays.asList((String[]) rs.getArray("permissions").getArray()))
                        ))
                        .findOne()
        );
    }

    /**
     * The organization_id column becomes organizationUuid; the internal id column is not read.
     */
    private static TenantEntry tenant(ResultSet rs) throws SQLException {
        return TenantEntry.create(rs.getObject("uuid", UUID.class), rs.getObject("organization_id", UUID.class));
    }

    /**
     * Latitude and longitude go through getObject so that SQL NULL stays null instead of becoming
     * 0.0. The timestamps become Joda DateTimes in the JVM default zone.
     */
    private static TenantLocationEntry location(ResultSet rs) throws SQLException {
        return TenantLocationEntry.create(
                rs.getLong("id"),
                rs.getObject("uuid", UUID.class),
                rs.getString("name"),
                rs.getString("description"),
                rs.getObject("latitude", Double.class),
                rs.getObject("longitude", Double.class),
                rs.getBoolean("environmental_alert_eventing_enabled"),
                new DateTime(rs.getTimestamp("created_at")),
                new DateTime(rs.getTimestamp("updated_at"))
        );
    }

}
