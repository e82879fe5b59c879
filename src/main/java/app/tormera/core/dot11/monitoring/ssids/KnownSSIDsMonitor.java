/*
 * Dwell time monitoring of the SSIDs in range of a tenant's taps. An SSID that is not on the
 * tenant's known networks list and stays for the dwell time is added to it as pending (neither
 * approved nor ignored), with the taps it dwelled at, and pending networks raise alerts.
 */
package app.tormera.core.dot11.monitoring.ssids;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.plugin.Subsystem;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.joda.time.DateTime;

/**
 * Supplies the SSID-specific queries and alert for DwellTimeMonitor. Sightings come from
 * dot11_bssids joined to dot11_ssids for the tenant's taps within a time window. The list of
 * networks lives in dot11_known_networks, keyed by organization, tenant and SSID. Names seen in a
 * window are ranked and checked against that list, and the minute-by-minute sightings of a single
 * name feed the dwell decision. Rows are created with the taps an SSID dwelled at, later stamped
 * as evaluated, and read back as alert candidates while they are neither approved nor ignored.
 */
public class KnownSSIDsMonitor extends DwellTimeMonitor {

    /**
     * Shared FROM/WHERE fragment that ends in a space so callers can append AND clauses. Every
     * query using it must bind <taps> as a list, plus :since and :until. The window includes since
     * and excludes until.
     */
    private static final String SIGHTINGS = "FROM dot11_bssids b JOIN dot11_ssids s ON s.bssid_id = b.id "
            + "WHERE b.tap_uuid IN (<taps>) AND b.created_at >= :since AND b.created_at < :until ";

    public KnownSSIDsMonitor(TormeraNode tormera) {
        super(tormera);
    }

    @Override
    protected String subjects() {
        return "SSIDs";
    }

    @Override
    protected String name() {
        return "dot11_known_ssids";
    }

    @Override
    protected List<String> findSeen(Handle handle, Tenant tenant, DateTime since, DateTime until, int limit) {
        // Null and empty names are skipped. Names are ranked by row count, highest first: with
        // limit 2 and counts A=10, B=7, C=3, only A and B come back.
        return handle.createQuery("SELECT s.ssid " + SIGHTINGS + "AND s.ssid IS NOT NULL AND s.ssid <> '' "
                        + "GROUP BY s.ssid ORDER BY COUNT(*) DESC LIMIT :limit")
                .bindList("taps", tenant.taps())
                .bind("since", new Timestamp(since.getMillis()))
                .bind("until", new Timestamp(until.getMillis()))
                .bind("limit", limit)
                .mapTo(String.class)
                .list();
    }

    @Override
    protected Set<String> touchKnown(Handle handle, Tenant tenant, List<String> seen) {
        // Returns early so bindList is never given an empty list, which would not form a valid IN
        // clause.
        if (seen.isEmpty()) {
            return Set.of();
        }
        // RETURNING ssid yields only the names that matched an existing row, so the result is the
        // already-listed subset of seen, each with its last_seen refreshed. The HashSet drops
        // duplicates.
        return Sets.newHashSet(handle.createQuery("UPDATE dot11_known_networks SET last_seen = :now "
                        + "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND ssid IN (<seen>) "
                        + "RETURNING ssid")
                .bind("now", new Timestamp(tenant.now().getMillis()))
                .bind("organization_id", tenant.organizationId())
                .bind("tenant_id", tenant.tenantId())
                .bindList("seen", seen)
                .mapTo(String.class)
                .list());
    }

    @Override
    protected Optional<Sightings> findSightings(Handle handle, Tenant tenant, String name, DateTime since, DateTime until) {
        // Maps each tap UUID to the distinct minutes in which it saw the SSID.
        final Map<UUID, Set<DateTime>> minutes = Maps.newHashMap();
        // date_trunc rounds each sighting down to its minute, and DISTINCT keeps one row per tap
        // and minute. Sightings at 12:00:10 and 12:00:50 at one tap therefore count once.
        handle.createQuery("SELECT DISTINCT b.tap_uuid, date_trunc('minute', b.created_at) AS minute "
                        + SIGHTINGS + "AND s.ssid = :ssid")
                .bindList("taps", tenant.taps())
                .bind("since", new Timestamp(since.getMillis()))
                .bind("until", new Timestamp(until.getMillis()))
                .bind("ssid", name)
                .map((rs, ctx) -> {
                    // The map is filled inside the row mapper. The returned true values are thrown
                    // away, and list() only drives the iteration over the rows.
                    minutes.computeIfAbsent(UUID.fromString(rs.getString("tap_uuid")), t -> Sets.newHashSet())
                            .add(new DateTime(rs.getTimestamp("minute").getTime()));
                    return true;
                })
                .list();
        // An empty map means no tap of the tenant saw this SSID in the window.
        return minutes.isEmpty() ? Optional.empty() : Optional.of(new Sightings(minutes));
    }

    @Override
    protected boolean create(Handle handle, Tenant tenant, String name, List<UUID> taps) {
        // first_seen, last_seen and evaluated_at all get the tenant's current time. If the tenant
        // already has this SSID, ON CONFLICT DO NOTHING leaves that row unchanged, execute returns
        // 0, and the method returns false.
        return handle.createUpdate("INSERT INTO dot11_known_networks(uuid, organization_id, tenant_id, ssid, "
                        + "first_seen, last_seen, alert_taps, evaluated_at) VALUES(:uuid, :organization_id, :tenant_id, "
                        + ":ssid, :now, :now, :alert_taps, :now) ON CONFLICT (organization_id, tenant_id, ssid) DO NOTHING")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", tenant.organizationId())
                .bind("tenant_id", tenant.tenantId())
                .bind("ssid", name)
                .bind("now", new Timestamp(tenant.now().getMillis()))
                .bindArray("alert_taps", UUID.class, taps)
                .execute() > 0;
    }

    @Override
    protected List<Pending> findPendingToEvaluate(Tenant tenant, DateTime cutoff, int limit) {
        // Picks pending rows that have not been evaluated since cutoff. NULLS FIRST puts
        // never-evaluated rows ahead, then the oldest evaluations. Once setEvaluated moves
        // evaluated_at forward, later calls reach the next rows of the backlog.
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT id, ssid FROM dot11_known_networks WHERE organization_id = :organization_id "
                                + "AND tenant_id = :tenant_id AND is_approved = false AND is_ignored = false "
                                + "AND (evaluated_at IS NULL OR evaluated_at < :cutoff) "
                                + "ORDER BY evaluated_at ASC NULLS FIRST LIMIT :limit")
                        .bind("organization_id", tenant.organizationId())
                        .bind("tenant_id", tenant.tenantId())
                        .bind("cutoff", new Timestamp(cutoff.getMillis()))
                        .bind("limit", limit)
                        .map((rs, ctx) -> new Pending(rs.getLong("id"), rs.getString("ssid")))
                        .list()
        );
    }

    /**
     * The explicit CAST gives the bound parameter a UUID[] type, so COALESCE can compare it with
     * the column even when the value is null.
     */
    @Override
    protected void setEvaluated(Handle handle, long id, DateTime moment, @Nullable Collection<UUID> taps) {
        // Null keeps the alert taps: COALESCE falls back to the stored ones.
        handle.createUpdate("UPDATE dot11_known_networks SET evaluated_at = :moment, "
                        + "alert_taps = COALESCE(CAST(:alert_taps AS UUID[]), alert_taps) WHERE id = :id")
                .bind("moment", new Timestamp(moment.getMillis()))
                .bind("alert_taps", taps == null ? null : taps.toArray(new UUID[0]))
                .bind("id", id)
                .execute();
    }

    @Override
    protected List<Alerting> findAlerting(Tenant tenant) {
        // Reads every pending row of the tenant with no limit. The ssid becomes both the
        // candidate's name and its only attribute.
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT ssid, alert_taps FROM dot11_known_networks WHERE organization_id = :organization_id "
                                + "AND tenant_id = :tenant_id AND is_approved = false AND is_ignored = false")
                        .bind("organization_id", tenant.organizationId())
                        .bind("tenant_id", tenant.tenantId())
                        .map((rs, ctx) -> new Alerting(
                                rs.getString("ssid"),
                                Arrays.asList((UUID[]) rs.getArray("alert_taps").getArray()),
                                Map.of("ssid", rs.getString("ssid"))))
                        .list()
        );
    }

    @Override
    protected void raiseAlert(Tenant tenant, Alerting candidate, List<UUID> taps) {
        // The taps argument, not candidate's stored alert taps, becomes the alert origin. The null
        // and Set.of("ssid") arguments are passed through to raiseAlert unchanged.
        tormera.getDetectionAlertService().raiseAlert(
                tenant.organizationId(),
                tenant.tenantId(),
                null,
                AlertOrigin.taps(taps),
                DetectionType.DOT11_UNKNOWN_SSID,
                Subsystem.DOT11,
                "Unknown SSID \"" + candidate.name() + "\" is in range",
                candidate.attributes(),
                Set.of("ssid")
        );
    }

}
