/*
 * Runs Dot11ChannelSwitchMonitor once over a fresh tenant's announcements and checks the alerts it
 * raises and their attributes. Three BSSIDs cover an anomaly, a quiet announcement and an
 * unfollowed one; only the first and last must alert.
 */
package app.tormera.core.dot11.channelswitches;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.db.DetectionAlertAttributeEntry;
import app.tormera.core.detection.alerts.db.DetectionAlertEntry;
import app.tormera.core.dot11.monitoring.channelswitches.Dot11ChannelSwitchMonitor;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Dot11ChannelSwitchMonitorTest {

    @Test
    void anomalousAndUnfollowedAnnouncementsOfOtherNetworksRaiseAlerts() throws Exception {
        TormeraNode node = Program.node();
        UUID[] tenant = Program.tenant();
        UUID tap = ChannelSwitches.tap(node, tenant[0], tenant[1]);
        ChannelSwitches.announcement(node, tap, "AA:BB:CC:00:00:01", "Guests", 20, null,
                DateTime.now().minusMinutes(1), "INVALID_CHANNEL");
        // Below the rate threshold and without anomalies: no alert.
        ChannelSwitches.announcement(node, tap, "AA:BB:CC:00:00:02", "Guests", 20, null, DateTime.now().minusMinutes(1));
        // An older announcement that the access point did not follow: it alerts once its outcome is resolved.
        ChannelSwitches.announcement(node, tap, "AA:BB:CC:00:00:03", "Guests", 20, null, DateTime.now().minusMinutes(7));
        // This beacon is still on 2412 MHz rather than the announced 5180, four minutes after the
        // announcement, so the access point counts as not followed.
        ChannelSwitches.beacon(node, tap, "AA:BB:CC:00:00:03", 2412, -50, DateTime.now().minusMinutes(3));

        new Dot11ChannelSwitchMonitor(node).run();

        // The helper's tap has no location, so alerts are looked up with a null location; a limit
        // of 10 leaves room beyond the expected two.
        List<DetectionAlertEntry> alerts = node.getDetectionAlertService().findActiveAlertsOfLocation(tenant[0], tenant[1], null, 10);
        assertEquals(2, alerts.size());
        // Keys alerts by their bssid attribute; Collectors.toMap throws if two alerts share a
        // BSSID, so this also checks one alert per access point.
        Map<String, Map<String, String>> byBssid = alerts.stream().collect(Collectors.toMap(a -> attributes(node, a).get("bssid"), a -> attributes(node, a)));
        assertEquals("true", byBssid.get("AA:BB:CC:00:00:03").get("not_followed"));
        assertEquals("DOT11_CHANNEL_SWITCH_ANOMALIES", alerts.get(0).detectionType());
        Map<String, String> attributes = byBssid.get("AA:BB:CC:00:00:01");
        assertEquals("AA:BB:CC:00:00:01", attributes.get("bssid"));
        assertEquals("INVALID_CHANNEL", attributes.get("anomalies"));
        assertEquals("Guests", attributes.get("ssids"));
        assertEquals("36", attributes.get("new_channel"));
    }

    /**
     * Collects an alert's attributes into a key-to-value map; a repeated key would make toMap
     * throw.
     */
    private static Map<String, String> attributes(TormeraNode node, DetectionAlertEntry alert) {
        return node.getDetectionAlertService().findAlertAttributes(alert.id()).stream()
                .collect(Collectors.toMap(DetectionAlertAttributeEntry::key, DetectionAlertAttributeEntry::value));
    }

}
