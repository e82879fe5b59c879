/*
 * The minutes in which the taps of a tenant saw a target. activeMinutes counts the distinct
 * minutes over all taps; tapsToAlertAt names the taps that saw it that long themselves, or every
 * tap that saw it if none did alone.
 */
package app.tormera.core.dot11.monitoring.ssids;

import org.joda.time.DateTime;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public record Sightings(Map<UUID, Set<DateTime>> minutesPerTap) {

    public int activeMinutes() {
        return (int) minutesPerTap.values().stream().flatMap(Set::stream).distinct().count();
    }

    public List<UUID> tapsToAlertAt(int dwellTimeMinutes) {
        final List<UUID> dwelled = minutesPerTap.entrySet().stream()
                .filter(e -> e.getValue().size() >= dwellTimeMinutes)
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
        return dwelled.isEmpty() ? minutesPerTap.keySet().stream().sorted().toList() : dwelled;
    }

}
