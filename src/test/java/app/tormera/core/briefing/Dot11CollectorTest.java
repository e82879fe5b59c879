/*
 * Checks Dot11Collector, which builds the WiFi part of a briefing for one tenant and its taps
 * within a time window: attention items, checks and activity histograms. rows() writes a monitored
 * network with its alerts, expected channel and pending client, a known network, and a tap's
 * scanned frequency, BSSID, SSIDs and disconnection frames. The tests read these back through
 * collectors built for an organization administrator and for a user with no feature permissions.
 */
package app.tormera.core.briefing;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import app.tormera.core.briefing.collectors.Dot11Collector;
import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.core.rest.responses.briefing.BriefingAttentionItemResponse;
import app.tormera.core.rest.responses.briefing.BriefingCheckResponse;
import app.tormera.core.rest.responses.briefing.BriefingHistogramBucketResponse;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class Dot11CollectorTest {

    /**
     * The window runs from an hour ago to a minute ahead. The user has no feature permissions, and
     * only the orgAdmin flag changes between tests.
     */
    private static BriefingContext context(TormeraNode node, UUID[] tenant, UUID tap, boolean orgAdmin) {
        AuthenticatedUser user = new AuthenticatedUser("u@example.com", tenant[0], tenant[1], false, orgAdmin, Set.of());
        return new BriefingContext(node, user, tenant[0], tenant[1],
                new BriefingContext.Window(DateTime.now().minusHours(1), DateTime.now().plusMinutes(1)), List.of(tap));
    }

    /**
     * An enabled network expecting channel 36 with a pending client, a tap scanning only channel 1
     * and a pending SSID.
     */
    private static UUID[] rows(TormeraNode node, UUID networkUuid, UUID tap) throws Exception {
        // A fresh tenant per call keeps the counts below separate from other tests.
        UUID[] tenant = Program.tenant();
        node.getDatabase().useHandle(h -> {
            // Enabled network "office" with detection of unexpected channels, similar-looking
            // SSIDs and SSID substrings on, unexpected BSSID off, and client monitoring on.
            long network = h.createQuery("INSERT INTO dot11_monitored_networks(uuid, organization_id, tenant_id, ssid, " +
                            "is_enabled, enabled_unexpected_bssid, enabled_unexpected_channel, enabled_unexpected_security_suites, " +
                            "enabled_unexpected_fingerprint, enabled_unexpected_signal_tracks, enabled_disco_monitor, " +
                            "enabled_channel_switch_monitor, enabled_multiple_channels, enabled_similar_looking_ssid, " +
                            "enabled_ssid_substring, enabled_client_monitoring, enabled_client_eventing, " +
                            "detection_config_channel_switch_burst_threshold) " +
                            "VALUES(?, ?, ?, 'office', true, false, true, false, false, false, false, false, false, true, true, " +
                            "true, false, 5) RETURNING id")
                    .bind(0, networkUuid).bind(1, tenant[0]).bind(2, tenant[1]).mapTo(Long.class).one();
            // Raised in the window and quiet since; the BSSID alert's detection is switched off.
            h.execute("INSERT INTO detection_alerts(uuid, organization_id, tenant_id, dot11_monitored_network_id, " +
                    "detection_type, subsystem, details, created_at, last_seen) VALUES(?, ?, ?, ?, 'DOT11_MONITOR_CHANNEL', " +
                    "'DOT11', '', NOW() - interval '30 minutes', NOW() - interval '20 minutes'), (?, ?, ?, ?, " +
                    "'DOT11_MONITOR_BSSID', 'DOT11', '', NOW() - interval '30 minutes', NOW())",
                    UUID.randomUUID(), tenant[0], tenant[1], networkUuid, UUID.randomUUID(), tenant[0], tenant[1], networkUuid);
            h.execute("INSERT INTO dot11_monitored_networks_channels(monitored_network_id, uuid, frequency) VALUES(?, ?, 5180)",
                    network, UUID.randomUUID());
            // A client of the network that the briefing reports as waiting for approval.
            h.execute("INSERT INTO dot11_known_clients(uuid, monitored_network_id, mac, first_seen, last_seen) " +
                    "VALUES(?, ?, 'AA:BB:CC:DD:EE:FF', NOW(), NOW())", UUID.randomUUID(), network);
            // Its first sighting a day ago lies before the window, hence "0 of them first seen".
            h.execute("INSERT INTO dot11_known_networks(uuid, organization_id, tenant_id, ssid, first_seen, last_seen) " +
                    "VALUES(?, ?, ?, 'cafe', NOW() - interval '1 day', NOW())", UUID.randomUUID(), tenant[0], tenant[1]);
            h.execute("INSERT INTO tap_dot11_frequencies(tap_uuid, frequency, channel_widths) VALUES(?, 2412, '{HT20}')", tap);
            // One BSSID with two SSIDs and one deauthentication row of 4 frames. These give the
            // activity counts 1, 2 and 4 below.
            long bssid = h.createQuery("INSERT INTO dot11_bssids(tap_uuid, bssid, created_at) " +
                    "VALUES(?, 'AA:BB:CC:00:00:01', NOW()) RETURNING id").bind(0, tap).mapTo(Long.class).one();
            h.execute("INSERT INTO dot11_ssids(bssid_id, ssid) VALUES(?, 'office'), (?, 'guest')", bssid, bssid);
            h.execute("INSERT INTO dot11_disco_frames(tap_uuid, disco_type, bssid, transmitter, receiver, frame_count, " +
                    "created_at) VALUES(?, 'DEAUTHENTICATION', 'AA:BB:CC:00:00:01', 'AA:BB:CC:00:00:01', " +
                    "'FF:FF:FF:FF:FF:FF', 4, NOW())", tap);
        });
        return tenant;
    }

    @Test
    @SuppressWarnings("unchecked")
    void briefsTheWifiOfATenant() throws Exception {
        TormeraNode node = Program.node();
        UUID network = UUID.randomUUID();
        UUID tap = UUID.randomUUID();
        UUID[] tenant = rows(node, network, tap);

        Dot11Collector collector = node.getDot11Collector(context(node, tenant, tap, true));

        List<String> attention = collector.attention().stream().map(BriefingAttentionItemResponse::title).toList();
        // The four attention items, in the order the collector returns them.
        assertEquals(List.of("Network \"office\" alerted in this window", "1 client on \"office\" waits for approval",
                "1 SSID waits for approval",
                "No tap scans a channel expected for \"office\""), attention);
        // The channel alert was last seen 20 minutes ago, so it reads as quiet again. Only its
        // type is named, not the BSSID alert's.
        assertEquals("Quiet again now. Unexpected channel.", collector.attention().get(0).description());
        // The SSID was first seen before the window.
        assertEquals("0 of them first seen in this window.", collector.attention().get(2).description());
        assertEquals("Not scanned: channel 36 (5180 MHz). Unexpected activity there goes unnoticed.",
                collector.attention().get(3).description());

        // checks(null) is called with no argument value; the checks are read by position below.
        List<BriefingCheckResponse> checks = collector.checks(null);
        assertEquals("1 of 1 monitored network enabled", checks.get(0).title());
        assertEquals("OK", checks.get(1).status());
        // The network check's id is built from the network UUID.
        assertEquals("dot11_network_" + network, checks.get(1).id());
        assertEquals("1 monitored channel is not scanned by any tap", checks.get(2).title());
        assertEquals("Known network monitoring is off", checks.get(3).title());
        assertEquals("Client monitoring on 1 network", checks.get(4).title());

        Map<String, Object> activity = collector.activity();
        // Every row was written just now, so each count sits in the first bucket.
        assertEquals(1, ((List<BriefingHistogramBucketResponse>) activity.get("bssids")).get(0).count());
        assertEquals(2, ((List<BriefingHistogramBucketResponse>) activity.get("ssids")).get(0).count());
        assertEquals(4, ((List<BriefingHistogramBucketResponse>) activity.get("disco")).get(0).count());
    }

    @Test
    void withoutTheManagePermissionNothingOfMonitoringIsRead() throws Exception {
        TormeraNode node = Program.node();
        UUID tap = UUID.randomUUID();
        UUID[] tenant = rows(node, UUID.randomUUID(), tap);

        Dot11Collector collector = node.getDot11Collector(context(node, tenant, tap, false));

        // Without administrator rights or the manage permission, neither attention items nor
        // checks are produced from the same rows.
        assertTrue(collector.attention().isEmpty());
        assertTrue(collector.checks(null).isEmpty());
    }

    @Test
    void namesChannelsOfEveryBand() {
        // Frequencies from the 2.4, 5 and 6 GHz bands. 2484 MHz is channel 14, and 5955 MHz is
        // channel 1 of the 6 GHz band.
        assertEquals("channel 14 (2484 MHz)", Dot11Collector.describeFrequency(2484));
        assertEquals("channel 6 (2437 MHz)", Dot11Collector.describeFrequency(2437));
        assertEquals("channel 36 (5180 MHz)", Dot11Collector.describeFrequency(5180));
        assertEquals("channel 1 (5955 MHz)", Dot11Collector.describeFrequency(5955));
    }

}
