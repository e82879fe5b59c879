/*
 * Holds one tenant's detection settings as DiscoAnomalies.getConfiguration reads them, which
 * passes registry values to the constructor by position, so component order must match that call.
 * Boolean components switch detections and options on or off; int components are minimum counts or
 * differences read through intValue.
 */
package app.tormera.core.dot11.disco;

/**
 * The snapshot of all 802.11 disconnection anomaly detection settings for one tenant.
 */
public record DiscoDetectionConfiguration(
        boolean monitoredNetworksOnly,

        // Unprotected frames
        boolean unprotectedFrameEnabled,
        boolean unprotectedFrameIgnoreMissingState,

        // Mirrored frames
        boolean mirroredFramesEnabled,

        // Repeated frames
        boolean repeatedFramesEnabled,
        boolean repeatedFramesIgnoreMissingState,
        int repeatedFramesMinimumSequenceNumbers,
        int repeatedFramesMinimumFrames,

        // Signal mismatch
        boolean signalMismatchEnabled,
        int signalMismatchMinimumDifference,

        // Authentication flood
        boolean authenticationFloodEnabled,
        int authenticationFloodMinimumTransmitters,

        // EAPoL flood
        boolean eapolFloodEnabled,
        int eapolFloodMinimumFrames,

        // EAP failure
        boolean eapFailureEnabled,
        int eapFailureMinimumFailures,

        // Frame overflow
        boolean frameOverflowEnabled
) {

    /** True if at least one detection is enabled. */
    public boolean anyEnabled() {
        // Only the eight detection switches count: with all of them false, a true
        // monitoredNetworksOnly or ignore-missing-state flag still yields false, and the int
        // thresholds play no part.
        return unprotectedFrameEnabled
                || mirroredFramesEnabled
                || repeatedFramesEnabled
                || signalMismatchEnabled
                || authenticationFloodEnabled
                || eapolFloodEnabled
                || eapFailureEnabled
                || frameOverflowEnabled;
    }

}
