/*
 * The classes of connection frames that taps store in dot11_connection_frames.frame_type:
 * authentication and (re)association frames, the four EAPOL key handshake messages, EAPOL start
 * and logoff, and EAP failures.
 */
package app.tormera.core.dot11.disco;

public enum ConnectionFrameType {

    AUTHENTICATION,
    ASSOCIATION_REQUEST,
    ASSOCIATION_RESPONSE,
    REASSOCIATION_REQUEST,
    REASSOCIATION_RESPONSE,
    HANDSHAKE_1,
    HANDSHAKE_2,
    HANDSHAKE_3,
    HANDSHAKE_4,
    EAPOL_START,
    EAPOL_LOGOFF,
    EAP_FAILURE

}
