/*
 * Finds the taps of tenants, stored in the taps table. A deleted tap keeps its row with deleted set,
 * so data it recorded can still be related to it; only findAllTapUuidsIncludingDeleted returns it.
 */
package app.tormera.core.taps;

import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.core.taps.db.metrics.Dot11FrequencyAndChannelWidthEntry;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.RowMapper;
import org.joda.time.DateTime;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Every Tap read selects COLUMNS and goes through MAPPER, so each query fills taps the same way.
 * Each query except findAllTapUuidsIncludingDeleted filters on deleted = false.
 * allTapUUIDsAccessibleByUser checks the user's rights in memory and only then calls
 * findAllTapsOfTenant, so the rights check costs no query.
 */
public class TapManager {

    /**
     * These columns must match what MAPPER reads: a new Tap property needs both this list and the
     * mapper changed.
     */
    private static final String COLUMNS = "uuid, name, last_report, location_id, floor_id, x, y";

    private static final RowMapper<Tap> MAPPER = (rs, ctx) -> {
        // last_report is null for a tap that never reported. It is checked before the conversion
        // because Joda's new DateTime(null) means the current time.
        final Timestamp lastReport = rs.getTimestamp("last_report");
        return Tap.create(
                rs.getObject("uuid", UUID.class),
                rs.getString("name"),
                lastReport == null ? null : new DateTime(lastReport),
                rs.getObject("location_id", UUID.class),
                rs.getObject("floor_id", UUID.class),
                rs.getObject("x", Double.class),
                rs.getObject("y", Double.class)
        );
    };

    private final Jdbi database;

    public TapManager(Jdbi database) {
        this.database = database;
    }

    /**
     * Taps with the same name keep a fixed order because uuid breaks the tie.
     */
    public List<Tap> findAllTapsOfTenant(UUID organizationId, UUID tenantId) {
        return database.withHandle(handle -> handle.createQuery("SELECT " + COLUMNS + " FROM taps " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND deleted = false " +
                        "ORDER BY name, uuid")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .map(MAPPER)
                .list());
    }

    /**
     * The taps of the tenant if the user may see the tenant: super administrators see every tenant,
     * organization administrators the tenants of their organization, other users their own tenant.
     */
    public List<UUID> allTapUUIDsAccessibleByUser(AuthenticatedUser user, UUID organizationId, UUID tenantId) {
        // For example, an organization administrator of org A may see any tenant of org A. A plain
        // user of org A with tenant T1 may see only T1 and gets nothing for T2. A super
        // administrator may see any organization and tenant.
        final boolean accessible = user.isSuperAdministrator()
                || (organizationId.equals(user.getOrganizationId())
                    && (user.isOrganizationAdministrator() || tenantId.equals(user.getTenantId())));
        if (!accessible) {
            // An inaccessible tenant gives the same empty list as a tenant without taps, so
            // callers cannot tell the two apart.
            return List.of();
        }

        return findAllTapsOfTenant(organizationId, tenantId).stream().map(Tap::uuid).toList();
    }

    /**
     * A deleted tap yields empty, just like an unknown UUID.
     */
    public Optional<Tap> findTap(UUID uuid) {
        return database.withHandle(handle -> handle.createQuery("SELECT " + COLUMNS + " FROM taps " +
                        "WHERE uuid = :uuid AND deleted = false")
                .bind("uuid", uuid)
                .map(MAPPER)
                .findOne());
    }

    /**
     * Filters on location alone, with no organization or tenant condition.
     */
    public List<Tap> findAllTapsAtLocation(UUID locationId) {
        return database.withHandle(handle -> handle.createQuery("SELECT " + COLUMNS + " FROM taps " +
                        "WHERE location_id = :location_id AND deleted = false ORDER BY name, uuid")
                .bind("location_id", locationId)
                .map(MAPPER)
                .list());
    }

    public List<Dot11FrequencyAndChannelWidthEntry> findDot11FrequenciesOfTap(UUID tap) {
        // channel_widths is a SQL array read as a String[], and List.of makes it unmodifiable.
        // Frequencies come back in ascending order.
        return database.withHandle(handle -> handle.createQuery("SELECT frequency, channel_widths " +
                        "FROM tap_dot11_frequencies WHERE tap_uuid = :tap_uuid ORDER BY frequency")
                .bind("tap_uuid", tap)
                .map((rs, ctx) -> Dot11FrequencyAndChannelWidthEntry.create(rs.getInt("frequency"),
                        List.of((String[]) rs.getArray("channel_widths").getArray())))
                .list());
    }

    /**
     * Has neither a deleted filter nor an ORDER BY, so deleted taps are included and the order is
     * whatever the database returns.
     */
    public List<UUID> findAllTapUuidsIncludingDeleted(UUID organizationId, UUID tenantId) {
        return database.withHandle(handle -> handle.createQuery("SELECT uuid FROM taps " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .mapTo(UUID.class)
                .list());
    }

}
