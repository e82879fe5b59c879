/*
 * Declares the tenant configuration keys for DNS tunnel detection, each with a single boolean or
 * integer range constraint and a default value. Two private builders create them.
 */
package app.tormera.core.ethernet.dns.tunnels;

import app.tormera.plugin.RegistryKey;
import app.tormera.plugin.rest.configuration.ConfigurationEntryConstraint;

import java.util.ArrayList;
import java.util.Optional;

public class DnsTunnelRegistryKeys {

    /**
     * Detection is on unless a tenant turns it off.
     */
    public static final RegistryKey DETECTION_ENABLED = booleanKey(
            "ethernet_dns_tunnel_detection_enabled", true);

    /**
     * Length of the window that is evaluated, in minutes.
     */
    public static final RegistryKey DETECTION_WINDOW_MINUTES = numberKey(
            "ethernet_dns_tunnel_detection_window_minutes", 1, 1440, 10);

    /**
     * The minimum number of unique names to the same domain that defines a client as a possible DNS tunnel client.
     */
    public static final RegistryKey MINIMUM_DISTINCT_NAMES = numberKey(
            "ethernet_dns_tunnel_minimum_distinct_names", 1, 100000, 50);

    /**
     * Threshold for the average entropy (tenths) of the queried names to flag a pair as having high entropy.
     */
    public static final RegistryKey ENTROPY_THRESHOLD_TENTHS = numberKey(
            "ethernet_dns_tunnel_entropy_threshold_tenths", 1, 80, 35);

    /**
     * Threshold for the average subdomain length in characters to flag a pair as having long names.
     */
    public static final RegistryKey NAME_LENGTH_THRESHOLD = numberKey(
            "ethernet_dns_tunnel_name_length_threshold", 1, 253, 30);

    /**
     * Threshold for the share of unusual record types (values are percentages).
     */
    public static final RegistryKey RECORD_TYPE_SHARE_THRESHOLD = numberKey(
            "ethernet_dns_tunnel_record_type_share_threshold", 1, 100, 50);

    /**
     * Retention time of findings, in days.
     */
    public static final RegistryKey RETENTION_TIME_DAYS = numberKey(
            "ethernet_dns_tunnel_retention_time_days", 1, 3650, 365);

    /**
     * Off by default, so the detector raises no finding alerts until a tenant turns this on.
     */
    public static final RegistryKey ALERT_ON_NEW = booleanKey(
            "ethernet_dns_tunnel_alert_on_new", false);

    /**
     * Double-brace initialization builds an anonymous ArrayList subclass that holds only the
     * boolean constraint; the default is stored as "true" or "false".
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
     * Example: the detection window uses min 1, max 1440 and default 10, stored as the string "10"
     * and constrained to the range from 1 to 1440.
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
