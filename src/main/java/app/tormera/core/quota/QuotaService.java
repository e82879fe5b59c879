/*
 * Tenant quotas, stored in tenant_quotas: the largest number of things of a type a tenant may have.
 * A tenant without a quota for a type has no limit.
 */
package app.tormera.core.quota;

import org.jdbi.v3.core.Jdbi;

import java.util.Optional;
import java.util.UUID;

public class QuotaService {

    private final Jdbi database;

    public QuotaService(Jdbi database) {
        this.database = database;
    }

    /**
     * True when the tenant may create one more of the type.
     */
    public boolean isTenantQuotaAvailable(UUID organizationId, UUID tenantId, QuotaType type) {
        final Optional<Long> quota = database.withHandle(handle -> handle.createQuery("SELECT quota FROM tenant_quotas " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND quota_type = :type")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("type", type.name())
                .mapTo(Long.class)
                .findOne());
        if (quota.isEmpty()) {
            return true;
        }
        return count(organizationId, tenantId, type) < quota.get();
    }

    private long count(UUID organizationId, UUID tenantId, QuotaType type) {
        final String sql = switch (type) {
            case LOCATIONS -> "SELECT COUNT(*) FROM auth_tenants_locations " +
                    "WHERE organization_id = :organization_id AND tenant_id = :tenant_id";
        };
        return database.withHandle(handle -> handle.createQuery(sql)
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .mapTo(Long.class)
                .one());
    }

}
