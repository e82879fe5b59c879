/*
 * Building plans of tenant locations: floors with their layouts, infrastructure devices with the
 * BSSIDs of access points, connections between devices and tap placements. The building of a
 * location is read in parts and saved as a whole by saveBuilding, guarded by a revision. The
 * static valid* methods check request values and throw IllegalArgumentException with a message
 * fit for users.
 */
package app.tormera.core.floorplans;

import app.tormera.core.floorplans.db.ConnectionEntry;
import app.tormera.core.floorplans.db.FloorShapeEntry;
import app.tormera.core.floorplans.db.InfrastructureEntry;
import app.tormera.core.floorplans.db.TapAttachmentEntry;
import app.tormera.core.floorplans.db.TenantLocationFloorEntry;
import app.tormera.core.floorplans.db.TenantLocationFloorEntryMapper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * The class holds only the Jdbi. Each method opens its own handle, so separate reads are not
 * consistent with each other; only saveBuilding works inside one transaction. saveBuilding calls
 * no valid* method except parse, so names, coordinates, MACs, BSSID format and speeds are stored
 * exactly as the BuildingState carries them.
 */
public class FloorPlans {

    /**
     * The three building limits are checked together at the start of saveBuilding, before any UUID
     * is assigned or any query is run.
     */
    private static final int MAXIMUM_FLOORS = 250;
    private static final int MAXIMUM_INFRASTRUCTURE = 2000;
    private static final int MAXIMUM_CONNECTIONS = 4000;
    /**
     * Enforced by validBssids, not by saveBuilding.
     */
    private static final int MAXIMUM_BSSIDS = 64;
    private static final int MAXIMUM_NAME_LENGTH = 128;
    /**
     * validCoordinate compares the absolute value, so coordinates run from -100000 to 100000
     * inclusive.
     */
    private static final double MAXIMUM_COORDINATE = 100000.0d;

    /**
     * Only upper-case hex in six colon-separated pairs matches. validMacAddress upper-cases first,
     * so "aa:bb:cc:dd:ee:ff" passes, while "AA-BB-CC-DD-EE-FF" or "AABBCCDDEEFF" fail.
     */
    private static final Pattern MAC_ADDRESS = Pattern.compile("^([0-9A-F]{2}:){5}[0-9A-F]{2}$");

    /**
     * One mapper is shared. It reads shape points from the stored JSON text and writes them back
     * for the jsonb column.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final TenantLocationFloorEntryMapper FLOOR_MAPPER = new TenantLocationFloorEntryMapper();

    private final Jdbi database;

    public FloorPlans(Jdbi database) {
        this.database = database;
    }

    /**
     * saveInfrastructure stores the device type string as given. The enum itself is used by
     * validTypeLabel, where only OTHER keeps a label, and by validBssids, where only ACCESS_POINT
     * may carry BSSIDs.
     */
    public enum InfrastructureType {
        ACCESS_POINT, SWITCH, ROUTER, FIREWALL, SERVER, OTHER
    }

    /**
     * Decides which of infrastructureId or connectionId saveTap stores; the other column is
     * written as null.
     */
    public enum AttachmentType {
        INFRASTRUCTURE, CONNECTION
    }

    /**
     * parse matches kinds trimmed and case-insensitively, and saveFloor stores the constant name,
     * so " room" is stored as "ROOM".
     */
    public enum ShapeKind {
        OUTLINE, ROOM, STAIRCASE, WALL, OUTDOOR, LANDMARK
    }

    public record Bounds(double minX, double minY, double maxX, double maxY) {
    }

    /**
     * points is a list of [x, y] pairs. saveBuilding requires at least two pairs, each of exactly
     * two non-null numbers, and saveFloor stores them as JSON text cast to jsonb.
     */
    public record Shape(String kind, @Nullable String outdoorType, @Nullable String name, boolean closed,
                        @Nullable Float pathLossExponent, List<List<Double>> points, @Nullable String roomUse,
                        @Nullable String color, @Nullable String landmarkType) {
    }

    /**
     * A null id marks a new floor; saveBuilding gives it a random UUID. Because that UUID is made
     * during the save, layoutFloorId can only point at a floor that arrives with its id already
     * set.
     */
    public record FloorState(@Nullable UUID id, long number, @Nullable String name, float ceilingHeight,
                             float pathLossExponent, @Nullable UUID layoutFloorId, List<Shape> shapes) {
    }

    /**
     * floorId must name a floor of the same BuildingState. Each BSSID may appear on only one
     * device of the building and on none in another location of the tenant.
     */
    public record InfrastructureState(@Nullable UUID id, UUID floorId, String type, @Nullable String typeLabel,
                                      String name, @Nullable String macAddress, double x, double y,
                                      List<String> bssids) {
    }

    /**
     * Both ends must be devices of the same BuildingState. A null speedMbps is stored as NULL.
     */
    public record ConnectionState(@Nullable UUID id, UUID infrastructureAId, UUID infrastructureBId,
                                  @Nullable Integer speedMbps) {
    }

    /**
     * With floorId and attachmentType both null, the tap counts as unplaced; saveTap then clears
     * its position only if the tap is already in this location.
     */
    public record TapState(UUID uuid, @Nullable UUID floorId, @Nullable Double x, @Nullable Double y,
                           @Nullable AttachmentType attachmentType, @Nullable UUID infrastructureId,
                           @Nullable UUID connectionId) {
    }

    public record BuildingState(@Nullable Double north, List<FloorState> floors,
                                List<InfrastructureState> infrastructure, List<ConnectionState> connections,
                                List<TapState> taps) {
    }

    // the access point a BSSID is assigned to in a saved building
    public record AccessPointOfBssid(UUID locationId, String locationName, UUID floorId, UUID infrastructureId,
                                     String name) {
    }

    // the stored building was saved again since the revision that was passed
    public static class BuildingChangedException extends Exception {
    }

    // ----- reading -----

    public List<TenantLocationFloorEntry> findFloors(UUID locationId) {
        // Ascending by number, so negative floor numbers come first.
        return database.withHandle(handle -> handle.createQuery("SELECT * FROM location_floors " +
                        "WHERE location_id = :location_id ORDER BY number ASC")
                .bind("location_id", locationId)
                .map(FLOOR_MAPPER)
                .list());
    }

    /**
     * limit and offset go straight into the SQL; countFloors gives the total for paging.
     */
    public List<TenantLocationFloorEntry> findFloors(UUID locationId, int limit, int offset) {
        return database.withHandle(handle -> handle.createQuery("SELECT * FROM location_floors " +
                        "WHERE location_id = :location_id ORDER BY number ASC LIMIT :limit OFFSET :offset")
                .bind("location_id", locationId)
                .bind("limit", limit)
                .bind("offset", offset)
                .map(FLOOR_MAPPER)
                .list());
    }

    /**
     * mapTo(Long.class).one() always has a row to read, because COUNT(*) returns 0 for a location
     * with no floors.
     */
    public long countFloors(UUID locationId) {
        return database.withHandle(handle -> handle.createQuery("SELECT COUNT(*) FROM location_floors " +
                        "WHERE location_id = :location_id")
                .bind("location_id", locationId)
                .mapTo(Long.class)
                .one());
    }

    // floors of the location that have shapes of their own
    public Set<UUID> findFloorsWithLayout(UUID locationId) {
        // The join yields one row per shape, hence DISTINCT. Floors that use another floor's
        // layout store no shapes of their own (see saveFloor), so they never appear here.
        // Set.copyOf returns an unmodifiable set.
        return Set.copyOf(database.withHandle(handle -> handle.createQuery("SELECT DISTINCT f.uuid " +
                        "FROM location_floors f JOIN location_floor_shapes s ON s.floor_id = f.uuid " +
                        "WHERE f.location_id = :location_id")
                .bind("location_id", locationId)
                .mapTo(UUID.class)
                .list()));
    }

    public List<FloorShapeEntry> findShapesOfLocation(UUID locationId) {
        // Returns the shapes of every floor of the location in id order. The Float cast needs
        // path_loss_exponent to arrive as a Float, such as a PostgreSQL real; NULL stays null.
        // Jackson 3 read errors are unchecked, which is why readValue can be called inside the
        // mapper lambda.
        return database.withHandle(handle -> handle.createQuery("SELECT s.* FROM location_floor_shapes s " +
                        "JOIN location_floors f ON f.uuid = s.floor_id WHERE f.location_id = :location_id ORDER BY s.id")
                .bind("location_id", locationId)
                .map((rs, ctx) -> new FloorShapeEntry(
                        rs.getObject("uuid", UUID.class),
                        rs.getObject("floor_id", UUID.class),
                        rs.getString("kind"),
                        rs.getString("outdoor_type"),
                        rs.getString("name"),
                        rs.getBoolean("closed"),
                        (Float) rs.getObject("path_loss_exponent"),
                        JSON.readValue(rs.getString("points"), new TypeReference<List<List<Double>>>() {}),
                        rs.getString("room_use"),
                        rs.getString("color"),
                        rs.getString("landmark_type")))
                .list());
    }

    /**
     * BSSIDs are not part of these entries; read them with findInfrastructureBssids and join them
     * by device UUID.
     */
    public List<InfrastructureEntry> findInfrastructure(UUID locationId) {
        return database.withHandle(handle -> handle.createQuery("SELECT * FROM location_infrastructure " +
                        "WHERE location_id = :location_id ORDER BY id")
                .bind("location_id", locationId)
                .map((rs, ctx) -> new InfrastructureEntry(
                        rs.getObject("uuid", UUID.class),
                        rs.getObject("floor_id", UUID.class),
                        rs.getString("device_type"),
                        rs.getString("type_label"),
                        rs.getString("name"),
                        rs.getString("mac_address"),
                        rs.getDouble("x"),
                        rs.getDouble("y")))
                .list());
    }

    /**
     * The map is filled as a side effect inside the row mapper. The mapper returns null and the
     * resulting list is thrown away. Devices without BSSIDs get no key.
     */
    public Map<UUID, List<String>> findInfrastructureBssids(UUID locationId) {
        Map<UUID, List<String>> result = Maps.newHashMap();
        database.useHandle(handle -> handle.createQuery("SELECT b.infrastructure_id, b.bssid " +
                        "FROM location_infrastructure_bssids b " +
                        "JOIN location_infrastructure i ON i.uuid = b.infrastructure_id " +
                        "WHERE i.location_id = :location_id ORDER BY b.bssid")
                .bind("location_id", locationId)
                .map((rs, ctx) -> {
                    // Rows arrive ordered by bssid and are appended in that order, so each list is
                    // sorted. For example, rows (d1, AA), (d2, AB), (d1, AC) give d1 → [AA, AC]
                    // and d2 → [AB].
                    result.computeIfAbsent(rs.getObject("infrastructure_id", UUID.class), id -> Lists.newArrayList())
                            .add(rs.getString("bssid"));
                    return null;
                })
                .list());
        return result;
    }

    public List<ConnectionEntry> findConnections(UUID locationId) {
        // speed_mbps is read through getObject, so NULL stays null instead of turning into 0 as
        // getInt would.
        return database.withHandle(handle -> handle.createQuery("SELECT * FROM location_connections " +
                        "WHERE location_id = :location_id ORDER BY id")
                .bind("location_id", locationId)
                .map((rs, ctx) -> new ConnectionEntry(
                        rs.getObject("uuid", UUID.class),
                        rs.getObject("infrastructure_a_id", UUID.class),
                        rs.getObject("infrastructure_b_id", UUID.class),
                        (Integer) rs.getObject("speed_mbps")))
                .list());
    }

    public List<TapAttachmentEntry> findTapAttachments(UUID locationId) {
        // There is no ORDER BY, so rows come back in whatever order the database returns.
        return database.withHandle(handle -> handle.createQuery("SELECT * FROM location_tap_attachments " +
                        "WHERE location_id = :location_id")
                .bind("location_id", locationId)
                .map((rs, ctx) -> new TapAttachmentEntry(
                        rs.getObject("tap_uuid", UUID.class),
                        rs.getString("attachment_type"),
                        rs.getObject("infrastructure_id", UUID.class),
                        rs.getObject("connection_id", UUID.class)))
                .list());
    }

    // 0 for a building that was never saved
    public long findBuildingRevision(UUID locationId) {
        // A caller passes this value back to saveBuilding, which throws BuildingChangedException
        // if another save has raised it in the meantime. The method returns 0 when the location
        // has no location_buildings row.
        return database.withHandle(handle -> handle.createQuery("SELECT revision FROM location_buildings " +
                        "WHERE location_id = :location_id")
                .bind("location_id", locationId)
                .mapTo(Long.class)
                .findOne()
                .orElse(0L));
    }

    @Nullable
    public Double findBuildingNorth(UUID locationId) {
        // Returns null both when there is no row and when north is stored as NULL.
        return database.withHandle(handle -> handle.createQuery("SELECT north FROM location_buildings " +
                        "WHERE location_id = :location_id")
                .bind("location_id", locationId)
                .map((rs, ctx) -> (Double) rs.getObject("north"))
                .findOne()
                .orElse(null));
    }

    // access points of the tenant's buildings that the BSSIDs are assigned to
    public Map<String, AccessPointOfBssid> findAccessPointsOfBssids(UUID organizationId, UUID tenantId,
                                                                     Collection<String> bssids) {
        Map<String, AccessPointOfBssid> result = Maps.newHashMap();
        // An empty collection returns at once, so no query runs with an empty IN list.
        if (bssids.isEmpty()) {
            return result;
        }
        // IN compares strings exactly, so the passed BSSIDs must be written the same way as the
        // stored ones; validBssids writes upper case with colons. BSSIDs that are assigned nowhere
        // are simply absent from the map. The value returned by put is ignored, and the mapped
        // list is discarded.
        database.useHandle(handle -> handle.createQuery("SELECT b.bssid, l.uuid AS location_id, " +
                        "l.name AS location_name, i.floor_id, i.uuid, i.name FROM location_infrastructure_bssids b " +
                        "JOIN location_infrastructure i ON i.uuid = b.infrastructure_id " +
                        "JOIN auth_tenants_locations l ON l.uuid = i.location_id " +
                        "WHERE l.organization_id = :organization_id AND l.tenant_id = :tenant_id AND b.bssid IN (<bssids>)")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bindList("bssids", List.copyOf(bssids))
                .map((rs, ctx) -> result.put(rs.getString("bssid"), new AccessPointOfBssid(
                        rs.getObject("location_id", UUID.class),
                        rs.getString("location_name"),
                        rs.getObject("floor_id", UUID.class),
                        rs.getObject("uuid", UUID.class),
                        rs.getString("name"))))
                .list());
        return result;
    }

    // ----- saving -----

    /**
     * Replaces floors, shapes, infrastructure and connections of the location by the passed ones and
     * applies the passed tap placements, all in one transaction. Whatever is no longer in the
     * building loses the tap placements on it.
     */
    public void saveBuilding(UUID locationId, long revision, BuildingState state) throws BuildingChangedException {
        // Checked first, so an oversized request fails before any UUID is assigned or the database
        // is touched.
        if (state.floors().size() > MAXIMUM_FLOORS || state.infrastructure().size() > MAXIMUM_INFRASTRUCTURE
                || state.connections().size() > MAXIMUM_CONNECTIONS) {
            throw new IllegalArgumentException("A location has up to " + MAXIMUM_FLOORS + " floors, "
                    + MAXIMUM_INFRASTRUCTURE + " infrastructure devices and " + MAXIMUM_CONNECTIONS + " connections.");
        }

        // New floors, devices and connections get their UUID here.
        Map<FloorState, UUID> floorIds = Maps.newLinkedHashMap();
        // Set.add returns false for a number already seen. For example, floors numbered 0, 1, 1
        // fail on the third with "Floor number 1 is used twice."
        Set<Long> numbers = Sets.newHashSet();
        for (FloorState floor : state.floors()) {
            if (!numbers.add(floor.number())) {
                throw new IllegalArgumentException("Floor number " + floor.number() + " is used twice.");
            }
            // Existing ids are kept, so stored floors are updated in place. LinkedHashMap keeps
            // the input order, which is the order saveFloor later runs in. Records compare by
            // value, but the duplicate-number check ensures every floor here is a distinct key.
            floorIds.put(floor, floor.id() == null ? UUID.randomUUID() : floor.id());
        }
        // Holds the UUIDs of every floor, old and new. It is used to check references and, in the
        // transaction, to decide which stored floors survive.
        Set<UUID> floors = Sets.newHashSet(floorIds.values());
        // A second pass is needed, because a floor may use the layout of a floor listed after it,
        // and that floor's UUID is only known once the first loop has run.
        for (FloorState floor : state.floors()) {
            // layoutFloorId must be another floor of this building, never the floor itself. Only
            // this single hop is checked.
            if (floor.layoutFloorId() != null && (!floors.contains(floor.layoutFloorId())
                    || floor.layoutFloorId().equals(floorIds.get(floor)))) {
                throw new IllegalArgumentException("A floor uses the layout of a floor that is not in the building.");
            }
            for (Shape shape : floor.shapes()) {
                if (shape == null) {
                    throw new IllegalArgumentException("Empty shape passed.");
                }
                // The result is discarded; the call only rejects an unknown kind, with "Invalid
                // shape kind: ...".
                parse(ShapeKind.class, shape.kind(), "shape kind");
                // For example, [[0,0],[5]] fails because the second point has one value, and
                // [[0,0]] fails with fewer than two points. Shapes are checked even on floors with
                // a layoutFloorId, although saveFloor later drops them.
                if (shape.points() == null || shape.points().size() < 2 || shape.points().stream()
                        .anyMatch(point -> point == null || point.size() != 2 || point.contains(null))) {
                    throw new IllegalArgumentException("A shape needs at least two points of x and y.");
                }
            }
        }

        Map<InfrastructureState, UUID> deviceIds = Maps.newLinkedHashMap();
        Set<String> bssids = Sets.newHashSet();
        for (InfrastructureState device : state.infrastructure()) {
            // Every device must sit on a floor of this same request.
            if (!floors.contains(device.floorId())) {
                throw new IllegalArgumentException("Infrastructure device \"" + device.name() + "\" is not on a floor of the building.");
            }
            for (String bssid : device.bssids()) {
                // Only exact-string duplicates are caught, so "aa:…" and "AA:…" both pass unless
                // validBssids has normalised them beforehand.
                if (!bssids.add(bssid)) {
                    throw new IllegalArgumentException("BSSID " + bssid + " is assigned twice.");
                }
            }
            deviceIds.put(device, device.id() == null ? UUID.randomUUID() : device.id());
        }
        Set<UUID> devices = Sets.newHashSet(deviceIds.values());

        Map<ConnectionState, UUID> connectionIds = Maps.newLinkedHashMap();
        for (ConnectionState connection : state.connections()) {
            // Both ends are checked against the devices of this request, including devices that
            // are new and just got their UUID.
            if (!devices.contains(connection.infrastructureAId()) || !devices.contains(connection.infrastructureBId())) {
                throw new IllegalArgumentException("A connection names a device that is not in the building.");
            }
            connectionIds.put(connection, connection.id() == null ? UUID.randomUUID() : connection.id());
        }
        Set<UUID> connections = Sets.newHashSet(connectionIds.values());

        // A tap may carry a floor, an attachment, both or neither.
        for (TapState tap : state.taps()) {
            if (tap.floorId() != null && !floors.contains(tap.floorId())) {
                throw new IllegalArgumentException("A tap is placed on a floor that is not in the building.");
            }
            // && binds tighter than ||, so each attachment type checks only its own id. An
            // INFRASTRUCTURE tap with a null infrastructureId fails, because the set does not
            // contain null.
            if (tap.attachmentType() == AttachmentType.INFRASTRUCTURE && !devices.contains(tap.infrastructureId())
                    || tap.attachmentType() == AttachmentType.CONNECTION && !connections.contains(tap.connectionId())) {
                throw new IllegalArgumentException("A tap is attached to something that is not in the building.");
            }
        }

        // Any exception in the callback rolls the whole save back, and Jdbi rethrows the checked
        // BuildingChangedException after the rollback.
        database.useTransaction(handle -> {
            // Makes sure a row exists so the locking read below always finds one. ON CONFLICT
            // leaves an existing row and its revision untouched.
            handle.createUpdate("INSERT INTO location_buildings(location_id) VALUES(:location_id) " +
                            "ON CONFLICT (location_id) DO NOTHING")
                    .bind("location_id", locationId)
                    .execute();
            // FOR UPDATE locks the row until commit, so saves of the same location run one after
            // another, and the later save sees the revision raised by the earlier one.
            long stored = handle.createQuery("SELECT revision FROM location_buildings " +
                            "WHERE location_id = :location_id FOR UPDATE")
                    .bind("location_id", locationId)
                    .mapTo(Long.class)
                    .one();
            // For example, two editors read revision 4. The first save raises it to 5; the second
            // passes 4, which is not 5, and gets BuildingChangedException with nothing written.
            if (stored != revision) {
                throw new BuildingChangedException();
            }

            // The join through "here" gives this location's organization and tenant. This location
            // itself is excluded, because its own BSSIDs are about to be replaced.
            if (!bssids.isEmpty() && handle.createQuery("SELECT COUNT(*) FROM location_infrastructure_bssids b " +
                            "JOIN location_infrastructure i ON i.uuid = b.infrastructure_id " +
                            "JOIN auth_tenants_locations l ON l.uuid = i.location_id " +
                            "JOIN auth_tenants_locations here ON here.uuid = :location_id " +
                            "WHERE l.organization_id = here.organization_id AND l.tenant_id = here.tenant_id " +
                            "AND l.uuid <> here.uuid AND b.bssid IN (<bssids>)")
                    .bind("location_id", locationId)
                    .bindList("bssids", List.copyOf(bssids))
                    .mapTo(Long.class)
                    .one() > 0) {
                throw new IllegalArgumentException("A BSSID is assigned to an access point of another location.");
            }

            // What is no longer in the building goes, together with the tap placements on it.
            handle.createUpdate("UPDATE taps SET floor_id = NULL, x = NULL, y = NULL, updated_at = NOW() " +
                            "WHERE floor_id IN (SELECT uuid FROM location_floors WHERE location_id = :location_id " +
                            "AND NOT uuid = ANY(:floors))")
                    .bind("location_id", locationId)
                    .bind("floors", floors.toArray(new UUID[0]))
                    .execute();
            // An attachment is kept only if its device or connection survives. COALESCE turns the
            // NULL from the unused column into false; for example, infrastructure_id X not in
            // devices with connection_id NULL gives NOT(false OR false), so it is deleted. When
            // the building has no devices or connections, ANY over the empty arrays is false and
            // every attachment of the location goes.
            handle.createUpdate("DELETE FROM location_tap_attachments WHERE location_id = :location_id " +
                            "AND NOT (COALESCE(infrastructure_id = ANY(:devices), false) " +
                            "OR COALESCE(connection_id = ANY(:connections), false))")
                    .bind("location_id", locationId)
                    .bind("devices", devices.toArray(new UUID[0]))
                    .bind("connections", connections.toArray(new UUID[0]))
                    .execute();
            // Connections and devices are deleted and then reinserted below, including those with
            // kept UUIDs. Deletes run connections, devices, shapes, floors, the reverse of the
            // insert order.
            handle.createUpdate("DELETE FROM location_connections WHERE location_id = :location_id")
                    .bind("location_id", locationId).execute();
            handle.createUpdate("DELETE FROM location_infrastructure WHERE location_id = :location_id")
                    .bind("location_id", locationId).execute();
            // Shapes of kept floors are deleted too. saveFloor reinserts them with fresh random
            // UUIDs, so shape UUIDs change on every save.
            handle.createUpdate("DELETE FROM location_floor_shapes WHERE floor_id IN " +
                            "(SELECT uuid FROM location_floors WHERE location_id = :location_id)")
                    .bind("location_id", locationId).execute();
            // Only floors that are no longer listed are deleted. Kept floors stay as rows and are
            // updated by saveFloor's upsert, so references to their UUID stay valid.
            handle.createUpdate("DELETE FROM location_floors WHERE location_id = :location_id " +
                            "AND NOT uuid = ANY(:floors)")
                    .bind("location_id", locationId)
                    .bind("floors", floors.toArray(new UUID[0]))
                    .execute();

            // Inserts run floors, then the devices that sit on them, then the connections between
            // devices, then taps pointing at any of these.
            for (Map.Entry<FloorState, UUID> entry : floorIds.entrySet()) {
                saveFloor(handle, locationId, entry.getValue(), entry.getKey());
            }
            for (Map.Entry<InfrastructureState, UUID> entry : deviceIds.entrySet()) {
                saveInfrastructure(handle, locationId, entry.getValue(), entry.getKey());
            }
            for (Map.Entry<ConnectionState, UUID> entry : connectionIds.entrySet()) {
                // This location's connections were all deleted above, so a conflict on uuid can
                // only come from another location. DO NOTHING then writes 0 rows, and
                // rejectForeign aborts the transaction.
                rejectForeign(handle.createUpdate("INSERT INTO location_connections(uuid, location_id, " +
                                "infrastructure_a_id, infrastructure_b_id, speed_mbps) " +
                                "VALUES(:uuid, :location_id, :a, :b, :speed) ON CONFLICT (uuid) DO NOTHING")
                        .bind("uuid", entry.getValue())
                        .bind("location_id", locationId)
                        .bind("a", entry.getKey().infrastructureAId())
                        .bind("b", entry.getKey().infrastructureBId())
                        .bind("speed", entry.getKey().speedMbps())
                        .execute(), "connection");
            }
            for (TapState tap : state.taps()) {
                saveTap(handle, locationId, tap);
            }

            // Raising the revision makes any editor still holding the old value fail on their next
            // save. north is always overwritten, null included.
            handle.createUpdate("UPDATE location_buildings SET revision = revision + 1, north = :north " +
                            "WHERE location_id = :location_id")
                    .bind("location_id", locationId)
                    .bind("north", state.north())
                    .execute();
        });
    }

    private static void saveFloor(Handle handle, UUID locationId, UUID uuid, FloorState floor) {
        // On a UUID conflict the row is updated only if it belongs to this location. For a floor
        // of another location, the WHERE filters the update out, 0 rows result, and rejectForeign
        // throws.
        rejectForeign(handle.createUpdate("INSERT INTO location_floors(uuid, location_id, number, name, " +
                        "ceiling_height, path_loss_exponent, layout_floor_id) VALUES(:uuid, :location_id, :number, " +
                        ":name, :ceiling_height, :path_loss_exponent, :layout_floor_id) ON CONFLICT (uuid) DO UPDATE " +
                        "SET number = :number, name = :name, ceiling_height = :ceiling_height, " +
                        "path_loss_exponent = :path_loss_exponent, layout_floor_id = :layout_floor_id, updated_at = NOW() " +
                        "WHERE location_floors.location_id = :location_id")
                .bind("uuid", uuid)
                .bind("location_id", locationId)
                .bind("number", floor.number())
                .bind("name", floor.name())
                .bind("ceiling_height", floor.ceilingHeight())
                .bind("path_loss_exponent", floor.pathLossExponent())
                .bind("layout_floor_id", floor.layoutFloorId())
                .execute(), "floor");

        // A floor drawn with another floor's layout has no shapes of its own.
        if (floor.layoutFloorId() != null) {
            // Shapes sent for such a floor were validated in saveBuilding but are discarded here.
            return;
        }
        for (Shape shape : floor.shapes()) {
            // Each shape gets a new random UUID. kind is normalised by parse, and points are
            // written as JSON text cast to jsonb.
            handle.createUpdate("INSERT INTO location_floor_shapes(uuid, floor_id, kind, outdoor_type, name, closed, " +
                            "path_loss_exponent, points, room_use, color, landmark_type) VALUES(:uuid, :floor_id, " +
                            ":kind, :outdoor_type, :name, :closed, :path_loss_exponent, CAST(:points AS jsonb), " +
                            ":room_use, :color, :landmark_type)")
                    .bind("uuid", UUID.randomUUID())
                    .bind("floor_id", uuid)
                    .bind("kind", parse(ShapeKind.class, shape.kind(), "shape kind").name())
                    .bind("outdoor_type", shape.outdoorType())
                    .bind("name", shape.name())
                    .bind("closed", shape.closed())
                    .bind("path_loss_exponent", shape.pathLossExponent())
                    .bind("points", JSON.writeValueAsString(shape.points()))
                    .bind("room_use", shape.roomUse())
                    .bind("color", shape.color())
                    .bind("landmark_type", shape.landmarkType())
                    .execute();
        }
    }

    private static void saveInfrastructure(Handle handle, UUID locationId, UUID uuid, InfrastructureState device) {
        // This location's devices were deleted before this call, so a conflict means the UUID
        // belongs to another location; 0 rows then make rejectForeign throw. device_type is stored
        // as the given string, without parsing.
        rejectForeign(handle.createUpdate("INSERT INTO location_infrastructure(uuid, location_id, floor_id, " +
                        "device_type, type_label, name, mac_address, x, y) VALUES(:uuid, :location_id, :floor_id, " +
                        ":device_type, :type_label, :name, :mac_address, :x, :y) ON CONFLICT (uuid) DO NOTHING")
                .bind("uuid", uuid)
                .bind("location_id", locationId)
                .bind("floor_id", device.floorId())
                .bind("device_type", device.type())
                .bind("type_label", device.typeLabel())
                .bind("name", device.name())
                .bind("mac_address", device.macAddress())
                .bind("x", device.x())
                .bind("y", device.y())
                .execute(), "infrastructure device");
        // Inserted without ON CONFLICT; saveBuilding has already ruled out duplicates within the
        // request and in other locations of the tenant.
        for (String bssid : device.bssids()) {
            handle.createUpdate("INSERT INTO location_infrastructure_bssids(infrastructure_id, bssid) " +
                            "VALUES(:infrastructure_id, :bssid)")
                    .bind("infrastructure_id", uuid)
                    .bind("bssid", bssid)
                    .execute();
        }
    }

    // A tap's placement is only written when it differs from the stored one.
    private static void saveTap(Handle handle, UUID locationId, TapState tap) {
        // A tap counts as placed when it has a floor, an attachment, or both.
        boolean placed = tap.floorId() != null || tap.attachmentType() != null;
        // When placed, the tap is moved to this location. When not placed, only a tap already in
        // this location is touched: its floor and coordinates are cleared, but its location_id is
        // kept. For example, an unplaced tap of location L2 sent with L1 matches no row. The IS
        // DISTINCT FROM terms skip the write, and so the updated_at bump, when nothing would
        // change.
        handle.createUpdate("UPDATE taps SET location_id = CASE WHEN :placed THEN :location_id ELSE location_id END, " +
                        "floor_id = :floor_id, x = :x, y = :y, updated_at = NOW() " +
                        "WHERE uuid = :uuid AND (location_id = :location_id OR :placed) " +
                        "AND (location_id IS DISTINCT FROM :location_id OR floor_id IS DISTINCT FROM :floor_id " +
                        "OR x IS DISTINCT FROM :x OR y IS DISTINCT FROM :y)")
                .bind("uuid", tap.uuid())
                .bind("location_id", locationId)
                .bind("placed", placed)
                .bind("floor_id", tap.floorId())
                .bind("x", tap.x())
                .bind("y", tap.y())
                .execute();

        // An attachment in this location is always removed. When a new attachment follows, the
        // tap's attachment in another location is removed as well, so moving a tap drops its old
        // attachment.
        handle.createUpdate("DELETE FROM location_tap_attachments WHERE tap_uuid = :uuid " +
                        "AND (location_id = :location_id OR :attached)")
                .bind("uuid", tap.uuid())
                .bind("location_id", locationId)
                .bind("attached", tap.attachmentType() != null)
                .execute();
        if (tap.attachmentType() != null) {
            // Only the id column that matches the type is stored; the other is written as null.
            handle.createUpdate("INSERT INTO location_tap_attachments(tap_uuid, location_id, attachment_type, " +
                            "infrastructure_id, connection_id) VALUES(:uuid, :location_id, :type, :infrastructure_id, " +
                            ":connection_id)")
                    .bind("uuid", tap.uuid())
                    .bind("location_id", locationId)
                    .bind("type", tap.attachmentType().name())
                    .bind("infrastructure_id", tap.attachmentType() == AttachmentType.INFRASTRUCTURE ? tap.infrastructureId() : null)
                    .bind("connection_id", tap.attachmentType() == AttachmentType.CONNECTION ? tap.connectionId() : null)
                    .execute();
        }
    }

    // An upsert that wrote nothing met a UUID of another location.
    private static void rejectForeign(int rows, String what) {
        // Every upsert here affects one row for this location's own UUIDs, so any other count
        // means the UUID is used elsewhere.
        if (rows != 1) {
            throw new IllegalArgumentException("A " + what + " UUID belongs to another location.");
        }
    }

    // ----- validation -----

    public static <E extends Enum<E>> E parse(Class<E> type, @Nullable String value, String what) {
        try {
            // A null value becomes "", which matches no constant and so yields "Invalid ...:
            // null". Locale.ROOT keeps upper-casing independent of the default locale; for
            // example, "i" stays "I" under a Turkish locale.
            return Enum.valueOf(type, value == null ? "" : value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The message of the original exception is replaced by one meant for users.
            throw new IllegalArgumentException("Invalid " + what + ": " + value);
        }
    }

    public static long validFloorNumber(@Nullable Long number) {
        // The range is inclusive, from -100 to 300, and null is rejected.
        if (number == null || number < -100 || number > 300) {
            throw new IllegalArgumentException("A floor number must be between -100 and 300.");
        }
        return number;
    }

    @Nullable
    public static String validName(@Nullable String name, boolean required) {
        // For example, "  " gives null when the name is optional and throws when it is required. A
        // 129-character name throws in both cases.
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            if (required) {
                throw new IllegalArgumentException("A name is required.");
            }
            return null;
        }
        if (trimmed.length() > MAXIMUM_NAME_LENGTH) {
            throw new IllegalArgumentException("A name is at most " + MAXIMUM_NAME_LENGTH + " characters long.");
        }
        return trimmed;
    }

    public static float validCeilingHeight(float ceilingHeight) {
        // NaN fails every comparison, so isFinite must reject it first. The range is 1 to 50
        // inclusive.
        if (!Float.isFinite(ceilingHeight) || ceilingHeight < 1.0f || ceilingHeight > 50.0f) {
            throw new IllegalArgumentException("A ceiling height must be between 1 and 50 meters.");
        }
        return ceilingHeight;
    }

    public static float validPathLossExponent(float pathLossExponent) {
        // Inclusive from 1.5 to 6; NaN and infinities are rejected by isFinite.
        if (!Float.isFinite(pathLossExponent) || pathLossExponent < 1.5f || pathLossExponent > 6.0f) {
            throw new IllegalArgumentException("A path loss exponent must be between 1.5 and 6.");
        }
        return pathLossExponent;
    }

    public static double validCoordinate(@Nullable Double coordinate) {
        if (coordinate == null || !Double.isFinite(coordinate) || Math.abs(coordinate) > MAXIMUM_COORDINATE) {
            // The cast to long prints the limit as "100000" rather than "100000.0".
            throw new IllegalArgumentException("A coordinate must be a number of meters up to " + (long) MAXIMUM_COORDINATE + ".");
        }
        return coordinate;
    }

    // Only devices of type OTHER carry a label of their own.
    @Nullable
    public static String validTypeLabel(InfrastructureType type, @Nullable String typeLabel) {
        // For any type other than OTHER, a passed label is dropped without error. For OTHER, the
        // label is optional and checked like a name.
        return type == InfrastructureType.OTHER ? validName(typeLabel, false) : null;
    }

    @Nullable
    public static String validMacAddress(@Nullable String macAddress) {
        // Null or blank means the device has no MAC, so null is returned rather than an error.
        if (macAddress == null || macAddress.isBlank()) {
            return null;
        }
        // For example, " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF" and matches.
        String mac = macAddress.trim().toUpperCase(Locale.ROOT);
        if (!MAC_ADDRESS.matcher(mac).matches()) {
            throw new IllegalArgumentException("Invalid MAC address: " + macAddress);
        }
        return mac;
    }

    // Only access points have BSSIDs.
    public static List<String> validBssids(InfrastructureType type, @Nullable List<String> bssids) {
        // Null or empty returns an empty list for any type, so devices that are not access points
        // pass as long as they have no BSSIDs.
        if (bssids == null || bssids.isEmpty()) {
            return List.of();
        }
        if (type != InfrastructureType.ACCESS_POINT) {
            throw new IllegalArgumentException("Only access points have BSSIDs.");
        }
        // The size is checked before duplicates are removed, so 65 entries fail even if some of
        // them repeat.
        if (bssids.size() > MAXIMUM_BSSIDS) {
            throw new IllegalArgumentException("An access point has up to " + MAXIMUM_BSSIDS + " BSSIDs.");
        }
        List<String> result = Lists.newArrayList();
        for (String bssid : bssids) {
            String valid = validMacAddress(bssid);
            // A blank entry returns null from validMacAddress and is rejected here, instead of
            // being skipped.
            if (valid == null) {
                throw new IllegalArgumentException("Empty BSSID passed.");
            }
            // Duplicates are removed after normalising, keeping the first one and the input order;
            // "aa:…" and "AA:…" collapse into one entry.
            if (!result.contains(valid)) {
                result.add(valid);
            }
        }
        return result;
    }

    @Nullable
    public static Integer validSpeed(@Nullable Integer speedMbps) {
        // Null means no speed is known and passes. Otherwise the allowed range is 1 to 1000000
        // inclusive.
        if (speedMbps != null && (speedMbps <= 0 || speedMbps > 1000000)) {
            throw new IllegalArgumentException("A connection speed must be between 1 and 1000000 Mbit/s.");
        }
        return speedMbps;
    }

}
