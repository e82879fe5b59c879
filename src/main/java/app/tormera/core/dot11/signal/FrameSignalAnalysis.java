/*
 * SQL pieces shared by the queries that compare the signal strength of frames with the beacons of
 * the access point they name: the beacon records of a tap, BSSID and frequency (taps store them
 * per SSID and channel in dot11_channels), whether a signal lies outside the beacons' range, and
 * whether a frame record is a mismatch. Statements using them bind :reference_from,
 * :reference_to and :minimum_difference.
 */
package app.tormera.core.dot11.signal;

public class FrameSignalAnalysis {

    /**
     * A CTE named beacons (tap_uuid, bssid, frequency, created_at, signal_strength, frames) over
     * the beacon records in [:reference_from, :reference_to). The condition names the tap and
     * BSSID columns as {tap} and {bssid}.
     */
    public static String beaconsCte(String condition) {
        return "beacons AS (SELECT b.tap_uuid, b.bssid, c.frequency, b.created_at, "
                + "c.signal_strength_average AS signal_strength, c.frame_count AS frames "
                + "FROM dot11_bssids b JOIN dot11_ssids s ON s.bssid_id = b.id "
                + "JOIN dot11_channels c ON c.ssid_id = s.id "
                + "WHERE " + condition.replace("{tap}", "b.tap_uuid").replace("{bssid}", "b.bssid")
                + " AND b.created_at >= :reference_from AND b.created_at < :reference_to "
                + "AND c.signal_strength_average IS NOT NULL AND c.frame_count > 0)";
    }

    /**
     * True when the signal lies at least :minimum_difference below the weakest or above the
     * strongest beacon; reference names the relation with reference_min and reference_max.
     */
    public static String outsideSql(String signal, String reference) {
        return "(" + signal + " <= " + reference + ".reference_min - :minimum_difference OR "
                + signal + " >= " + reference + ".reference_max + :minimum_difference)";
    }

    /**
     * A frame record is a mismatch when any of its frames lie outside.
     */
    public static String mismatchSql(String outsideFrames, String frames) {
        return "(" + frames + " > 0 AND " + outsideFrames + " > 0)";
    }

}
