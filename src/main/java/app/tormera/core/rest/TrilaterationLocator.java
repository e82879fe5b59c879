/*
 * Feeds the LocationSolver from the saved building of a location and from what the taps recorded:
 * floors with their elevation, bounds and outlines, the placed taps, and the access points of the
 * building whose places are known. estimatePathLossExponent fits a floor's path loss exponent to
 * the signal strengths the placed taps recorded of those access points in the last hour.
 */
package app.tormera.core.rest;

import app.tormera.core.TormeraNode;
import app.tormera.core.dot11.trilateration.LocationSolver;
import app.tormera.core.floorplans.FloorPlans;
import app.tormera.core.floorplans.db.FloorShapeEntry;
import app.tormera.core.floorplans.db.InfrastructureEntry;
import app.tormera.core.floorplans.db.TenantLocationEntry;
import app.tormera.core.floorplans.db.TenantLocationFloorEntry;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

public class TrilaterationLocator {

    // recordings of the last hour are used
    private static final int RECORDING_MINUTES = 60;

    // recordings of at most this many BSSIDs are read
    private static final int MAXIMUM_BSSIDS = 128;

    private final TormeraNode tormera;

    public TrilaterationLocator(TormeraNode tormera) {
        this.tormera = tormera;
    }

    public LocationSolver.ExponentEstimate estimatePathLossExponent(TenantLocationEntry location, UUID floorId,
                                                                    List<UUID> taps) {
        DateTime since = DateTime.now().minusMinutes(RECORDING_MINUTES);
        List<LocationSolver.Floor> floors = floors(location.uuid());
        List<LocationSolver.TapPosition> positions = tapPositions(location.uuid(), taps, since);

        // Access points of the floor with BSSIDs, each BSSID naming its access point.
        FloorPlans floorPlans = tormera.getFloorPlans();
        Map<UUID, List<String>> bssids = floorPlans.findInfrastructureBssids(location.uuid());
        Map<String, InfrastructureEntry> accessPoints = Maps.newLinkedHashMap();
        for (InfrastructureEntry device : floorPlans.findInfrastructure(location.uuid())) {
            if (!floorId.equals(device.floorId())
                    || !FloorPlans.InfrastructureType.ACCESS_POINT.name().equals(device.deviceType())) {
                continue;
            }
            for (String bssid : bssids.getOrDefault(device.uuid(), List.of())) {
                if (accessPoints.size() < MAXIMUM_BSSIDS) {
                    accessPoints.put(bssid, device);
                }
            }
        }

        List<LocationSolver.KnownSource> known = Lists.newArrayList();
        if (!accessPoints.isEmpty() && !positions.isEmpty()) {
            // mean signal strength per access point and tap over all of its BSSIDs
            Map<UUID, Map<UUID, double[]>> sums = Maps.newLinkedHashMap();
            for (SignalRow row : signals(accessPoints.keySet(), positions, since)) {
                InfrastructureEntry device = accessPoints.get(row.bssid());
                double[] sum = sums.computeIfAbsent(device.uuid(), d -> Maps.newHashMap())
                        .computeIfAbsent(row.tapUuid(), t -> new double[2]);
                sum[0] += row.signalStrength();
                sum[1] += 1.0d;
            }

            Map<UUID, InfrastructureEntry> devices = Maps.newHashMap();
            accessPoints.values().forEach(device -> devices.put(device.uuid(), device));
            sums.forEach((device, perTap) -> {
                Map<UUID, Double> strengths = Maps.newHashMap();
                perTap.forEach((tap, sum) -> strengths.put(tap, sum[0] / sum[1]));
                InfrastructureEntry entry = devices.get(device);
                known.add(new LocationSolver.KnownSource(entry.floorId(), entry.x(), entry.y(), strengths));
            });
        }

        return LocationSolver.pathLossExponent(floors, floorId, positions, known);
    }

    // Floors from the lowest up, each one's elevation the sum of the ceiling heights below it.
    private List<LocationSolver.Floor> floors(UUID locationId) {
        Map<UUID, List<FloorShapeEntry>> shapes = Maps.newHashMap();
        for (FloorShapeEntry shape : tormera.getFloorPlans().findShapesOfLocation(locationId)) {
            shapes.computeIfAbsent(shape.floorId(), id -> Lists.newArrayList()).add(shape);
        }

        List<LocationSolver.Floor> floors = Lists.newArrayList();
        double elevation = 0.0d;
        for (TenantLocationFloorEntry floor : tormera.getFloorPlans().findFloors(locationId)) {
            List<FloorShapeEntry> layout = shapes.getOrDefault(floor.layoutSourceId(), List.of());
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            List<List<double[]>> areas = Lists.newArrayList();
            for (FloorShapeEntry shape : layout) {
                List<double[]> area = Lists.newArrayList();
                for (List<Double> point : shape.points()) {
                    minX = Math.min(minX, point.get(0));
                    minY = Math.min(minY, point.get(1));
                    maxX = Math.max(maxX, point.get(0));
                    maxY = Math.max(maxY, point.get(1));
                    area.add(new double[] { point.get(0), point.get(1) });
                }
                if (FloorPlans.ShapeKind.OUTLINE.name().equals(shape.kind()) && shape.closed() && area.size() >= 3) {
                    areas.add(area);
                }
            }
            floors.add(new LocationSolver.Floor(floor.uuid(), elevation, floor.pathLossExponent(),
                    layout.isEmpty() ? null : new FloorPlans.Bounds(minX, minY, maxX, maxY), areas));
            elevation += floor.ceilingHeight();
        }
        return floors;
    }

    // Placed taps of the location among the passed ones that were not moved since the given time.
    private List<LocationSolver.TapPosition> tapPositions(UUID locationId, List<UUID> taps, DateTime since) {
        if (taps.isEmpty()) {
            return List.of();
        }
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT uuid, floor_id, x, y FROM taps " +
                        "WHERE location_id = :location_id AND deleted = false AND floor_id IS NOT NULL " +
                        "AND x IS NOT NULL AND y IS NOT NULL AND updated_at <= :since AND uuid IN (<taps>)")
                .bind("location_id", locationId)
                .bind("since", new Timestamp(since.getMillis()))
                .bindList("taps", taps)
                .map((rs, ctx) -> new LocationSolver.TapPosition(rs.getObject("uuid", UUID.class),
                        rs.getObject("floor_id", UUID.class), rs.getDouble("x"), rs.getDouble("y")))
                .list());
    }

    private record SignalRow(String bssid, UUID tapUuid, double signalStrength) {
    }

    // signal strengths the taps recorded of the BSSIDs since the given time
    private List<SignalRow> signals(Iterable<String> bssids, List<LocationSolver.TapPosition> taps, DateTime since) {
        return tormera.getDatabase().withHandle(handle -> handle.createQuery("SELECT bssid, tap_uuid, " +
                        "signal_strength_average FROM dot11_bssids WHERE bssid IN (<bssids>) AND tap_uuid IN (<taps>) " +
                        "AND created_at >= :since AND signal_strength_average IS NOT NULL")
                .bindList("bssids", Lists.newArrayList(bssids))
                .bindList("taps", taps.stream().map(LocationSolver.TapPosition::uuid).toList())
                .bind("since", new Timestamp(since.getMillis()))
                .map((rs, ctx) -> new SignalRow(rs.getString("bssid"), rs.getObject("tap_uuid", UUID.class),
                        rs.getDouble("signal_strength_average")))
                .list());
    }

}
