/*
 * Estimates where a radio source is from the signal strengths reported by taps placed on floor
 * plans. Two static helpers calibrate the model from sources at known places: one finds how much
 * stronger or weaker those sources are than a usual access point, the other fits a floor's path
 * loss exponent. solve averages readings per tap and time bucket, lays one grid of candidate cells
 * over the candidate floors, and precomputes each heard tap's loss to each cell once. Each bucket
 * then scores every cell, adds its normalized likelihoods to a shared aggregate and refines its
 * best cell by pattern search. From the aggregate and the per-bucket positions it derives the
 * estimate, floor shares, a direction from the taps' centroid and warning flags.
 */
package app.tormera.core.dot11.trilateration;

import app.tormera.core.floorplans.FloorPlans;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Trilateration of a source's position from the signal strengths that taps at known positions hear
 * it with.
 *
 * Candidate positions on a grid over the candidate floors are scored with a log-distance path loss
 * model over the three-dimensional distance between the source and each tap, plus a fixed
 * attenuation per floor in between. Every bucket of time is located on its own, and the
 * likelihoods of all buckets are summed up.
 */
public class LocationSolver {

    /**
     * tellAPosition applies this count to distinct places, so taps within half a meter of each
     * other count once.
     */
    public final static int MINIMUM_TAPS_FOR_POSITION = 3;

    // standard deviation of the measured signal strengths around the path loss model
    private final static double SHADOWING_DEVIATION_DB = 6.0d;

    // attenuation added per floor between the source and a tap
    private final static double FLOOR_ATTENUATION_DB = 15.0d;

    // height of taps above the floor they are installed on
    private final static double TAP_HEIGHT_METERS = 2.0d;

    // assumed height of a source above the floor it is on
    private final static double SOURCE_HEIGHT_METERS = 1.0d;

    // shortest modeled distance between a source and a tap
    private final static double MINIMUM_DISTANCE_METERS = 1.0d;

    /**
     * Target cell count for the grid, not a hard cap: grid sets the cell size to sqrt(area / 6000)
     * with a floor of half a meter, then rounds every box up to whole cells. For example, boxes
     * totalling 24000 square meters give 2 m cells.
     */
    private final static int MAXIMUM_CELLS = 6000;

    // candidate floors are limited to this many levels around the floor with the strongest signal
    private final static int MAXIMUM_CANDIDATE_FLOORS = 7;

    // smallest spacing of candidate positions
    private final static double MINIMUM_CELL_SIZE_METERS = 0.5d;

    /**
     * refine stops halving its step below this. estimate uses the same value as the least distance
     * in its Weiszfeld weights, so an iterate on top of a position cannot divide by zero.
     */
    private final static double REFINEMENT_PRECISION_METERS = 0.05d;

    // cells with at least this share of the highest likelihood are reported
    private final static double MINIMUM_REPORTED_LIKELIHOOD = 0.01d;

    // location is considered unreliable when more than this percentage of the located positions are outside of the floor plans
    private final static double OUTSIDE_OF_PLAN_THRESHOLD_PERCENT = 66.0d;

    // cells below this share of the highest likelihood are left out when the direction is determined
    private final static double DIRECTION_LIKELIHOOD_SHARE = 0.25d;

    // no direction is reported when the directions of likely cells deviate more than this
    private final static double MAXIMUM_DIRECTION_DEVIATION_DEGREES = 30.0d;

    // cost per decibel that the fitted reference power is above the weakest one, favoring weaker senders
    private final static double STRONGER_SENDER_COST_PER_DB = 0.2d;

    // share of a bucket's likelihood that the accuracy radius has to enclose
    private final static double ACCURACY_LIKELIHOOD_SHARE = 0.36d;

    // share added for every tap that heard the bucket, up to the maximum share
    private final static double ACCURACY_LIKELIHOOD_SHARE_PER_TAP = 0.0055d;

    /**
     * The share is min(0.6, 0.36 + 0.0055 * taps). Five taps give 0.3875, and the cap holds from
     * 44 taps on, since 0.36 + 0.0055 * 44 is 0.602.
     */
    private final static double MAXIMUM_ACCURACY_LIKELIHOOD_SHARE = 0.6d;

    // estimates heard by at most this many taps and outside of the taps' smallest enclosing circle
    // are flagged as being outside of the taps
    private final static int TAPS_OF_AN_AMBIGUOUS_POSITION = 4;

    // deviation from the usual reference power for the nearest and farthest distance estimate
    private final static double USUAL_SENDER_DEVIATION_DB = 8.0d;

    // usual signal strength of an access point at one meter
    private final static double ACCESS_POINT_AT_ITS_PLACE_DBM = -22.0d;

    // the offset is pulled towards zero as if this many more sources of usual strength were known
    private final static double KNOWN_SOURCES_OF_USUAL_STRENGTH = 2.0d;

    // largest offset in either direction
    private final static double MAXIMUM_SENDER_STRENGTH_OFFSET_DB = 15.0d;

    // minimum of tap distances to places of known sources out of which an exponent can be fitted,
    // and the shortest distance that is used
    public final static int MINIMUM_PAIRS_FOR_EXPONENT = 6;
    /**
     * pathLossExponent drops tap readings nearer than this to the known source.
     */
    public final static double SHORTEST_DISTANCE_FOR_EXPONENT_METERS = 3.0d;

    // an exponent is only trusted when its uncertainty is at most this much and it is in a realistic range
    private final static double MAXIMUM_EXPONENT_UNCERTAINTY = 1.0d;
    /**
     * An exponent fitted outside 1.5 to 6.0 gives NOT_CLEAR instead of FOUND.
     */
    private final static double LOWEST_ESTIMATED_EXPONENT = 1.5d;
    private final static double HIGHEST_ESTIMATED_EXPONENT = 6.0d;

    /**
     * distance searches inwards from this distance in steps of a quarter meter, so it evaluates at
     * most 1200 points along the direction, each against every tap.
     */
    private final static double MAXIMUM_DISTANCE_METERS = 300.0d;
    private final static double DISTANCE_STEP_METERS = 0.25d;

    // range of reference powers, the signal strength at one meter, of a kind of transmitter
    public record Source(double weakestReferencePower, double strongestReferencePower,
                         double weakReferencePower) {

        /**
         * ACCESS_POINT's usual reference power is -30 dBm, the midpoint of -50 and -10, and its
         * weak one is -40 dBm.
         */
        public final static Source ACCESS_POINT = new Source(-50d, -10d, -40d);
        public final static Source CLIENT = new Source(-58d, -18d, -58d);
        public final static Source BLUETOOTH_DEVICE = new Source(-78d, -38d, -78d);

        /**
         * The weak reference power plays no part in this midpoint. For CLIENT the midpoint is (-58
         * + -18) / 2 = -38.
         */
        public double usualReferencePower() {
            return (weakestReferencePower + strongestReferencePower) / 2.0d;
        }

        // the same range shifted by an offset in decibels
        public Source shiftedBy(double offset) {
            // A result of accessPointStrengthOffset fits here. An offset of +3 turns ACCESS_POINT
            // into -47, -7 and -37.
            return new Source(weakestReferencePower + offset, strongestReferencePower + offset,
                    weakReferencePower + offset);
        }

    }

    /**
     * Only sources whose floorId matches a given Floor are used, and signalStrengths is looked up
     * by tap uuid, with non-finite values skipped.
     */
    public record KnownSource(UUID floorId, double x, double y, Map<UUID, Double> signalStrengths) {
    }

    /**
     * A floor's index in the list counts floors: the number of floors between two floors is taken
     * as the difference of their indices, and that difference is multiplied by
     * FLOOR_ATTENUATION_DB. Each area is a polygon of [x, y] points for insidePlan.
     */
    public record Floor(UUID id, double elevation, double pathLossExponent, FloorPlans.Bounds bounds,
                        List<List<double[]>> areas) {
    }

    /**
     * solve ignores taps whose floor is not in the floor list or whose coordinates are not finite,
     * along with all their readings.
     */
    public record TapPosition(UUID uuid, UUID floorId, double x, double y) {
    }

    // signal strength of a source heard by a tap in a bucket of time, signal strength is in dBm
    public record Reading(DateTime bucket, UUID tapUuid, double signalStrength) {
    }

    /**
     * accuracy is a radius in meters, referencePower is the fitted signal strength at one meter,
     * and taps is the number of taps heard in the bucket.
     */
    public record Position(UUID floorId, double x, double y, double accuracy, boolean insidePlan,
                           double referencePower, int taps) {
    }

    /**
     * likelihood is relative to the highest summed cell, so the peak cell has 1.0.
     */
    public record Cell(double x, double y, double likelihood) {
    }

    /**
     * share is the floor's part of the summed likelihood divided by the number of located buckets,
     * so the shares of all candidate floors add up to one.
     */
    public record FloorLikelihood(UUID floorId, double cellSize, double share, List<Cell> cells) {
    }

    /**
     * signalStrength is the mean of the tap's bucket means, so each bucket weighs the same however
     * many readings it held. buckets counts the buckets the tap appears in.
     */
    public record TapSummary(UUID uuid, double signalStrength, int buckets) {
    }

    // direction of the estimate as seen from the center of the taps, in degrees clockwise from up
    public record Direction(double degrees, double deviation, Distance distance) {
    }

    // distances along the direction at which the usual, a weaker and a stronger sender would be
    // heard with the measured signal strengths, all meters
    public record Distance(double usual, double nearest, double farthest) {
    }

    public record Result(Map<DateTime, Position> positions,
                         // most likely position on the most likely floor
                         @Nullable Position estimate, @Nullable UUID likelyFloor,
                         List<FloorLikelihood> likelihood, List<TapSummary> taps,
                         int buckets, double outsideOfPlanPercentage, boolean outsideOfPlan,
                         // direction of the estimate from the center of the taps, null when it is unclear
                         @Nullable Direction direction,
                         // few taps heard the source and the estimate is outside of their smallest
                         // enclosing circle
                         boolean positionOutsideOfTaps,
                         // the fitted reference power is below the source's weak reference power
                         boolean senderWeakerThanUsual) {
    }

    // offset of the known sources' signal strength at one meter from the usual one of an access
    // point, the median over the taps for every source and then the median over the sources
    public static double accessPointStrengthOffset(List<Floor> floors,
                                                   Collection<TapPosition> taps,
                                                   Collection<KnownSource> known) {
        // A repeated floor id keeps its last index.
        Map<UUID, Integer> floorIndex = Maps.newHashMap();
        for (int f = 0; f < floors.size(); f++) {
            floorIndex.put(floors.get(f).id(), f);
        }

        List<Double> strengths = Lists.newArrayList();
        for (KnownSource knownSource : known) {
            Integer floor = floorIndex.get(knownSource.floorId());
            if (floor == null) {
                continue;
            }

            // Received strength is modeled as reference power minus loss, so adding the loss back
            // gives the strength this tap implies at one meter.
            List<Double> atOneMeter = Lists.newArrayList();
            for (TapPosition tap : taps) {
                Double signalStrength = knownSource.signalStrengths().get(tap.uuid());
                Integer tapFloor = floorIndex.get(tap.floorId());
                if (signalStrength == null || tapFloor == null || !Double.isFinite(signalStrength)) {
                    continue;
                }

                atOneMeter.add(signalStrength + loss(floors, tapFloor, tap, floor, knownSource.x(), knownSource.y()));
            }

            // Sources that no placed tap heard add nothing and do not count toward the pull
            // towards zero below.
            if (!atOneMeter.isEmpty()) {
                strengths.add(median(atOneMeter));
            }
        }

        if (strengths.isEmpty()) {
            return 0.0d;
        }

        double median = median(strengths);
        // The median is pulled towards the usual value in proportion to the number of sources.
        // Example: three sources with a median of -16 dBm give (-16 + 22) * 3 / 5 = 3.6 dB, and
        // the result is then clamped to plus or minus 15 dB.
        double offset = (median - ACCESS_POINT_AT_ITS_PLACE_DBM) * strengths.size() / (strengths.size() + KNOWN_SOURCES_OF_USUAL_STRENGTH);
        return Math.max(-MAXIMUM_SENDER_STRENGTH_OFFSET_DB, Math.min(MAXIMUM_SENDER_STRENGTH_OFFSET_DB, offset));
    }

    // whether an exponent was found, and why not when it was not
    public enum ExponentFinding {
        FOUND,
        // no known sources on the floor
        NO_SOURCES,
        // not enough tap distances or readings to fit
        TOO_FEW_PAIRS,
        // the fit has no spread, is out of the realistic range or too uncertain
        NOT_CLEAR
    }

    public record ExponentEstimate(ExponentFinding finding, double exponent, double uncertainty,
                                   int places, int taps, int pairs) {

        /**
         * No exponent or uncertainty, as NaN, and no places or taps. Only the pair count is passed
         * through for reporting.
         */
        public static ExponentEstimate none(ExponentFinding finding, int pairs) {
            return new ExponentEstimate(finding, Double.NaN, Double.NaN, 0, 0, pairs);
        }

    }

    // path loss exponent fitted to the signal strengths of the known sources on a floor, with one
    // reference power for every source and a fixed attenuation for every floor in between
    public static ExponentEstimate pathLossExponent(List<Floor> floors,
                                                    UUID floorId,
                                                    Collection<TapPosition> taps,
                                                    Collection<KnownSource> known) {
        Map<UUID, Integer> floorIndex = Maps.newHashMap();
        for (int f = 0; f < floors.size(); f++) {
            floorIndex.put(floors.get(f).id(), f);
        }

        Integer floor = floorIndex.get(floorId);
        // Also gives NO_SOURCES when the floor id is not among the floors.
        if (floor == null || known.stream().noneMatch(source -> floorId.equals(source.floorId()))) {
            return ExponentEstimate.none(ExponentFinding.NO_SOURCES, 0);
        }

        // for every source the logarithmic distance and floor corrected signal strength of every
        // tap, centered on the source's means, and for every place the taps' distances
        List<List<double[]>> sources = Lists.newArrayList();
        Map<String, Map<UUID, Double>> places = Maps.newHashMap();
        int readings = 0;
        for (KnownSource source : known) {
            if (!floorId.equals(source.floorId())) {
                continue;
            }

            Map<UUID, double[]> points = Maps.newHashMap();
            for (TapPosition tap : taps) {
                Double signalStrength = source.signalStrengths().get(tap.uuid());
                Integer tapFloor = floorIndex.get(tap.floorId());
                if (signalStrength == null || tapFloor == null || !Double.isFinite(signalStrength)) {
                    continue;
                }

                // readings of taps close to the source are left out
                double distance = distance(floors, tapFloor, tap, floor, source.x(), source.y());
                // Distances are three-dimensional, so a tap on another floor is further away than
                // its horizontal distance.
                if (distance < SHORTEST_DISTANCE_FOR_EXPONENT_METERS) {
                    continue;
                }

                // Each point holds 10 * log10(distance) and the strength with the floor
                // attenuation added back. Under the model, the second value is the reference power
                // minus the exponent times the first, so the exponent is the negated slope.
                points.put(tap.uuid(), new double[] { 10.0d * Math.log10(distance),
                        signalStrength + FLOOR_ATTENUATION_DB * Math.abs(floor - tapFloor) });
            }

            // After centering, a single tap would give a deviation of zero on both axes, so
            // sources with fewer than two usable taps are skipped entirely.
            if (points.size() < 2) {
                continue;
            }

            // Subtracting each source's own means removes its unknown reference power, which
            // amounts to fitting one intercept per source alongside the shared slope.
            double meanDistance = points.values().stream().mapToDouble(point -> point[0]).average().orElseThrow();
            double meanStrength = points.values().stream().mapToDouble(point -> point[1]).average().orElseThrow();
            // Places are keyed by the exact coordinate text, so sources at the same coordinates
            // share a place, and a later source's tap overwrites an earlier one's log distance.
            Map<UUID, Double> place = places.computeIfAbsent(source.x() + "/" + source.y(), k -> Maps.newHashMap());
            List<double[]> deviations = Lists.newArrayList();
            points.forEach((tap, point) -> {
                deviations.add(new double[] { point[0] - meanDistance, point[1] - meanStrength });
                place.put(tap, point[0]);
            });
            sources.add(deviations);
            readings += deviations.size();
        }

        // least squares slope over the centered readings of all sources
        double spread = 0.0d;
        double together = 0.0d;
        for (List<double[]> source : sources) {
            for (double[] deviation : source) {
                spread += deviation[0] * deviation[0];
                together += deviation[0] * deviation[1];
            }
        }

        // spread of the taps' distances at every place of known sources
        int pairs = 0;
        // spreadOfPairs is measured around each place's own mean of log distances, separately from
        // the per-source spread above.
        double spreadOfPairs = 0.0d;
        Set<UUID> tapsOfPairs = Sets.newHashSet();
        for (Map<UUID, Double> place : places.values()) {
            double mean = place.values().stream().mapToDouble(Double::doubleValue).average().orElseThrow();
            for (double distance : place.values()) {
                spreadOfPairs += Math.pow(distance - mean, 2);
            }
            pairs += place.size();
            tapsOfPairs.addAll(place.keySet());
        }

        // one reference power for every source and the slope are fitted
        int freedom = readings - sources.size() - 1;
        if (pairs < MINIMUM_PAIRS_FOR_EXPONENT || freedom < 1) {
            return ExponentEstimate.none(ExponentFinding.TOO_FEW_PAIRS, pairs);
        }
        // A spread of zero would divide by zero below: all taps of every source would be at equal
        // log distance.
        if (spread <= 0.0d || spreadOfPairs <= 0.0d) {
            return ExponentEstimate.none(ExponentFinding.NOT_CLEAR, pairs);
        }

        // Example: a single source whose two taps lie 10 dB apart in log distance, one at +5 and
        // 15 dB weaker at -7.5, the other at -5 and stronger at +7.5, gives together = -75 and
        // spread = 50, so the exponent is 1.5.
        double exponent = -together / spread;
        double off = 0.0d;
        for (List<double[]> source : sources) {
            for (double[] deviation : source) {
                // This is the residual of each centered reading against the fitted line, strength
                // deviation = -exponent * distance deviation.
                off += Math.pow(deviation[1] + exponent * deviation[0], 2);
            }
        }

        // The residual variance per degree of freedom is divided by the spread of the pairs' log
        // distances and the square root is taken, much like the standard error of a regression
        // slope.
        double uncertainty = Math.sqrt(off / freedom / spreadOfPairs);
        if (exponent < LOWEST_ESTIMATED_EXPONENT || exponent > HIGHEST_ESTIMATED_EXPONENT
                || uncertainty > MAXIMUM_EXPONENT_UNCERTAINTY) {
            return ExponentEstimate.none(ExponentFinding.NOT_CLEAR, pairs);
        }

        // Reports the number of places, the distinct taps over all places and the tap distances
        // that entered the fit.
        return new ExponentEstimate(ExponentFinding.FOUND, exponent, uncertainty, places.size(), tapsOfPairs.size(), pairs);
    }

    /**
     * Callers only pass non-empty lists, since an empty one would index an empty array. For an
     * even count the two middle values are averaged, so [1, 3, 5, 7] gives 4.
     */
    private static double median(List<Double> values) {
        double[] sorted = values.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        int middle = sorted.length / 2;
        return sorted.length % 2 == 1 ? sorted[middle] : (sorted[middle - 1] + sorted[middle]) / 2.0d;
    }

    // convex hull of the taps with its centroid and the center and radius of its smallest enclosing circle
    private record TapArea(List<double[]> corners, double centerX, double centerY, double[] circle) {
    }

    // candidate positions on the candidate floors, each with the index of its candidate floor, and
    // the box of every candidate floor, in meters
    private record Grid(double[] x, double[] y, int[] floor, double cellSize, double[][] boxes) {
    }

    public Result solve(List<Floor> floors,
                        List<TapPosition> taps,
                        List<Reading> readings,
                        Source source,
                        // when set, the source is only located on this floor
                        @Nullable UUID onlyFloor) {
        Map<UUID, Integer> floorIndex = Maps.newHashMap();
        for (int f = 0; f < floors.size(); f++) {
            floorIndex.put(floors.get(f).id(), f);
        }

        // Readings of taps that are missing here are dropped below, so unplaced taps never reach
        // the summaries or the grid.
        Map<UUID, TapPosition> placed = Maps.newHashMap();
        for (TapPosition tap : taps) {
            if (floorIndex.containsKey(tap.floorId()) && Double.isFinite(tap.x()) && Double.isFinite(tap.y())) {
                placed.put(tap.uuid(), tap);
            }
        }

        // sum and count of the signal strengths of every tap in every bucket of time, readings
        // of the same bucket are trilaterated together
        Map<DateTime, Map<UUID, double[]>> buckets = new TreeMap<>();
        // Keyed in UUID order, so the tap order in heard, and with it the rows of the loss table,
        // is the same from call to call for the same taps.
        Map<UUID, double[]> totals = Maps.newTreeMap();
        for (Reading reading : readings) {
            if (!placed.containsKey(reading.tapUuid()) || !Double.isFinite(reading.signalStrength())) {
                continue;
            }

            // Slot 0 sums the strengths and slot 1 counts them, so several readings of one tap in
            // one bucket become their mean.
            double[] sum = buckets.computeIfAbsent(reading.bucket(), b -> Maps.newHashMap())
                    .computeIfAbsent(reading.tapUuid(), t -> new double[2]);
            sum[0] += reading.signalStrength();
            sum[1] += 1.0d;
        }

        // sum of the bucket means and number of buckets of every tap
        for (Map<UUID, double[]> bucket : buckets.values()) {
            for (Map.Entry<UUID, double[]> tap : bucket.entrySet()) {
                double[] total = totals.computeIfAbsent(tap.getKey(), t -> new double[2]);
                // Example: a tap at a mean of -60 over three readings in one bucket and -70 from
                // one reading in another gets -65, not -62.5.
                total[0] += tap.getValue()[0] / tap.getValue()[1];
                total[1] += 1.0d;
            }
        }

        List<TapSummary> tapSummaries = Lists.newArrayList();
        // Sorted strongest first. Index 0 is the strongest tap, which picks the fallback floor and
        // centers the candidate floor window.
        totals.forEach((uuid, sum) -> tapSummaries.add(new TapSummary(uuid, sum[0] / sum[1], (int) sum[1])));
        tapSummaries.sort(Comparator.comparingDouble(TapSummary::signalStrength).reversed());

        // Nothing was heard, or the requested floor is unknown: the result has no positions,
        // estimate or floor, but still carries the summaries and the bucket count.
        if (tapSummaries.isEmpty() || (onlyFloor != null && !floorIndex.containsKey(onlyFloor))) {
            return new Result(Map.of(), null, null, List.of(), tapSummaries, buckets.size(), 0.0d, false, null, false, false);
        }

        // A tap's position in this list is its row in the loss table.
        List<UUID> heard = Lists.newArrayList(totals.keySet());
        Map<UUID, Integer> heardIndex = Maps.newHashMap();
        for (int t = 0; t < heard.size(); t++) {
            heardIndex.put(heard.get(t), t);
        }

        // when no bucket can tell a position, the source is placed on the floor of the most
        // strongly hearing tap
        if (buckets.values().stream().noneMatch(bucket -> tellAPosition(bucket.keySet(), placed))) {
            // onlyFloor is known to exist at this point, since it was checked above.
            UUID floorId = onlyFloor != null ? onlyFloor
                    : placed.get(tapSummaries.get(0).uuid()).floorId();
            return new Result(Map.of(), null, floorId, List.of(), tapSummaries, buckets.size(),
                    0.0d, false, null, false, false);
        }

        int[] candidates = candidateFloors(floors, floorIndex, placed, tapSummaries, onlyFloor);
        Grid grid = grid(floors, candidates, placed.values(), floorIndex);
        int cells = grid.x().length;

        // The loss table is filled once for all heard taps and every cell and is reused by every
        // bucket. A bucket only reads the rows of its own taps.
        double[][] loss = new double[heard.size()][cells];
        for (int t = 0; t < heard.size(); t++) {
            TapPosition tap = placed.get(heard.get(t));
            for (int c = 0; c < cells; c++) {
                loss[t][c] = loss(floors, floorIndex.get(tap.floorId()), tap,
                        candidates[grid.floor()[c]], grid.x()[c], grid.y()[c]);
            }
        }

        // inverse of the shadowing variance
        double measurementWeight = 1.0d / (SHADOWING_DEVIATION_DB * SHADOWING_DEVIATION_DB);

        // normalized likelihoods of all buckets summed up
        double[] aggregate = new double[cells];
        double[] cost = new double[cells];
        Map<DateTime, Position> positions = new TreeMap<>();

        for (Map.Entry<DateTime, Map<UUID, double[]>> entry : buckets.entrySet()) {
            if (!tellAPosition(entry.getValue().keySet(), placed)) {
                continue;
            }

            // tapOf maps each of the bucket's taps to its loss table row, and strength holds that
            // tap's mean for the bucket.
            int count = entry.getValue().size();
            int[] tapOf = new int[count];
            double[] strength = new double[count];
            int index = 0;
            for (Map.Entry<UUID, double[]> tap : entry.getValue().entrySet()) {
                tapOf[index] = heardIndex.get(tap.getKey());
                strength[index] = tap.getValue()[0] / tap.getValue()[1];
                index++;
            }

            // cost of every cell and the cell with the lowest cost
            int best = 0;
            for (int c = 0; c < cells; c++) {
                double sum = 0.0d;
                double squares = 0.0d;
                for (int s = 0; s < count; s++) {
                    // This is the reference power that this tap's reading implies if the source
                    // sits in cell c.
                    double level = strength[s] + loss[tapOf[s]][c];
                    sum += level;
                    squares += level * level;
                }
                cost[c] = cost(sum, squares, count, source, measurementWeight);
                // Only a strictly lower cost replaces best, so on ties the cell with the lowest
                // index wins.
                if (cost[c] < cost[best]) {
                    best = c;
                }
            }

            // costs relative to the lowest one turned into likelihoods, negligible ones are zero
            double total = 0.0d;
            for (int c = 0; c < cells; c++) {
                double delta = cost[c] - cost[best];
                // The cost is a weighted sum of squares, so exp(-delta / 2) is the likelihood
                // relative to the best cell. Gaps above 60 give less than e^-30 and become zero.
                // The best cell scores exactly one, so total is at least one. From here on, cost
                // holds likelihoods, and accuracy reads them as such.
                cost[c] = delta > 60.0d ? 0.0d : Math.exp(-delta / 2.0d);
                total += cost[c];
            }
            for (int c = 0; c < cells; c++) {
                // Each bucket adds a distribution that sums to one, so no bucket outweighs another
                // however strong its signals are.
                aggregate[c] += cost[c] / total;
            }

            // the best cell is refined within the box of its floor
            int floor = candidates[grid.floor()[best]];
            // Refinement stays on the best cell's floor and inside that floor's margined box, so
            // it can only move the position within that floor.
            double[] box = grid.boxes()[grid.floor()[best]];
            TapPosition[] tapsOfBucket = new TapPosition[count];
            for (int s = 0; s < count; s++) {
                tapsOfBucket[s] = placed.get(heard.get(tapOf[s]));
            }
            double[] refined = refine(floors, floorIndex, floor, box,
                    grid.x()[best], grid.y()[best], grid.cellSize(), tapsOfBucket, strength, source, measurementWeight);
            double referencePower = refined[2];

            positions.put(entry.getKey(), new Position(floors.get(floor).id(),
                    refined[0], refined[1],
                    accuracy(grid, cost, total, refined[0], refined[1], count),
                    insidePlan(floors.get(floor), refined[0], refined[1]), referencePower, count));
        }

        // share of the summed likelihood on every candidate floor
        double[] floorShare = new double[candidates.length];
        // positions has at least one entry here: the check above returns early unless some bucket
        // tells a position, and every such bucket adds one. So neither this division nor the one
        // by maximum divides by zero.
        double maximum = 0.0d;
        for (int c = 0; c < cells; c++) {
            floorShare[grid.floor()[c]] += aggregate[c] / positions.size();
            maximum = Math.max(maximum, aggregate[c]);
        }

        List<FloorLikelihood> likelihood = Lists.newArrayList();
        for (int f = 0; f < candidates.length; f++) {
            List<Cell> likelyCells = Lists.newArrayList();
            for (int c = 0; c < cells; c++) {
                // Only cells at 1 percent of the peak or more are reported, each scaled so that
                // the peak is 1.0.
                if (grid.floor()[c] == f && aggregate[c] / maximum >= MINIMUM_REPORTED_LIKELIHOOD) {
                    likelyCells.add(new Cell(grid.x()[c], grid.y()[c], aggregate[c] / maximum));
                }
            }
            likelihood.add(new FloorLikelihood(floors.get(candidates[f]).id(), grid.cellSize(),
                    floorShare[f], likelyCells));
        }

        // Never null at this point, since positions is not empty.
        Position estimate = estimate(floors, floorIndex, positions);
        // The area is built from every heard tap, not from the taps of a single bucket, and is
        // null when they enclose less than a square meter.
        TapArea tapArea = tapArea(heard.stream().map(placed::get).toList());

        long outside = positions.values().stream().filter(position -> !position.insidePlan()).count();
        // The percentage is of located buckets, and a position counts as outside when insidePlan
        // is false for its refined point.
        double outsidePercentage = positions.isEmpty() ? 0.0d : outside * 100.0d / positions.size();

        // The position is flagged as outside of the taps only when at most four taps heard the
        // estimate's median bucket and the estimate lies beyond the radius of the taps' smallest
        // enclosing circle.
        return new Result(positions, estimate, estimate.floorId(), likelihood, tapSummaries,
                buckets.size(), outsidePercentage, outsidePercentage > OUTSIDE_OF_PLAN_THRESHOLD_PERCENT,
                tapArea == null ? null : direction(tapArea, grid, aggregate, estimate, floors,
                        floorIndex, heard.stream().map(placed::get).toList(), totals, source),
                tapArea != null && estimate.taps() <= TAPS_OF_AN_AMBIGUOUS_POSITION
                        && Math.hypot(estimate.x() - tapArea.circle()[0],
                        estimate.y() - tapArea.circle()[1]) > tapArea.circle()[2],
                estimate.referencePower() < source.weakReferencePower());
    }

    // area enclosed by the taps, null when they do not enclose at least a square meter
    @Nullable
    private static TapArea tapArea(List<TapPosition> taps) {
        // The hull has fewer than three corners when the taps are collinear or share one place,
        // and the check below then yields null.
        List<double[]> corners = hull(taps);

        double area = 0.0d;
        double centerX = 0.0d;
        double centerY = 0.0d;
        // The shoelace formula: j trails i by one corner and wraps from the last to the first.
        // Each cross term adds to the signed area and to the centroid sums. Since the sums are
        // divided by six times the signed area, the centroid comes out right whichever way the
        // hull turns.
        for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++) {
            double cross = corners.get(j)[0] * corners.get(i)[1] - corners.get(i)[0] * corners.get(j)[1];
            area += cross / 2.0d;
            centerX += (corners.get(j)[0] + corners.get(i)[0]) * cross;
            centerY += (corners.get(j)[1] + corners.get(i)[1]) * cross;
        }

        if (corners.size() < 3 || Math.abs(area) < 1.0d) {
            return null;
        }

        return new TapArea(corners, centerX / (6.0d * area), centerY / (6.0d * area),
                smallestCircle(corners));
    }

    // smallest circle enclosing every corner of a convex hull, there are not many of them so every
    // circle through two or three of them can be checked to enclose the rest
    private static double[] smallestCircle(List<double[]> points) {
        // Every pair and every triple of corners yields a candidate circle, and each candidate is
        // checked against all corners, so the work grows with the fourth power of the corner
        // count.
        double[] smallest = null;
        for (int i = 0; i < points.size(); i++) {
            for (int j = i + 1; j < points.size(); j++) {
                double[] a = points.get(i);
                double[] b = points.get(j);
                // The circle whose diameter is the segment from a to b.
                smallest = smaller(smallest, new double[] { (a[0] + b[0]) / 2.0d, (a[1] + b[1]) / 2.0d,
                        Math.hypot(a[0] - b[0], a[1] - b[1]) / 2.0d }, points);

                for (int k = j + 1; k < points.size(); k++) {
                    double[] c = points.get(k);
                    // d is twice the signed area of the triangle abc. Near zero the three points
                    // are collinear and have no circumscribed circle.
                    double d = 2.0d * (a[0] * (b[1] - c[1]) + b[0] * (c[1] - a[1]) + c[0] * (a[1] - b[1]));
                    if (Math.abs(d) < 1.0E-9d) {
                        continue;
                    }

                    double aa = a[0] * a[0] + a[1] * a[1];
                    double bb = b[0] * b[0] + b[1] * b[1];
                    double cc = c[0] * c[0] + c[1] * c[1];
                    // These are the circumcenter coordinates from the squared norms of the three
                    // points. The radius is the distance to a.
                    double x = (aa * (b[1] - c[1]) + bb * (c[1] - a[1]) + cc * (a[1] - b[1])) / d;
                    double y = (aa * (c[0] - b[0]) + bb * (a[0] - c[0]) + cc * (b[0] - a[0])) / d;
                    smallest = smaller(smallest, new double[] { x, y, Math.hypot(a[0] - x, a[1] - y) }, points);
                }
            }
        }

        return smallest;
    }

    /**
     * The candidate only replaces the current circle when it is strictly smaller and holds every
     * point, with 1e-6 of slack for rounding. Otherwise the current circle, null at first, is
     * kept.
     */
    @Nullable
    private static double[] smaller(@Nullable double[] smallest, double[] circle, List<double[]> points) {
        if (smallest != null && smallest[2] <= circle[2]) {
            return smallest;
        }

        for (double[] point : points) {
            if (Math.hypot(point[0] - circle[0], point[1] - circle[1]) > circle[2] + 1.0E-6d) {
                return smallest;
            }
        }

        return circle;
    }

    // direction of the estimate from the center of the tap area, null when the likely cells do not
    // agree on a direction
    @Nullable
    private static Direction direction(TapArea tapArea,
                                       Grid grid,
                                       double[] aggregate,
                                       Position estimate,
                                       List<Floor> floors,
                                       Map<UUID, Integer> floorIndex,
                                       List<TapPosition> taps,
                                       Map<UUID, double[]> totals,
                                       Source source) {
        double centerX = tapArea.centerX();
        double centerY = tapArea.centerY();

        // Only cells at a quarter of the peak or more vote on the direction, each with its
        // likelihood as weight.
        double maximum = 0.0d;
        for (double likelihood : aggregate) {
            maximum = Math.max(maximum, likelihood);
        }

        double east = 0.0d;
        double north = 0.0d;
        double total = 0.0d;
        for (int c = 0; c < aggregate.length; c++) {
            double dx = grid.x()[c] - centerX;
            double dy = grid.y()[c] - centerY;
            double distance = Math.hypot(dx, dy);
            if (distance <= 0.0d || aggregate[c] < DIRECTION_LIKELIHOOD_SHARE * maximum) {
                continue;
            }

            east += aggregate[c] * dx / distance;
            // The y axis grows downwards, as the clockwise-from-up convention of Direction shows,
            // so north is the negated y component.
            north -= aggregate[c] * dy / distance;
            total += aggregate[c];
        }

        // angular deviation from the length of the likelihood weighted mean of the directions
        double agreement = Math.hypot(east, north) / total;
        double deviation = agreement <= 0.0d ? 180.0d
                : Math.toDegrees(Math.sqrt(-2.0d * Math.log(Math.min(1.0d, agreement))));
        if (deviation > MAXIMUM_DIRECTION_DEVIATION_DEGREES) {
            return null;
        }

        // atan2(dx, -dy) measures clockwise from up: a point straight right of the center gives
        // 90, one straight above gives 0. Unlike the voting above, the angle goes to the estimate
        // itself.
        double degrees = Math.toDegrees(Math.atan2(estimate.x() - centerX, -(estimate.y() - centerY)));

        // Each tap's strength is its mean over all buckets, from the totals gathered in solve.
        double[] strengths = taps.stream().mapToDouble(tap -> totals.get(tap.uuid())[0] / totals.get(tap.uuid())[1]).toArray();
        // Only the degrees are folded into 0 to 360. The radians may stay negative, which sin and
        // cos do not mind.
        return new Direction((degrees + 360.0d) % 360.0d, deviation,
                distance(floors, floorIndex, taps, strengths, floorIndex.get(estimate.floorId()),
                        centerX, centerY, Math.toRadians(degrees), source,
                        Math.hypot(estimate.x() - centerX, estimate.y() - centerY)));
    }

    // distances from the center of the taps along the direction at which the taps' mean signal
    // strengths fit a weaker, the usual and a stronger reference power of the source
    private static Distance distance(List<Floor> floors,
                                     Map<UUID, Integer> floorIndex,
                                     List<TapPosition> taps,
                                     double[] strengths,
                                     int floor,
                                     double centerX,
                                     double centerY,
                                     double radians,
                                     Source source,
                                     double positionDistance) {
        double usual = source.usualReferencePower();
        // For ACCESS_POINT these are -38, -30 and -22 dBm: a weaker, the usual and a stronger
        // sender.
        double[] powers = { usual - USUAL_SENDER_DEVIATION_DB, usual, usual + USUAL_SENDER_DEVIATION_DB };
        double[] distances = new double[powers.length];

        // stepping inwards from the farthest distance, the implied reference power falls and
        // reaches the strongest of the powers first
        int open = 0;
        // At each step the point lies on the ray from the center, at the given distance, along the
        // estimate's direction.
        for (double distance = MAXIMUM_DISTANCE_METERS; distance > 0.0d && open < powers.length; distance -= DISTANCE_STEP_METERS) {
            double x = centerX + Math.sin(radians) * distance;
            double y = centerY - Math.cos(radians) * distance;

            double power = 0.0d;
            for (int s = 0; s < strengths.length; s++) {
                TapPosition tap = taps.get(s);
                // This is the taps' mean implied reference power if the source were at this point
                // on the estimate's floor.
                power += (strengths[s] + loss(floors, floorIndex.get(tap.floorId()), tap, floor, x, y)) / strengths.length;
            }

            // One step can settle several powers at once. A stronger sender matches first and so
            // lies farthest away. Example: if the mean implied power first drops to -22 at 40 m,
            // the farthest distance is 40 m. A power that is never reached keeps a distance of
            // zero.
            while (open < powers.length && power <= powers[powers.length - 1 - open]) {
                distances[powers.length - 1 - open] = distance;
                open++;
            }
        }

        // never nearer than the estimate itself
        return new Distance(Math.max(positionDistance, distances[1]),
                Math.max(positionDistance, distances[0]),
                Math.max(positionDistance, distances[2]));
    }

    // convex hull of the tap positions, [0] is x and [1] is y
    private static List<double[]> hull(List<TapPosition> taps) {
        // Sorting by x, then y, prepares Andrew's monotone chain: one pass builds the lower hull
        // left to right, the other the upper hull right to left.
        List<double[]> points = taps.stream().map(tap -> new double[] { tap.x(), tap.y() })
                .sorted(Comparator.<double[]>comparingDouble(point -> point[0]).thenComparingDouble(point -> point[1]))
                .toList();

        List<double[]> hull = Lists.newArrayList();
        for (int pass = 0; pass < 2; pass++) {
            int start = hull.size();
            for (int i = 0; i < points.size(); i++) {
                double[] point = points.get(pass == 0 ? i : points.size() - 1 - i);
                // A turn of zero or less pops the last point, so collinear and duplicate points
                // never become corners.
                while (hull.size() >= start + 2 && turn(hull.get(hull.size() - 2), hull.get(hull.size() - 1), point) <= 0.0d) {
                    hull.remove(hull.size() - 1);
                }
                hull.add(point);
            }
            // Each pass ends on the point the other pass starts with, so its last point is dropped
            // to avoid repeating it. A single point ends up as an empty hull.
            hull.remove(hull.size() - 1);
        }

        return hull;
    }

    /**
     * The cross product of ab and ac: positive for a counterclockwise turn with y upwards, zero
     * when the points are collinear.
     */
    private static double turn(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
    }

    // floors that the hearing taps are on, or a window of them around the floor with the
    // strongest signal when the source is heard from more floors than are modeled at once
    private static int[] candidateFloors(List<Floor> floors,
                                         Map<UUID, Integer> floorIndex,
                                         Map<UUID, TapPosition> taps,
                                         List<TapSummary> summaries,
                                         @Nullable UUID onlyFloor) {
        if (onlyFloor != null) {
            return new int[] { floorIndex.get(onlyFloor) };
        }

        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        // The range runs from the lowest to the highest floor with a hearing tap, including any
        // floors between them that have no taps.
        for (TapSummary summary : summaries) {
            int floor = floorIndex.get(taps.get(summary.uuid()).floorId());
            lowest = Math.min(lowest, floor);
            highest = Math.max(highest, floor);
        }

        if (highest - lowest + 1 > MAXIMUM_CANDIDATE_FLOORS) {
            // the window is centered on the floor of the strongest tap where possible
            int strongest = floorIndex.get(taps.get(summaries.get(0).uuid()).floorId());
            // Example: taps on floors 0 to 9 with the strongest on 8 give min(5, 3) = 3, so 3 to
            // 9. With the strongest on 1 they give max(0, min(-2, 3)) = 0, so 0 to 6.
            lowest = Math.max(lowest, Math.min(strongest - MAXIMUM_CANDIDATE_FLOORS / 2, highest - MAXIMUM_CANDIDATE_FLOORS + 1));
            highest = lowest + MAXIMUM_CANDIDATE_FLOORS - 1;
        }

        int[] candidates = new int[highest - lowest + 1];
        for (int i = 0; i < candidates.length; i++) {
            candidates[i] = lowest + i;
        }

        return candidates;
    }

    // candidate positions on the candidate floors, one cell size shared by all of them, floors
    // without a box of their own use the box of the whole building
    private static Grid grid(List<Floor> floors, int[] candidates, Iterable<TapPosition> taps, Map<UUID, Integer> floorIndex) {
        // The building box joins the boxes of all floors, not only the candidates. It is never
        // null when a candidate needs it, because heard taps always lie on some floor.
        double[] building = null;
        double[][] boxes = new double[candidates.length][];
        for (int f = 0; f < floors.size(); f++) {
            double[] box = box(floors.get(f), f, taps, floorIndex);
            if (box != null) {
                building = building == null ? box.clone()
                        : new double[] { Math.min(building[0], box[0]), Math.min(building[1], box[1]),
                        Math.max(building[2], box[2]), Math.max(building[3], box[3]) };
            }
            for (int i = 0; i < candidates.length; i++) {
                if (candidates[i] == f) {
                    boxes[i] = box;
                }
            }
        }

        // a margin is added around every box so that positions outside of the building are possible
        double area = 0.0d;
        for (int i = 0; i < boxes.length; i++) {
            double[] box = boxes[i] == null ? building : boxes[i];
            // The margin is a quarter of the longer side, between 5 and 30 m. Example: a 40 by 20
            // m box gets 10 m on each side and becomes 60 by 40 m.
            double margin = Math.min(30.0d, Math.max(5.0d, 0.25d * Math.max(box[2] - box[0], box[3] - box[1])));
            boxes[i] = new double[] { box[0] - margin, box[1] - margin, box[2] + margin, box[3] + margin };
            area += (boxes[i][2] - boxes[i][0]) * (boxes[i][3] - boxes[i][1]);
        }

        // Example: a single 60 by 40 m box gives sqrt(2400 / 6000), about 0.63 m. Small buildings
        // stop at the half meter minimum and get fewer than 6000 cells.
        double cellSize = Math.max(MINIMUM_CELL_SIZE_METERS, Math.sqrt(area / MAXIMUM_CELLS));
        int cells = 0;
        int[][] counts = new int[boxes.length][];
        for (int i = 0; i < boxes.length; i++) {
            // The counts are rounded up and are at least one, so the cells cover the whole box and
            // the last row or column may reach past it.
            counts[i] = new int[] { Math.max(1, (int) Math.ceil((boxes[i][2] - boxes[i][0]) / cellSize)),
                    Math.max(1, (int) Math.ceil((boxes[i][3] - boxes[i][1]) / cellSize)) };
            cells += counts[i][0] * counts[i][1];
        }

        double[] x = new double[cells];
        double[] y = new double[cells];
        int[] floor = new int[cells];
        int c = 0;
        for (int i = 0; i < boxes.length; i++) {
            for (int column = 0; column < counts[i][0]; column++) {
                for (int row = 0; row < counts[i][1]; row++) {
                    // Cells are stored floor by floor, column by column, and each coordinate is
                    // the center of its cell.
                    x[c] = boxes[i][0] + (column + 0.5d) * cellSize;
                    y[c] = boxes[i][1] + (row + 0.5d) * cellSize;
                    floor[c] = i;
                    c++;
                }
            }
        }

        return new Grid(x, y, floor, cellSize, boxes);
    }

    // bounding box of floor plans and tap positions of one floor, null when neither is known
    @Nullable
    private static double[] box(Floor floor, int index, Iterable<TapPosition> taps, Map<UUID, Integer> floorIndex) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        // The floor plan bounds come first and are widened by the taps on the floor, so taps
        // outside the plan still fall inside the box.
        if (floor.bounds() != null) {
            minX = floor.bounds().minX();
            minY = floor.bounds().minY();
            maxX = floor.bounds().maxX();
            maxY = floor.bounds().maxY();
        }

        for (TapPosition tap : taps) {
            if (floorIndex.get(tap.floorId()) != index) {
                continue;
            }

            minX = Math.min(minX, tap.x());
            minY = Math.min(minY, tap.y());
            maxX = Math.max(maxX, tap.x());
            maxY = Math.max(maxY, tap.y());
        }

        // Only when there are neither bounds nor taps do the starting extremes stay crossed.
        return minX > maxX ? null : new double[] { minX, minY, maxX, maxY };
    }

    // three-dimensional distance between a tap and a source at a position, with their heights
    // above their floors
    private static double distance(List<Floor> floors, int tapFloor, TapPosition tap, int floor,
                                   double x, double y) {
        double dx = x - tap.x();
        double dy = y - tap.y();
        // Example: on the same floor dz is 1 - 2 = -1, so even a source straight below a tap is a
        // meter away.
        double dz = (floors.get(floor).elevation() + SOURCE_HEIGHT_METERS)
                    - (floors.get(tapFloor).elevation() + TAP_HEIGHT_METERS);
        // The floor of one meter keeps the logarithm of the loss from turning negative.
        return Math.max(MINIMUM_DISTANCE_METERS, Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    // log-distance path loss plus the attenuation of the floors in between
    private static double loss(List<Floor> floors, int tapFloor, TapPosition tap, int floor, double x, double y) {
        // The exponent is that of the source's floor. Example: an exponent of 3 at 10 m, one floor
        // apart, gives 30 + 15 = 45 dB.
        return 10.0d * floors.get(floor).pathLossExponent() * Math.log10(distance(floors, tapFloor, tap, floor, x, y))
                + FLOOR_ATTENUATION_DB * Math.abs(floor - tapFloor);
    }

    // negative log-likelihood of a position for a measurement with the fitted reference power,
    // plus a weak penalty that favors weak reference powers over strong ones
    private static double cost(double sum, double squares, int count, Source source, double measurementWeight) {
        double power = referencePower(sum, count, source);
        // This expands the sum of (level - power) squared over the taps without keeping the
        // levels. When the power is not clamped, it is the spread of the levels around their mean.
        double fit = squares - 2.0d * power * sum + count * power * power;
        // Example: ACCESS_POINT with a fitted power of -30 dBm adds 0.2 * 20 = 4 to the cost, so
        // between equally fitting cells the one implying a weaker sender wins.
        return measurementWeight * fit + STRONGER_SENDER_COST_PER_DB * (power - source.weakestReferencePower());
    }

    // mean implied reference power, limited to the source's range
    private static double referencePower(double sum, int count, Source source) {
        // Example: levels summing to -180 over three taps give -60, which ACCESS_POINT clamps to
        // -50.
        return Math.min(source.strongestReferencePower(), Math.max(source.weakestReferencePower(), sum / count));
    }

    // radius around a position that encloses a share of the bucket's likelihood, the share growing
    // with the number of taps
    private static double accuracy(Grid grid, double[] cost, double total, double x, double y, int taps) {
        double share = Math.min(MAXIMUM_ACCURACY_LIKELIHOOD_SHARE,
                ACCURACY_LIKELIHOOD_SHARE + ACCURACY_LIKELIHOOD_SHARE_PER_TAP * taps);

        // Rings are one cell size wide, by distance from the refined position. Likelihood beyond
        // 511 rings is put into the last one.
        double[] rings = new double[512];
        for (int c = 0; c < cost.length; c++) {
            if (cost[c] > 0.0d) {
                int ring = (int) (Math.hypot(grid.x()[c] - x, grid.y()[c] - y) / grid.cellSize());
                rings[Math.min(rings.length - 1, ring)] += cost[c];
            }
        }

        double within = 0.0d;
        for (int ring = 0; ring < rings.length; ring++) {
            within += rings[ring];
            // Example: a total of 1 with 5 taps needs 0.3875. If the first two rings hold 0.3 and
            // the third reaches 0.42, the radius is three cell sizes.
            if (within >= share * total) {
                return (ring + 1) * grid.cellSize();
            }
        }

        // Reached only when rounding keeps the sum just below the share.
        return rings.length * grid.cellSize();
    }

    // pattern search from a cell within the floor's box, the step is halved whenever no step in
    // any of the four directions lowers the cost; returns x, y and the fitted reference power
    private static double[] refine(List<Floor> floors,
                                   Map<UUID, Integer> floorIndex,
                                   int floor,
                                   double[] box,
                                   double x,
                                   double y,
                                   double cellSize,
                                   TapPosition[] taps,
                                   double[] strength,
                                   Source source,
                                   double measurementWeight) {
        int[] tapFloors = new int[taps.length];
        for (int t = 0; t < taps.length; t++) {
            tapFloors[t] = floorIndex.get(taps[t].floorId());
        }

        double currentX = x;
        double currentY = y;
        double[] current = costAt(floors, floor, currentX, currentY, taps, tapFloors, strength, source, measurementWeight);
        // The search starts at half a cell, so it first probes within the cell it starts from.
        double step = cellSize / 2.0d;
        int evaluations = 0;
        // Four evaluations per round cap the search at 100 rounds.
        while (step >= REFINEMENT_PRECISION_METERS && evaluations < 400) {
            boolean moved = false;
            double[][] steps = new double[][] { { 1.0d, 0.0d }, { -1.0d, 0.0d }, { 0.0d, 1.0d }, { 0.0d, -1.0d } };
            for (double[] direction : steps) {
                // Each coordinate is clamped to the box, so a step at the edge may not move at all
                // and then cannot lower the cost.
                double nx = Math.min(box[2], Math.max(box[0], currentX + direction[0] * step));
                double ny = Math.min(box[3], Math.max(box[1], currentY + direction[1] * step));
                double[] next = costAt(floors, floor, nx, ny, taps, tapFloors, strength, source, measurementWeight);
                evaluations++;
                // Each accepted step moves the point before the next direction is tried, so one
                // round can move both along x and along y. The tolerance stops endless moves over
                // rounding noise.
                if (next[0] < current[0] - 1.0E-9d) {
                    currentX = nx;
                    currentY = ny;
                    current = next;
                    moved = true;
                }
            }
            if (!moved) {
                step /= 2.0d;
            }
        }

        return new double[] { currentX, currentY, current[1] };
    }

    // cost and fitted reference power of a measurement at a position
    private static double[] costAt(List<Floor> floors,
                                   int floor,
                                   double x,
                                   double y,
                                   TapPosition[] taps,
                                   int[] tapFloors,
                                   double[] strength,
                                   Source source,
                                   double measurementWeight) {
        double sum = 0.0d;
        double squares = 0.0d;
        for (int t = 0; t < taps.length; t++) {
            // This computes the same level as in solve, but from the exact loss at the point
            // rather than from the cell table.
            double level = strength[t] + loss(floors, tapFloors[t], taps[t], floor, x, y);
            sum += level;
            squares += level * level;
        }

        return new double[] { cost(sum, squares, taps.length, source, measurementWeight),
                referencePower(sum, taps.length, source) };
    }

    // the taps are on at least three distinct positions that enclose an area, taps closer than
    // half a meter count as one position
    private static boolean tellAPosition(Collection<UUID> taps, Map<UUID, TapPosition> positions) {
        // The area test runs on the same taps without merging nearby ones, so three taps in a line
        // never tell a position.
        return distinctPositions(taps, positions) >= MINIMUM_TAPS_FOR_POSITION && tapArea(taps.stream().map(positions::get).toList()) != null;
    }

    /**
     * A tap counts as new only when it is at least half a meter from every place kept so far, so
     * the result can depend on the order of the taps.
     */
    private static int distinctPositions(Iterable<UUID> taps, Map<UUID, TapPosition> positions) {
        List<double[]> seen = Lists.newArrayList();
        for (UUID uuid : taps) {
            TapPosition tap = positions.get(uuid);
            if (seen.stream().noneMatch(point -> Math.hypot(point[0] - tap.x(), point[1] - tap.y()) < 0.5d)) {
                seen.add(new double[] { tap.x(), tap.y() });
            }
        }

        return seen.size();
    }

    // geometric median of the positions on the floor with the most positions, ties going to the
    // lower floor, with median accuracy, reference power and number of taps
    @Nullable
    private static Position estimate(List<Floor> floors,
                                     Map<UUID, Integer> floorIndex,
                                     Map<DateTime, Position> positions) {
        if (positions.isEmpty()) {
            return null;
        }

        Map<UUID, Integer> perFloor = Maps.newHashMap();
        // Each position counts once toward its floor.
        positions.values().forEach(position -> perFloor.merge(position.floorId(), 1, Integer::sum));

        // The comparator prefers more positions, then the negated floor index, so max picks the
        // lower floor on a tie.
        UUID floorId = perFloor.entrySet().stream()
                .max(Comparator.<Map.Entry<UUID, Integer>>comparingInt(Map.Entry::getValue)
                        .thenComparing(e -> -floorIndex.get(e.getKey()))).orElseThrow().getKey();
        List<Position> onFloor = positions.values().stream().filter(position -> position.floorId().equals(floorId)).toList();

        // Weiszfeld iterations starting at the mean, distant positions are weighted less
        double x = onFloor.stream().mapToDouble(Position::x).average().orElseThrow();
        double y = onFloor.stream().mapToDouble(Position::y).average().orElseThrow();
        // Each iteration moves to the mean of the positions weighted by the inverse of their
        // distance to the current point. Fifty iterations are run, with no test for convergence.
        for (int i = 0; i < 50; i++) {
            double weights = 0.0d;
            double sumX = 0.0d;
            double sumY = 0.0d;
            for (Position position : onFloor) {
                double weight = 1.0d / Math.max(REFINEMENT_PRECISION_METERS, Math.hypot(position.x() - x, position.y() - y));
                weights += weight;
                sumX += weight * position.x();
                sumY += weight * position.y();
            }
            x = sumX / weights;
            y = sumY / weights;
        }

        double middleX = x;
        double middleY = y;
        double[] distances = onFloor.stream().mapToDouble(position -> Math.hypot(position.x() - middleX, position.y() - middleY)).sorted().toArray();
        double[] accuracies = onFloor.stream().mapToDouble(Position::accuracy).sorted().toArray();
        double[] powers = onFloor.stream().mapToDouble(Position::referencePower).sorted().toArray();
        int[] taps = onFloor.stream().mapToInt(Position::taps).sorted().toArray();

        // For an even count this is the upper of the two middle values.
        int middle = onFloor.size() / 2;
        // Example: five positions use the distance at index floor(4 * 0.68) = 2, the third
        // smallest.
        return new Position(floorId, x, y,
                // at least as far as 68 percent of the positions are from the median
                Math.max(accuracies[middle], distances[(int) Math.floor((distances.length - 1) * 0.68d)]),
                insidePlan(floors.get(floorIndex.get(floorId)), x, y), powers[middle], taps[middle]);
    }

    // even-odd test against the floor's areas, or its bounds when it has no areas, a floor
    // without either counts as inside
    private static boolean insidePlan(Floor floor, double x, double y) {
        // Without areas, a point on the edge of the bounds counts as inside.
        if (floor.areas().isEmpty()) {
            FloorPlans.Bounds bounds = floor.bounds();
            return bounds == null || x >= bounds.minX() && x <= bounds.maxX()
                    && y >= bounds.minY() && y <= bounds.maxY();
        }

        for (List<double[]> area : floor.areas()) {
            boolean inside = false;
            for (int i = 0, j = area.size() - 1; i < area.size(); j = i++) {
                double[] a = area.get(i);
                double[] b = area.get(j);
                // The edge from a to b counts when it crosses the horizontal line through y to the
                // right of x. The division is only reached when a and b lie on different sides, so
                // their y values differ.
                if ((a[1] > y) != (b[1] > y)
                        && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) {
                    inside = !inside;
                }
            }
            // Lying inside any single area is enough. Areas are tested on their own, so a hole
            // drawn as a separate area does not cut out a point.
            if (inside) {
                return true;
            }
        }

        return false;
    }

}
