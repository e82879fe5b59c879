/*
 * Names of the timers in the node's metric registry that the detectors and monitors record their
 * runs under.
 */
package app.tormera.core.util;

/**
 * Holds only string constants, each a dotted timer name whose first segment groups it by area:
 * ethernet for DNS tunnel and spoofing detection, assets.identity for identity checks, and dot11
 * for WiFi anomaly detection and channel monitoring.
 */
public class MetricNames {

    public static final String DNS_TUNNEL_DETECTION_RUN_TIMER = "ethernet.dns.tunnels.detection.run";

    /**
     * The four spoofing timers differ only in the protocol segment: arp, dhcp, dns and nameres.
     */
    public static final String SPOOFING_ARP_DETECTION_RUN_TIMER = "ethernet.spoofing.arp.detection.run";
    public static final String SPOOFING_DHCP_DETECTION_RUN_TIMER = "ethernet.spoofing.dhcp.detection.run";
    public static final String SPOOFING_DNS_DETECTION_RUN_TIMER = "ethernet.spoofing.dns.detection.run";
    public static final String SPOOFING_NAMERES_DETECTION_RUN_TIMER = "ethernet.spoofing.nameres.detection.run";

    public static final String IDENTITY_DUPLICATE_MAC_DETECTION_RUN_TIMER = "assets.identity.duplicate_mac.detection.run";
    public static final String IDENTITY_CHANGE_DETECTION_RUN_TIMER = "assets.identity.change.detection.run";
    public static final String IDENTITY_SUCCESSOR_DETECTION_RUN_TIMER = "assets.identity.successor.detection.run";

    /**
     * Suffixes differ within dot11 (anomaly_detection.run versus monitoring.*.run), so these names
     * cannot be built from one pattern.
     */
    public static final String DOT11_DISCO_ANOMALY_DETECTION_RUN_TIMER = "dot11.disco.anomaly_detection.run";
    public static final String DOT11_CHANNEL_SWITCH_MONITOR_RUN_TIMER = "dot11.monitoring.channel_switches.run";
    public static final String DOT11_MULTIPLE_CHANNELS_MONITOR_RUN_TIMER = "dot11.monitoring.multiple_channels.run";

}
