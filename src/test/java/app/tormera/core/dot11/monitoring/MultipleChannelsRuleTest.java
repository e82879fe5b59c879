/*
 * Checks MultipleChannelsRule.evaluate on sightings one second apart: there is a finding only when
 * a BSSID returns to a channel it had left, and the finding names the last two channels.
 */
package app.tormera.core.dot11.monitoring;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MultipleChannelsRuleTest {

    /**
     * The i-th frequency is seen i seconds after start, and the list is built from last to first.
     */
    private static Optional<MultipleChannelsRule.Finding> evaluate(int... frequencies) {
        DateTime start = new DateTime(2026, 1, 1, 12, 0);
        // given out of order, the rule sorts by time
        List<MultipleChannelsRule.Sighting> sightings = new java.util.ArrayList<>();
        for (int i = frequencies.length - 1; i >= 0; i--) {
            sightings.add(new MultipleChannelsRule.Sighting(start.plusSeconds(i), frequencies[i]));
        }
        return MultipleChannelsRule.evaluate(sightings);
    }

    @Test
    void onlyAReturningChannelIsAFinding() {
        // Staying on a channel and then moving on, with no return, is no finding.
        assertEquals(Optional.empty(), evaluate(2412, 2412, 2437, 2437));
        assertEquals(Optional.empty(), evaluate(2412, 2437, 2462));
        // The sightings go 2437, 2412, 2437; the finding names the two channels in ascending
        // order, (2412, 2437).
        assertEquals(Optional.of(new MultipleChannelsRule.Finding(2412, 2437)), evaluate(2437, 2412, 2412, 2437));
        // after moving on, the last two channels count
        assertEquals(Optional.of(new MultipleChannelsRule.Finding(2437, 2462)), evaluate(2412, 2437, 2462, 2437));
    }

}
