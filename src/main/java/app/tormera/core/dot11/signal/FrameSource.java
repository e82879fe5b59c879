/*
 * The recorded frames whose signal strength the shared signal endpoints compare with the beacons
 * of the access point they name.
 */
package app.tormera.core.dot11.signal;

public enum FrameSource {

    CHANNEL_SWITCH

}
