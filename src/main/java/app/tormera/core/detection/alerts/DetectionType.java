/*
 * The kinds of detection that raise alerts, each with a title for people. The name is stored as
 * the detection_type of an alert.
 */
package app.tormera.core.detection.alerts;

/**
 * The constant's name() is what raiseAlert stores and what findUnresolved compares with
 * detection_type. Renaming a constant leaves earlier alerts under the old text: new raises of the
 * renamed type no longer continue them, though DetectionAlertEntry still reads them as plain
 * strings.
 */
public enum DetectionType {

    // 802.11 monitored networks.
    DOT11_MONITOR_BSSID("Unexpected BSSID"),
    DOT11_MONITOR_CHANNEL("Unexpected Channel"),
    DOT11_MONITOR_SECURITY_SUITE("Unexpected Security Suite"),
    DOT11_MONITOR_FINGERPRINT("Unexpected Fingerprint"),
    DOT11_MONITOR_SIGNAL_TRACK("Multiple Signal Tracks"),
    DOT11_MONITOR_SIMILAR_LOOKING_SSID("Similar Looking SSID"),
    DOT11_MONITOR_SSID_SUBSTRING("Forbidden SSID Substring"),
    DOT11_MONITOR_MULTIPLE_CHANNELS("BSSID on Multiple Channels"),
    DOT11_MONITOR_DISCO_ANOMALIES("Disconnection Anomalies"),
    DOT11_MONITOR_CHANNEL_SWITCH_ANOMALIES("Channel Switch Announcement Anomalies"),

    // 802.11 outside of monitored networks.
    DOT11_CHANNEL_SWITCH_ANOMALIES("Channel Switch Announcement Anomalies of Other Networks"),
    DOT11_UNAPPROVED_CLIENT("Unapproved Client"),
    DOT11_UNKNOWN_SSID("Unknown SSID"),

    // Ethernet spoofing.
    SPOOFING_ARP_NEW("ARP Spoofing"),
    SPOOFING_NDP_NEW("NDP Spoofing"),
    SPOOFING_DHCP_ROGUE_SERVER("Rogue DHCP Server"),
    SPOOFING_DHCP_PARAMETERS_CHANGED("DHCP Parameters Changed"),
    SPOOFING_RA_ROGUE_ROUTER("Rogue IPv6 Router"),
    SPOOFING_RA_PARAMETERS_CHANGED("Router Advertisement Parameters Changed"),
    SPOOFING_DNS_NEW("DNS Spoofing"),
    SPOOFING_NAME_RESOLUTION_POISONING("Name Resolution Poisoning"),

    // Ethernet DNS.
    DNS_TUNNEL("DNS Tunnel"),

    // Ethernet reconnaissance.
    RECON_SCAN("Network Reconnaissance"),

    // Assets.
    ASSETS_MAC_DUPLICATE("Duplicate MAC Address"),
    ASSETS_IDENTITY_CHANGED("Asset Identity Changed"),
    ASSETS_MAC_CHANGED("Asset MAC Address Changed");

    /**
     * The title is for display only; nothing in the alert tables stores or compares it, so it can
     * change without touching stored alerts.
     */
    private final String title;

    DetectionType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}
