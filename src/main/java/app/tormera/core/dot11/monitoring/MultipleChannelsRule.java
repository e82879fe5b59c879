/*
 * Decides whether one tap's sightings of a BSSID show it on two channels at once: a frequency
 * that returns after another one was seen. A single move to a new channel (A, A, B, B) is a
 * channel change and no finding; A, B, A is.
 */
package app.tormera.core.dot11.monitoring;

import org.joda.time.DateTime;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class MultipleChannelsRule {

    public record Sighting(DateTime at, int frequency) {}

    public record Finding(int firstFrequency, int secondFrequency) {}

    public static Optional<Finding> evaluate(List<Sighting> sightings) {
        final List<Sighting> ordered = sightings.stream().sorted(Comparator.comparing(Sighting::at)).toList();

        Integer first = null;
        Integer second = null;
        for (Sighting sighting : ordered) {
            if (first == null) {
                first = sighting.frequency();
            } else if (second == null) {
                if (sighting.frequency() != first) {
                    second = sighting.frequency();
                }
            } else if (sighting.frequency() == first) {
                return Optional.of(new Finding(Math.min(first, second), Math.max(first, second)));
            } else if (sighting.frequency() != second) {
                // Moved on again; compare the last two channels.
                first = second;
                second = sighting.frequency();
            }
        }
        return Optional.empty();
    }

}
