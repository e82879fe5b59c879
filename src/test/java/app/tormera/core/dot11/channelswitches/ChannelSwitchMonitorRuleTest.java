/*
 * Tests ChannelSwitchMonitorRule.parse on messy input, and the Dot11 queries that pick alerting
 * channel switches and judge announcements against beacon records. Rows come from the
 * ChannelSwitches helper, whose announcements move from 2412 MHz to channel 36 at 5180 MHz.
 * Beacons on 5180 after an announcement therefore show that the access point followed it. Each
 * test uses a fresh tenant and tap.
 */
package app.tormera.core.dot11.channelswitches;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import app.tormera.core.dot11.Dot11;
import app.tormera.core.dot11.db.ChannelSwitchEntry;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChannelSwitchMonitorRuleTest {

    @Test
    void parseSkipsEmptyAndUnknownNames() {
        // Names are trimmed and matched without regard to case; the empty entry between the commas
        // and the unknown name are dropped instead of failing.
        assertEquals(EnumSet.of(ChannelSwitchMonitorRule.INVALID_CHANNEL, ChannelSwitchMonitorRule.BURST_RATE),
                ChannelSwitchMonitorRule.parse(" invalid_channel,,BURST_RATE,NO_SUCH_RULE"));
        // A null list yields an empty set rather than an exception.
        assertEquals(Set.of(), ChannelSwitchMonitorRule.parse(null));
    }

    @Test
    void onlyEnabledRulesAlert() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = ChannelSwitches.tap(node, tenant[0], tenant[1]);
        DateTime now = DateTime.now();
        // A disabled anomaly, a rate below the threshold and a followed switch do not alert.
        ChannelSwitches.announcement(node, tap, "00:11:22:33:44:01", "a", 20, "FOLLOWED", now, "INVALID_CHANNEL");
        // Not followed alerts; the rate alerts at the threshold.
        ChannelSwitches.announcement(node, tap, "00:11:22:33:44:02", "b", 10, "STAYED", now);
        ChannelSwitches.announcement(node, tap, "00:11:22:33:44:03", "c", 50, null, now, "REPEATED_TIMESTAMP");

        // Looks back five minutes over the three BSSIDs with 50 as the rate threshold; the 02 row
        // at 10 and the 03 row at 50 are returned, and the 01 row is not.
        List<Dot11.AlertingChannelSwitches> alerting = node.getDot11().findAlertingChannelSwitches(List.of(tap),
                List.of("00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03"), now.minusMinutes(5), 50,
                EnumSet.of(ChannelSwitchMonitorRule.INVALID_CHANNEL, ChannelSwitchMonitorRule.REPEATED_TIMESTAMP));

        assertEquals(2, alerting.size());
        Dot11.AlertingChannelSwitches notFollowed = alerting.stream().filter(a -> a.bssid().endsWith("02")).findFirst().orElseThrow();
        assertEquals(true, notFollowed.notFollowed());
        assertEquals(List.of(), notFollowed.anomalies());
        Dot11.AlertingChannelSwitches burst = alerting.stream().filter(a -> a.bssid().endsWith("03")).findFirst().orElseThrow();
        // Peak 50 equals the threshold of 50, so the rate counts as reached and BURST_RATE is
        // reported; the row's null outcome is not treated as not followed.
        assertEquals(List.of("BURST_RATE"), burst.anomalies());
        assertEquals(false, burst.notFollowed());
    }

    @Test
    void signalFarFromTheBeaconsIsAMismatchAndBeaconsOnTheNewChannelMeanFollowed() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = ChannelSwitches.tap(node, tenant[0], tenant[1]);
        DateTime at = DateTime.now().minusMinutes(10);
        long judged = ChannelSwitches.announcement(node, tap, "00:11:22:33:55:01", "a", 5, null, at);
        long unseen = ChannelSwitches.announcement(node, tap, "00:11:22:33:55:02", "b", 5, null, at);
        // Sets the stored signal of both announcements to -30, 40 dB stronger than the -70 beacons
        // written next.
        node.getDatabase().useHandle(h -> h.execute("UPDATE dot11_channel_switches SET signal_strength_average = -30 " +
                "WHERE id IN (?, ?)", judged, unseen));
        for (int minute = 1; minute <= 3; minute++) {
            ChannelSwitches.beacon(node, tap, "00:11:22:33:55:01", 2412, -70, at.minusMinutes(minute));
        }
        // This beacon on 5180 MHz, the announced new frequency, comes one minute after the
        // announcement and is what makes the judged row FOLLOWED.
        ChannelSwitches.beacon(node, tap, "00:11:22:33:55:01", 5180, -70, at.plusMinutes(1));

        DateTime now = DateTime.now();
        node.getDot11().judgeChannelSwitchSignals(List.of(tap), now, now.minusMinutes(30), now, 15, 5000);
        // The announcements are ten minutes old, older than the six-minute cutoff passed here, so
        // their outcomes get resolved.
        node.getDot11().resolveChannelSwitchOutcomes(now, now.minusMinutes(6), true, 20000);

        ChannelSwitchEntry mismatch = node.getDot11().findChannelSwitch(judged, List.of(tap)).orElseThrow();
        assertEquals(List.of("SIGNAL_MISMATCH"), mismatch.anomalies());
        assertEquals("FOLLOWED", mismatch.outcome());
        // Without beacons there is nothing to compare with and no outcome to tell.
        ChannelSwitchEntry noBeacons = node.getDot11().findChannelSwitch(unseen, List.of(tap)).orElseThrow();
        assertEquals(List.of(), noBeacons.anomalies());
        assertEquals("UNKNOWN", noBeacons.outcome());
    }

}
