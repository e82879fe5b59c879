/*
 * Inserts taps, channel switch announcements and beacon rows straight into the database for the
 * channel switch tests. It returns the generated ids that tests then update or look up. The fixed
 * column values chosen here feed the numbers the tests expect.
 */
package app.tormera.core.dot11.channelswitches;

import app.tormera.core.TormeraNode;
import org.joda.time.DateTime;

import java.sql.Timestamp;
import java.util.UUID;

/*
 * Test helper: taps and announcement rows as a tap's data lands in dot11_channel_switches.
 */
final class ChannelSwitches {

    private ChannelSwitches() {
    }

    /**
     * The tap gets no location, so alerts raised for it are found with a null location.
     */
    static UUID tap(TormeraNode node, UUID organizationId, UUID tenantId) {
        UUID uuid = UUID.randomUUID();
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO taps(uuid, organization_id, tenant_id, name) " +
                "VALUES(?, ?, ?, 'tap')", uuid, organizationId, tenantId));
        return uuid;
    }

    // An announcement in beacons of channel 1 for channel 36, at the given rate, with the tap's anomalies.
    static long announcement(TormeraNode node, UUID tap, String bssid, String ssid, int peak, String outcome,
                             DateTime at, String... anomalies) {
        // frame_count is fixed at 100, which the resource test reads back as mismatch_frames;
        // anomalies are bound as a string array and outcome may be null.
        return node.getDatabase().withHandle(handle -> handle.createUpdate("INSERT INTO dot11_channel_switches(tap_uuid, " +
                        "bssid, ssid, frame_type, announcement_type, switch_mode, frequency, new_channel, new_frequency, " +
                        "count_min, count_max, frame_count, peak_frames_per_second, anomalies, outcome, created_at) " +
                        "VALUES(:tap, :bssid, :ssid, 'BEACON', 'CSA', 1, 2412, 36, 5180, 0, 10, 100, :peak, :anomalies, " +
                        ":outcome, :at)")
                .bind("tap", tap).bind("bssid", bssid).bind("ssid", ssid).bind("peak", peak)
                .bind("anomalies", anomalies).bind("outcome", outcome).bind("at", new Timestamp(at.getMillis()))
                .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one());
    }

    // A beacon record of the access point as taps store them: BSSID, SSID and the channel it was heard on.
    static void beacon(TormeraNode node, UUID tap, String bssid, int frequency, int signal, DateTime at) {
        node.getDatabase().useHandle(handle -> {
            // Each insert returns its generated id, so the SSID row links to the BSSID row and the
            // channel row links to the SSID.
            long bssidId = handle.createUpdate("INSERT INTO dot11_bssids(tap_uuid, bssid, signal_strength_average, created_at) " +
                            "VALUES(:tap, :bssid, :signal, :at)")
                    .bind("tap", tap).bind("bssid", bssid).bind("signal", signal).bind("at", new Timestamp(at.getMillis()))
                    .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
            long ssidId = handle.createUpdate("INSERT INTO dot11_ssids(bssid_id, ssid) VALUES(:id, 'net')")
                    .bind("id", bssidId).executeAndReturnGeneratedKeys("id").mapTo(Long.class).one();
            // frame_count 20 is the number the resource test expects as comparable_beacons.
            handle.execute("INSERT INTO dot11_channels(ssid_id, frequency, frame_count, signal_strength_average) " +
                    "VALUES(?, ?, 20, ?)", ssidId, frequency, signal);
        });
    }

}
