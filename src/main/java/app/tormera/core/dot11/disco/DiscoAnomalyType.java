/*
 * The kinds of disconnection anomalies the detection records, one per rule of
 * DiscoAnomalyDetector, each with the title shown to users and put into alerts. The enum names are
 * stored in dot11_disco_anomalies.anomaly_type.
 */
package app.tormera.core.dot11.disco;

public enum DiscoAnomalyType {

    UNPROTECTED_FRAME("Unprotected frame on protected network"),
    MIRRORED_FRAMES("Frames in both directions"),
    REPEATED_FRAMES("Repeated transmissions"),
    SIGNAL_MISMATCH("Signal strength mismatch"),
    AUTHENTICATION_FLOOD("Authentication flood"),
    EAPOL_FLOOD("EAPOL flood"),
    EAP_FAILURE("Unexpected EAP failure"),
    FRAME_OVERFLOW("Too many different frames");

    private final String title;

    DiscoAnomalyType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}
