/*
 * Where an alert comes from: the taps that saw what it is about. The alert is raised at the
 * locations of these taps, except at the locations of taps that were left out with
 * excludingLocationsOf because the alert was raised there already.
 */
package app.tormera.core.detection.alerts;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class AlertOrigin {

    private final List<UUID> taps;
    private final List<UUID> excludedTaps;

    private AlertOrigin(List<UUID> taps, List<UUID> excludedTaps) {
        this.taps = taps;
        this.excludedTaps = excludedTaps;
    }

    /**
     * An origin without taps has no location: its alert is raised without a location.
     */
    public static AlertOrigin taps(Collection<UUID> taps) {
        return new AlertOrigin(List.copyOf(taps), List.of());
    }

    public static AlertOrigin tap(UUID tap) {
        return new AlertOrigin(List.of(tap), List.of());
    }

    /**
     * The same origin without the locations of the given taps. Taps without a location exclude
     * the "no location" of the origin's taps without one.
     */
    public AlertOrigin excludingLocationsOf(Collection<UUID> taps) {
        return new AlertOrigin(this.taps, List.copyOf(taps));
    }

    /**
     * True when the taps that see something now include a tap that had not seen it before.
     */
    public static boolean seenElsewhere(Collection<UUID> earlierTaps, Collection<UUID> currentTaps) {
        for (UUID tap : currentTaps) {
            if (!earlierTaps.contains(tap)) {
                return true;
            }
        }
        return false;
    }

    List<UUID> originTaps() {
        return taps;
    }

    List<UUID> excludedTaps() {
        return excludedTaps;
    }

}
