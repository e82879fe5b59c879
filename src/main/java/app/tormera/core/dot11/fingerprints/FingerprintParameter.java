/*
 * The parameters of a WiFi fingerprint, in the order they are hashed and shared. Each has a
 * stable id (JSON keys, shareable text), a title, and a limit on its decoded bytes. Flags are
 * single bytes read as yes/no.
 */
package app.tormera.core.dot11.fingerprints;

public enum FingerprintParameter {

    INFRASTRUCTURE_TYPE("infrastructure_type", "Infrastructure Type", 1, false),
    PRIVACY("privacy", "Privacy", 1, true),
    SHORT_PREAMBLE("short_preamble", "Short Preamble", 1, true),
    SHORT_SLOT_TIME("short_slot_time", "Short Slot Time", 1, true),
    WMM("wmm", "WMM", 1, true),
    SUPPORTED_RATES("supported_rates", "Supported Rates", 255, false),
    EXTENDED_SUPPORTED_RATES("extended_supported_rates", "Extended Supported Rates", 255, false),
    HT_CAPABILITIES("ht_capabilities", "HT Capabilities", 255, false),
    EXTENDED_CAPABILITIES("extended_capabilities", "Extended Capabilities", 255, false),
    SECURITY("security", "Security", FingerprintParameters.MAX_SIZE, false);

    private final String id;
    private final String title;
    private final int maxLength;
    private final boolean flag;

    FingerprintParameter(String id, String title, int maxLength, boolean flag) {
        this.id = id;
        this.title = title;
        this.maxLength = maxLength;
        this.flag = flag;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    /** Maximum length of the value in bytes. */
    public int maxLength() {
        return maxLength;
    }

    public boolean isFlag() {
        return flag;
    }

}
