/*
 * Declares the runtime-configurable settings for Ethernet reconnaissance detection as registry
 * keys. These cover per-protocol source toggles, fingerprinting, external source and target
 * inclusion, detection thresholds, retention and alerting. Every key is built by one of two
 * private factories, which attach a single constraint and store the default as a string. Booleans
 * get a simple boolean constraint, and numbers get a min/max range constraint with a default that
 * lies inside it.
 */
package app.tormera.core.ethernet.recon;

import app.tormera.plugin.RegistryKey;
import app.tormera.plugin.rest.configuration.ConfigurationEntryConstraint;

import java.util.ArrayList;
import java.util.Optional;

public class ReconRegistryKeys {

    public static final RegistryKey DETECTION_ENABLED = booleanKey(
            "ethernet_recon_detection_enabled", true);
    public static final RegistryKey SOURCE_TCP_ENABLED = booleanKey(
            "ethernet_recon_source_tcp_enabled", true);
    public static final RegistryKey SOURCE_UDP_ENABLED = booleanKey(
            "ethernet_recon_source_udp_enabled", true);
    public static final RegistryKey SOURCE_ARP_ENABLED = booleanKey(
            "ethernet_recon_source_arp_enabled", true);
    public static final RegistryKey SOURCE_ICMP_ENABLED = booleanKey(
            "ethernet_recon_source_icmp_enabled", true);
    public static final RegistryKey SOURCE_DNS_ENABLED = booleanKey(
            "ethernet_recon_source_dns_enabled", true);
    public static final RegistryKey FINGERPRINTING_ENABLED = booleanKey(
            "ethernet_recon_fingerprinting_enabled", true);
    public static final RegistryKey INCLUDE_EXTERNAL_SOURCES = booleanKey(
            "ethernet_recon_include_external_sources", false);
    public static final RegistryKey INCLUDE_EXTERNAL_TARGETS = booleanKey(
            "ethernet_recon_include_external_targets", false);
    /**
     * Range 5 to 1440 minutes, so the window can span at most a day; the default is 30.
     */
    public static final RegistryKey DETECTION_WINDOW_MINUTES = numberKey(
            "ethernet_recon_detection_window_minutes", 5, 1440, 30);
    /**
     * The upper bound 65535 equals the number of TCP/UDP port values, and the lower bound of 2
     * keeps a single port from counting as a scan.
     */
    public static final RegistryKey PORT_SCAN_MINIMUM_PORTS = numberKey(
            "ethernet_recon_port_scan_minimum_ports", 2, 65535, 10);
    public static final RegistryKey HOST_SWEEP_MINIMUM_HOSTS = numberKey(
            "ethernet_recon_host_sweep_minimum_hosts", 2, 1000000, 10);
    public static final RegistryKey ARP_SWEEP_MINIMUM_HOSTS = numberKey(
            "ethernet_recon_arp_sweep_minimum_hosts", 2, 1000000, 25);
    /**
     * A percentage from 0 to 100, with 50 as the default; 0 effectively removes the failure
     * requirement.
     */
    public static final RegistryKey MINIMUM_FAILURE_PERCENT = numberKey(
            "ethernet_recon_minimum_failure_percent", 0, 100, 50);
    public static final RegistryKey SCAN_RETENTION_TIME_DAYS = numberKey(
            "ethernet_recon_scan_retention_time_days", 1, 3650, 365);
    public static final RegistryKey SLOW_SCAN_ENABLED = booleanKey(
            "ethernet_recon_slow_scan_enabled", true);
    /**
     * Ranges from 1 to 90 days with a default of 7, which is separate from
     * SCAN_RETENTION_TIME_DAYS above.
     */
    public static final RegistryKey SLOW_SCAN_MEMORY_DAYS = numberKey(
            "ethernet_recon_slow_scan_memory_days", 1, 90, 7);
    public static final RegistryKey SLOW_SCAN_MINIMUM_TARGETS = numberKey(
            "ethernet_recon_slow_scan_minimum_targets", 2, 1000000, 25);
    public static final RegistryKey ALERT_ON_NEW_SCAN = booleanKey(
            "ethernet_recon_alert_on_new_scan", false);
    public static final RegistryKey ALERT_ON_NEW_FINGERPRINTING = booleanKey(
            "ethernet_recon_alert_on_new_fingerprinting", false);

    /**
     * Uses String.valueOf to store the default as text, so true becomes "true". The double-brace
     * initializer builds an anonymous ArrayList subclass holding exactly one constraint.
     */
    private static RegistryKey booleanKey(final String key, final boolean defaultValue) {
        return RegistryKey.create(
                key,
                Optional.of(new ArrayList<>() {{
                    add(ConfigurationEntryConstraint.createSimpleBooleanConstraint());
                }}),
                Optional.of(String.valueOf(defaultValue)),
                false
        );
    }

    /**
     * The default is not checked against min and max here, so each caller must pass a default
     * inside its own range; for example, 25 lies within 2..1000000.
     */
    private static RegistryKey numberKey(final String key, final int min, final int max, final int defaultValue) {
        return RegistryKey.create(
                key,
                Optional.of(new ArrayList<>() {{
                    add(ConfigurationEntryConstraint.createNumberRangeConstraint(min, max));
                }}),
                Optional.of(String.valueOf(defaultValue)),
                false
        );
    }

}
