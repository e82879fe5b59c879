/*
 * Builds a single 30 by 30 floor with taps at the four corners and the center. Signal strengths
 * come from a log-distance model with exponent 3, and the tests compare LocationSolver's position
 * estimate, path loss exponent fit and access point strength offset against the values that model
 * gives.
 */
package app.tormera.core.dot11.trilateration;

import app.tormera.core.floorplans.FloorPlans;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocationSolverTest {

    /**
     * A random id made once per class run and shared by the floor, the taps and the known sources.
     */
    private static final UUID FLOOR = UUID.randomUUID();
    /**
     * The floor's bounds run from (0, 0) to (30, 30), which contains every tap and source below.
     */
    private static final List<LocationSolver.Floor> FLOORS = List.of(new LocationSolver.Floor(
            FLOOR, 0.0d, 3.0d, new FloorPlans.Bounds(0, 0, 30, 30), List.of()));
    private static final List<LocationSolver.TapPosition> TAPS = List.of(
            tap(0, 0), tap(30, 0), tap(0, 30), tap(30, 30), tap(15, 15));

    /**
     * Every tap is placed on FLOOR with a fresh random id.
     */
    private static LocationSolver.TapPosition tap(double x, double y) {
        return new LocationSolver.TapPosition(UUID.randomUUID(), FLOOR, x, y);
    }

    // what a tap receives under the model: power at one meter minus 10 * 3 * log10 of the distance
    // (taps hang a meter above sources)
    private static double strength(double power, LocationSolver.TapPosition tap, double x, double y) {
        // The extra 1.0 is the squared one-meter height, so d is at least 1 and never negative in
        // log10. For a tap at (0, 0) and a source at (8, 21), d = sqrt(64 + 441 + 1), which is
        // about 22.49, so a power of -30 is received at about -70.6.
        double d = Math.sqrt(Math.pow(tap.x() - x, 2) + Math.pow(tap.y() - y, 2) + 1.0d);
        return power - 30.0d * Math.log10(d);
    }

    private static LocationSolver.KnownSource known(double x, double y, double power) {
        Map<UUID, Double> strengths = TAPS.stream().collect(Collectors.toMap(
                LocationSolver.TapPosition::uuid, tap -> strength(power, tap, x, y)));
        return new LocationSolver.KnownSource(FLOOR, x, y, strengths);
    }

    @Test
    void solveLocatesASourceNearWhereItIs() {
        // All readings share one time bucket, which is why buckets() is 1.
        DateTime bucket = DateTime.now().withMillisOfSecond(0);
        List<LocationSolver.Reading> readings = TAPS.stream()
                .map(tap -> new LocationSolver.Reading(bucket, tap.uuid(), strength(-30.0d, tap, 8.0d, 21.0d)))
                .toList();

        LocationSolver.Result result = new LocationSolver().solve(FLOORS, TAPS, readings,
                LocationSolver.Source.ACCESS_POINT, null);

        assertNotNull(result.estimate());
        assertEquals(FLOOR, result.likelyFloor());
        // The estimate must land within 2 meters of the true position (8, 21).
        assertTrue(Math.hypot(result.estimate().x() - 8.0d, result.estimate().y() - 21.0d) < 2.0d,
                "estimate " + result.estimate());
        assertEquals(1, result.buckets());
    }

    @Test
    void pathLossExponentIsFoundFromKnownSourcesAndRefusedWithoutEnough() {
        // Three sources with powers of -32, -28 and -30 dBm, all generated with exponent 3, so the
        // fit should recover 3 within 0.05.
        List<LocationSolver.KnownSource> known = List.of(known(5, 5, -32), known(25, 10, -28), known(12, 26, -30));

        LocationSolver.ExponentEstimate estimate = LocationSolver.pathLossExponent(FLOORS, FLOOR, TAPS, known);
        assertEquals(LocationSolver.ExponentFinding.FOUND, estimate.finding());
        assertEquals(3.0d, estimate.exponent(), 0.05d);
        assertEquals(3, estimate.places());

        // one source heard by two taps far enough away gives too few pairs
        LocationSolver.KnownSource lone = new LocationSolver.KnownSource(FLOOR, 5, 5, Map.of(
                TAPS.get(1).uuid(), -60.0d, TAPS.get(3).uuid(), -65.0d));
        assertEquals(LocationSolver.ExponentFinding.TOO_FEW_PAIRS,
                LocationSolver.pathLossExponent(FLOORS, FLOOR, TAPS, List.of(lone)).finding());
        // no source on the floor
        assertEquals(LocationSolver.ExponentFinding.NO_SOURCES,
                LocationSolver.pathLossExponent(FLOORS, UUID.randomUUID(), TAPS, known).finding());
    }

    @Test
    void strengthOffsetIsPulledTowardsZeroAndClamped() {
        // two sources of 8 dB above the usual -22 dBm give 8 * 2 / 4 = 4 dB
        assertEquals(4.0d, LocationSolver.accessPointStrengthOffset(FLOORS, TAPS,
                List.of(known(5, 5, -14), known(25, 10, -14))), 0.01d);
        // 40 dBm is 62 dB above -22; scaled the same way as above this gives 31, which is clamped
        // to 15.
        assertEquals(15.0d, LocationSolver.accessPointStrengthOffset(FLOORS, TAPS,
                List.of(known(5, 5, 40), known(25, 10, 40))), 0.0d);
        // With no sources the offset is 0.
        assertEquals(0.0d, LocationSolver.accessPointStrengthOffset(FLOORS, TAPS, List.of()), 0.0d);
    }

}
