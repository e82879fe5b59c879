/*
 * The hidden access points of tenants (BSSIDs that advertise no network name), stored in
 * dot11_hidden_access_points. One is pending while it is neither approved nor ignored.
 */
package app.tormera.core.dot11.hidden;

import app.tormera.core.TormeraNode;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Read-only counts over dot11_hidden_access_points. Each count is scoped to one organization and
 * tenant and runs on its own handle taken from the node's database. count includes every row,
 * countPending drops rows that are approved or ignored, and countPendingFirstSeenBetween further
 * limits first_seen to a range.
 */
public class HiddenAccessPoints {

    private final TormeraNode tormera;

    public HiddenAccessPoints(TormeraNode tormera) {
        this.tormera = tormera;
    }

    public long count(UUID organizationId, UUID tenantId) {
        // COUNT(*) always returns exactly one row, so one() never meets an empty result. A tenant
        // with no rows gives 0.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT COUNT(*) " +
                        "FROM dot11_hidden_access_points WHERE organization_id = :organization_id AND tenant_id = :tenant_id")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .mapTo(Long.class)
                .one());
    }

    public long countPending(UUID organizationId, UUID tenantId) {
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT COUNT(*) " +
                        "FROM dot11_hidden_access_points WHERE organization_id = :organization_id AND tenant_id = :tenant_id " +
                        "AND is_approved = false AND is_ignored = false")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .mapTo(Long.class)
                .one());
    }

    /**
     * Both ends included.
     */
    public long countPendingFirstSeenBetween(UUID organizationId, UUID tenantId, DateTime from, DateTime to) {
        // With from later than to, no first_seen value can satisfy both bounds, so the result is 0
        // rather than an error.
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT COUNT(*) " +
                        "FROM dot11_hidden_access_points WHERE organization_id = :organization_id AND tenant_id = :tenant_id " +
                        "AND is_approved = false AND is_ignored = false AND first_seen >= :from AND first_seen <= :to")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("from", from)
                .bind("to", to)
                .mapTo(Long.class)
                .one());
    }

}
