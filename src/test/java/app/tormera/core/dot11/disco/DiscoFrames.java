/*
 * Writes the database rows the disco tests start from: a fresh organization and tenant with one
 * tap, monitored networks with a BSSID, beacon records with security settings, and
 * deauthentication and connection frames. Every frame row uses the BSSID constant as its bssid, so
 * one access point ties frames, beacons and monitored networks together. count runs a one-value
 * query for assertions.
 */
package app.tormera.core.dot11.disco;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import org.joda.time.DateTime;

import java.util.UUID;

/*
 * Test helper: a tenant with a tap, a monitored network, and rows as a tap stores them.
 */
final class DiscoFrames {

    static final String BSSID = "00:11:22:33:44:55";
    static final String CLIENT = "02:00:00:00:00:01";

    /**
     * Identifiers of one test tenant and its tap; the tap UUID is random and is inserted by
     * tenant.
     */
    record Tenant(UUID organizationId, UUID tenantId, UUID tap) {
    }

    private DiscoFrames() {
    }

    /**
     * Program.tenant supplies the organization and tenant ids in that order; the tap row has no
     * location.
     */
    static Tenant tenant(TormeraNode node) throws Exception {
        UUID[] t = Program.tenant();
        Tenant tenant = new Tenant(t[0], t[1], UUID.randomUUID());
        node.getDatabase().useHandle(handle -> handle.execute("INSERT INTO taps(uuid, organization_id, tenant_id, " +
                "name) VALUES(?, ?, ?, 'tap')", tenant.tap(), tenant.organizationId(), tenant.tenantId()));
        return tenant;
    }

    /**
     * Creates the network with RETURNING id, then links the BSSID to it in a second insert on the
     * same handle.
     */
    static void monitoredNetwork(TormeraNode node, Tenant t, String ssid, String bssid) {
        node.getDatabase().useHandle(handle -> {
            long id = handle.createQuery("INSERT INTO dot11_monitored_networks(organization_id, tenant_id, ssid) " +
                            "VALUES(:o, :t, :ssid) RETURNING id")
                    .bind("o", t.organizationId()).bind("t", t.tenantId()).bind("ssid", ssid)
                    .mapTo(Long.class).one();
            handle.execute("INSERT INTO dot11_monitored_networks_bssids(monitored_network_id, bssid) VALUES(?, ?)",
                    id, bssid);
        });
    }

    // An access point with its SSID and beacons on 2412 MHz at the signal strength.
    static void accessPoint(TormeraNode node, UUID tap, String bssid, String security, int signal, DateTime at) {
        node.getDatabase().useHandle(handle -> {
            // Each insert returns its id, so the SSID row links to the BSSID row and the channel
            // row links to the SSID.
            long bssidId = handle.createQuery("INSERT INTO dot11_bssids(tap_uuid, bssid, signal_strength_average, " +
                            "created_at) VALUES(:tap, :bssid, :signal, :at) RETURNING id")
                    .bind("tap", tap).bind("bssid", bssid).bind("signal", signal).bind("at", at)
                    .mapTo(Long.class).one();
            // The SSID is always office; security is cast to jsonb, so it must be valid JSON.
            long ssidId = handle.createQuery("INSERT INTO dot11_ssids(bssid_id, ssid, security_settings) " +
                            "VALUES(:id, 'office', CAST(:security AS jsonb)) RETURNING id")
                    .bind("id", bssidId).bind("security", security)
                    .mapTo(Long.class).one();
            // The channel row holds 100 frames at the same signal as the BSSID average.
            handle.execute("INSERT INTO dot11_channels(ssid_id, frequency, frame_count, signal_strength_average) " +
                    "VALUES(?, 2412, 100, ?)", ssidId, signal);
        });
    }

    // Unprotected deauthentication frames of the pair on 2412 MHz.
    static void deauth(TormeraNode node, UUID tap, String transmitter, String receiver, int reasonCode,
                       int frames, int signal, DateTime at) {
        // The bssid column is the BSSID constant whatever transmitter is passed; first_seen,
        // last_seen and created_at all take the one time.
        node.getDatabase().useHandle(handle -> handle.createUpdate("INSERT INTO dot11_disco_frames(tap_uuid, " +
                        "disco_type, bssid, transmitter, receiver, reason_code, frequency, frame_count, " +
                        "signal_strength_average, first_seen, last_seen, created_at) VALUES(:tap, 'DEAUTHENTICATION', " +
                        ":bssid, :transmitter, :receiver, :reason, 2412, :frames, :signal, :at, :at, :at)")
                .bind("tap", tap).bind("bssid", BSSID).bind("transmitter", transmitter).bind("receiver", receiver)
                .bind("reason", reasonCode).bind("frames", frames).bind("signal", signal).bind("at", at)
                .execute());
    }

    static void connectionFrame(TormeraNode node, UUID tap, String type, String transmitter, String receiver,
                                DateTime at) {
        // Writes a single frame of the given type, with the BSSID constant and one time for all
        // three timestamps.
        node.getDatabase().useHandle(handle -> handle.createUpdate("INSERT INTO dot11_connection_frames(tap_uuid, " +
                        "frame_type, bssid, transmitter, receiver, frame_count, first_seen, last_seen, created_at) " +
                        "VALUES(:tap, :type, :bssid, :transmitter, :receiver, 1, :at, :at, :at)")
                .bind("tap", tap).bind("type", type).bind("bssid", BSSID).bind("transmitter", transmitter)
                .bind("receiver", receiver).bind("at", at)
                .execute());
    }

    /**
     * Binds args by position, in order, to the query's placeholders and returns its single long,
     * such as a COUNT(*).
     */
    static long count(TormeraNode node, String sql, Object... args) {
        return node.getDatabase().withHandle(handle -> {
            var query = handle.createQuery(sql);
            for (int i = 0; i < args.length; i++) {
                query.bind(i, args[i]);
            }
            return query.mapTo(Long.class).one();
        });
    }

}
