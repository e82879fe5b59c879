/*
 * Raises and finds detection alerts, stored in detection_alerts with their attributes in
 * detection_alert_attributes and every time they were raised in detection_alert_timeline.
 *
 * An alert belongs to one location (or to none). Raising an alert that is still unresolved at a
 * location, with the same type, monitored network and identifying attribute values, adds an entry
 * to its timeline instead of creating a second alert. An alert is active while it is unresolved and
 * was last seen within the last ACTIVE_MINUTES.
 */
package app.tormera.core.detection.alerts;

import app.tormera.core.detection.alerts.db.DetectionAlertAttributeEntry;
import app.tormera.core.detection.alerts.db.DetectionAlertEntry;
import app.tormera.plugin.Subsystem;
import jakarta.annotation.Nullable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.Query;
import org.joda.time.DateTime;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Holds no state but the Jdbi instance, and each public method opens its own handle. The matching
 * rule lives in findUnresolved. The active rule is written out in three queries: unresolved, and
 * last_seen within ACTIVE_MINUTES of the database's NOW(). A change to either rule must be made in
 * every place it appears.
 */
public class DetectionAlertService {

    private static final Logger LOG = LogManager.getLogger(DetectionAlertService.class);

    // How long after it was last seen an unresolved alert counts as active.
    private static final int ACTIVE_MINUTES = 5;

    /**
     * The column list that ALERT_MAPPER reads by name; every query mapped with it aliases
     * detection_alerts as a. A column added to the mapper must be added here too, or the result
     * set lookup fails at run time.
     */
    private static final String ALERT_COLUMNS = "a.id, a.uuid, a.dot11_monitored_network_id, a.detection_type, " +
            "a.subsystem, a.details, a.created_at, a.last_seen";

    /**
     * Reads neither the organization, the tenant nor the location of the row, so an entry alone
     * does not tell where the alert was raised. The network id is null for alerts raised without a
     * monitored network.
     */
    private static final RowMapper<DetectionAlertEntry> ALERT_MAPPER = (rs, ctx) -> DetectionAlertEntry.create(
            rs.getLong("id"),
            rs.getObject("uuid", UUID.class),
            rs.getObject("dot11_monitored_network_id", UUID.class),
            rs.getString("detection_type"),
            rs.getString("subsystem"),
            rs.getString("details"),
            new DateTime(rs.getTimestamp("created_at")),
            new DateTime(rs.getTimestamp("last_seen"))
    );

    private final Jdbi database;

    public DetectionAlertService(Jdbi database) {
        this.database = database;
    }

    /**
     * Raises an alert at every location of the origin, at the observation time of the calling
     * thread (see ObservationTime). The identifying attributes tell whether an unresolved alert at
     * a location is the same alert: then it is seen again, gets the new details and attributes and
     * a timeline entry. An origin whose locations are all excluded raises nothing.
     */
    public void raiseAlert(UUID organizationId,
                           UUID tenantId,
                           @Nullable UUID dot11MonitoredNetworkId,
                           AlertOrigin origin,
                           DetectionType detectionType,
                           Subsystem subsystem,
                           String details,
                           Map<String, String> attributes,
                           Set<String> identifyingAttributes) {
        // Taken once, outside the transaction, so every location and every timeline entry of this
        // call gets the same time. Inside runAt it is the replayed time, which can lie well before
        // now.
        final DateTime at = ObservationTime.now();

        // Matching and writing the alerts, attributes and timeline entries of all locations commit
        // together; if any statement fails, no location gets the alert.
        database.useTransaction(handle -> {
            final Set<UUID> locations = locationsOf(handle, origin);
            // Empty only when exclusions removed every location; an origin without taps yields the
            // one null location and still raises an alert without a location.
            if (locations.isEmpty()) {
                LOG.debug("Alert of type [{}] was raised at every location of its origin already.", detectionType);
                return;
            }

            for (UUID location : locations) {
                // Matching ignores last_seen, so an unresolved alert that is no longer active is
                // still continued rather than raised a second time.
                final Optional<Long> existing = findUnresolved(handle, organizationId, tenantId,
                        dot11MonitoredNetworkId, location, detectionType, attributes, identifyingAttributes);

                final long alertId;
                if (existing.isPresent()) {
                    alertId = existing.get();
                    // GREATEST keeps last_seen from moving back when a replayed, earlier
                    // observation arrives: last_seen 12:10 and at 12:02 leave 12:10, while the
                    // timeline still gets 12:02. The details are overwritten with this call's text
                    // either way; created_at, subsystem and network stay as first stored.
                    handle.createUpdate("UPDATE detection_alerts SET details = :details, " +
                                    "last_seen = GREATEST(last_seen, :at) WHERE id = :id")
                            .bind("details", details)
                            .bind("at", new Timestamp(at.getMillis()))
                            .bind("id", alertId)
                            .execute();
                } else {
                    // A new alert starts unresolved, with created_at and last_seen both at the
                    // observation time and a fresh random uuid. The generated id is read back so
                    // the attribute and timeline rows below can point at it.
                    alertId = handle.createUpdate("INSERT INTO detection_alerts(uuid, organization_id, tenant_id, " +
                                    "dot11_monitored_network_id, tenant_location_id, detection_type, subsystem, details, " +
                                    "created_at, last_seen, is_resolved) VALUES(:uuid, :organization_id, :tenant_id, " +
                                    ":network_id, :location_id, :detection_type, :subsystem, :details, :at, :at, false)")
                            .bind("uuid", UUID.randomUUID())
                            .bind("organization_id", organizationId)
                            .bind("tenant_id", tenantId)
                            .bind("network_id", dot11MonitoredNetworkId)
                            .bind("location_id", location)
                            .bind("detection_type", detectionType.name())
                            .bind("subsystem", subsystem.name())
                            .bind("details", details)
                            .bind("at", new Timestamp(at.getMillis()))
                            .executeAndReturnGeneratedKeys("id")
                            .mapTo(Long.class)
                            .one();
                }

                // Upserts each passed attribute. Keys stored earlier but absent from this call's
                // map keep their old values, so attributes are never removed here. An empty map
                // writes nothing.
                for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                    handle.createUpdate("INSERT INTO detection_alert_attributes(detection_alert_id, attribute_key, " +
                                    "attribute_value) VALUES(:id, :key, :value) ON CONFLICT (detection_alert_id, attribute_key) " +
                                    "DO UPDATE SET attribute_value = :value")
                            .bind("id", alertId)
                            .bind("key", attribute.getKey())
                            .bind("value", attribute.getValue())
                            .execute();
                }

                // One row per raise and location, so countAlertTimelineEntries gives 1 right after
                // creation and grows by one with every later match.
                handle.createUpdate("INSERT INTO detection_alert_timeline(detection_alert_id, seen_at) VALUES(:id, :at)")
                        .bind("id", alertId)
                        .bind("at", new Timestamp(at.getMillis()))
                        .execute();
            }
        });
    }

    public List<DetectionAlertAttributeEntry> findAlertAttributes(long alertId) {
        // Ordered by key; an unknown alert id gives an empty list.
        return database.withHandle(handle -> handle.createQuery("SELECT attribute_key, attribute_value " +
                        "FROM detection_alert_attributes WHERE detection_alert_id = :id ORDER BY attribute_key")
                .bind("id", alertId)
                .map((rs, ctx) -> DetectionAlertAttributeEntry.create(
                        rs.getString("attribute_key"), rs.getString("attribute_value")))
                .list());
    }

    /**
     * The active alerts raised at the location (null: without a location), latest first.
     */
    public List<DetectionAlertEntry> findActiveAlertsOfLocation(UUID organizationId,
                                                                UUID tenantId,
                                                                @Nullable UUID locationId,
                                                                int limit) {
        // IS NOT DISTINCT FROM lets a null location match alerts stored without one, which = never
        // would. Activity is judged against the database clock, while last_seen may be a replayed
        // time, so an alert raised in a replay of data older than ACTIVE_MINUTES is never active.
        // Ties in last_seen are ordered by id so repeated calls return the same rows.
        return database.withHandle(handle -> handle.createQuery("SELECT " + ALERT_COLUMNS +
                        " FROM detection_alerts a WHERE a.organization_id = :organization_id " +
                        "AND a.tenant_id = :tenant_id AND a.tenant_location_id IS NOT DISTINCT FROM :location_id " +
                        "AND NOT a.is_resolved AND a.last_seen > NOW() - make_interval(mins => :active_minutes) " +
                        "ORDER BY a.last_seen DESC, a.id DESC LIMIT :limit")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("location_id", locationId)
                .bind("active_minutes", ACTIVE_MINUTES)
                .bind("limit", limit)
                .map(ALERT_MAPPER)
                .list());
    }

    /**
     * The number of active alerts raised at the location (null: without a location).
     */
    public long countActiveAlertsOfLocation(UUID organizationId, UUID tenantId, @Nullable UUID locationId) {
        // Uses the same conditions as findActiveAlertsOfLocation, without the limit; the two must
        // stay in step for the count to match the list.
        return database.withHandle(handle -> handle.createQuery("SELECT COUNT(*) FROM detection_alerts a " +
                        "WHERE a.organization_id = :organization_id AND a.tenant_id = :tenant_id " +
                        "AND a.tenant_location_id IS NOT DISTINCT FROM :location_id " +
                        "AND NOT a.is_resolved AND a.last_seen > NOW() - make_interval(mins => :active_minutes)")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("location_id", locationId)
                .bind("active_minutes", ACTIVE_MINUTES)
                .mapTo(Long.class)
                .one());
    }

    /**
     * How many times the alert was raised, the first time included.
     */
    public long countAlertTimelineEntries(long alertId) {
        // Zero for an unknown alert id.
        return database.withHandle(handle -> handle.createQuery("SELECT COUNT(*) FROM detection_alert_timeline " +
                        "WHERE detection_alert_id = :id")
                .bind("id", alertId)
                .mapTo(Long.class)
                .one());
    }

    /**
     * The alerts of the tenant first raised between from and to (both included), latest first.
     */
    public List<DetectionAlertEntry> findAlertsCreatedBetween(UUID organizationId, UUID tenantId,
                                                              DateTime from, DateTime to) {
        // Both bounds are inclusive, and resolved or inactive alerts are included. The location is
        // not filtered, so alerts of every location of the tenant come back.
        return database.withHandle(handle -> handle.createQuery("SELECT " + ALERT_COLUMNS +
                        " FROM detection_alerts a WHERE a.organization_id = :organization_id " +
                        "AND a.tenant_id = :tenant_id AND a.created_at >= :from AND a.created_at <= :to " +
                        "ORDER BY a.created_at DESC, a.id DESC")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("from", new Timestamp(from.getMillis()))
                .bind("to", new Timestamp(to.getMillis()))
                .map(ALERT_MAPPER)
                .list());
    }

    public List<DetectionAlertEntry> findAllActiveAlertsOfMonitoredNetwork(UUID monitoredNetworkId) {
        // Filters by network alone, across every organization, tenant and location, with no limit.
        return database.withHandle(handle -> handle.createQuery("SELECT " + ALERT_COLUMNS +
                        " FROM detection_alerts a WHERE a.dot11_monitored_network_id = :network_id " +
                        "AND NOT a.is_resolved AND a.last_seen > NOW() - make_interval(mins => :active_minutes) " +
                        "ORDER BY a.last_seen DESC, a.id DESC")
                .bind("network_id", monitoredNetworkId)
                .bind("active_minutes", ACTIVE_MINUTES)
                .map(ALERT_MAPPER)
                .list());
    }

    /**
     * The locations of the origin's taps (null for taps without a location or unknown taps) minus
     * the locations of its excluded taps. An origin without taps gives the single "no location".
     */
    private static Set<UUID> locationsOf(Handle handle, AlertOrigin origin) {
        // A set, so several taps at one location raise a single alert there; HashSet accepts the
        // null that stands for no location.
        final Set<UUID> locations = new HashSet<>();
        if (origin.originTaps().isEmpty()) {
            locations.add(null);
            return locations;
        }

        final Map<UUID, UUID> tapLocations = new HashMap<>();
        // One lookup covers both the origin taps and the excluded taps.
        final List<UUID> all = new ArrayList<>(origin.originTaps());
        all.addAll(origin.excludedTaps());
        final List<UUID[]> rows = handle.createQuery("SELECT uuid, location_id FROM taps WHERE uuid = ANY(:taps)")
                .bind("taps", all.toArray(new UUID[0]))
                .map((rs, ctx) -> new UUID[]{rs.getObject("uuid", UUID.class), rs.getObject("location_id", UUID.class)})
                .list();
        for (UUID[] row : rows) {
            tapLocations.put(row[0], row[1]);
        }

        // A tap missing from the taps table is absent from the map, so get returns null and the
        // tap counts as one without a location.
        for (UUID tap : origin.originTaps()) {
            locations.add(tapLocations.get(tap));
        }
        // Exclusion removes the whole location even when another origin tap sits there. Origin
        // taps T1 and T2 at L1 with excluded T3 at L1 leave an empty set, and nothing is raised.
        // Excluding an unknown tap removes the null location.
        for (UUID tap : origin.excludedTaps()) {
            locations.remove(tapLocations.get(tap));
        }
        return locations;
    }

    /**
     * Finds the id of an unresolved alert of the same organization, tenant, network, location and
     * type whose stored attributes equal the passed values for every identifying key. The
     * subsystem is not compared. With no identifying keys, any such unresolved alert matches.
     */
    private static Optional<Long> findUnresolved(Handle handle,
                                                 UUID organizationId,
                                                 UUID tenantId,
                                                 @Nullable UUID dot11MonitoredNetworkId,
                                                 @Nullable UUID locationId,
                                                 DetectionType detectionType,
                                                 Map<String, String> attributes,
                                                 Set<String> identifyingAttributes) {
        final StringBuilder sql = new StringBuilder("SELECT a.id FROM detection_alerts a " +
                "WHERE a.organization_id = :organization_id AND a.tenant_id = :tenant_id " +
                "AND a.dot11_monitored_network_id IS NOT DISTINCT FROM :network_id " +
                "AND a.tenant_location_id IS NOT DISTINCT FROM :location_id " +
                "AND a.detection_type = :detection_type AND NOT a.is_resolved");
        // A fixed order, so that key_i and value_i bound in the second loop belong to the same
        // EXISTS clause appended in this one.
        final List<String> keys = new ArrayList<>(identifyingAttributes);
        for (int i = 0; i < keys.size(); i++) {
            sql.append(" AND EXISTS (SELECT 1 FROM detection_alert_attributes aa WHERE aa.detection_alert_id = a.id " +
                    "AND aa.attribute_key = :key_").append(i)
                    .append(" AND aa.attribute_value IS NOT DISTINCT FROM :value_").append(i).append(")");
        }
        // When several unresolved alerts match, the one seen most recently is continued.
        sql.append(" ORDER BY a.last_seen DESC LIMIT 1");

        final Query query = handle.createQuery(sql.toString())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("network_id", dot11MonitoredNetworkId)
                .bind("location_id", locationId)
                .bind("detection_type", detectionType.name());
        for (int i = 0; i < keys.size(); i++) {
            // A key that is identifying but missing from attributes binds a null value. That
            // matches only a stored attribute row of that key with a null value, not an alert
            // lacking the row.
            query.bind("key_" + i, keys.get(i)).bind("value_" + i, attributes.get(keys.get(i)));
        }
        return query.mapTo(Long.class).findOne();
    }

}
