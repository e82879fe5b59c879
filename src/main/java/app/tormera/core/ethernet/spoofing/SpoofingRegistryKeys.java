/*
 * Declares the spoofing-detection settings for ARP, DHCP, name resolution and DNS as registry
 * keys, each built by one of two private factories that attach a single validation constraint and
 * a default value. Boolean switches get the simple boolean constraint, and numeric settings get a
 * number-range constraint built from their min and max. The constants are static finals
 * initialised in declaration order when the class loads, and they call the static factory methods
 * from those initialisers. Defaults go through String.valueOf, so they are stored as text such as
 * "true" or "10".
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.plugin.RegistryKey;
import app.tormera.plugin.rest.configuration.ConfigurationEntryConstraint;

import java.util.ArrayList;
import java.util.Optional;

public class SpoofingRegistryKeys {

    public static final RegistryKey ARP_DETECTION_ENABLED = booleanKey("ethernet_spoofing_arp_detection_enabled", true);

    /**
     * Detection windows are capped at 1440 minutes, one full day; ARP uses a 10-minute window
     * unless reconfigured.
     */
    public static final RegistryKey ARP_DETECTION_WINDOW_MINUTES = numberKey(
            "ethernet_spoofing_arp_detection_window_minutes", 1, 1440, 10
    );

    /**
     * The owner lookback is bounded to 1 through 720 hours (30 days), defaulting to one day.
     */
    public static final RegistryKey ARP_OWNER_LOOKBACK_HOURS = numberKey(
            "ethernet_spoofing_arp_owner_lookback_hours", 1, 720, 24
    );

    public static final RegistryKey ARP_MINIMUM_CLAIMS = numberKey(
            "ethernet_spoofing_arp_minimum_claims", 1, 1000000, 3
    );

    /**
     * Retention is limited to 1 through 3650 days, defaulting to 365; DHCP, name resolution and
     * DNS retention use the same bounds.
     */
    public static final RegistryKey ARP_RETENTION_TIME_DAYS = numberKey(
            "ethernet_spoofing_arp_retention_time_days", 1, 3650, 365
    );

    public static final RegistryKey DHCP_DETECTION_ENABLED = booleanKey("ethernet_spoofing_dhcp_detection_enabled", true);

    /**
     * Unlike every other numeric key here, this range starts at 0, so a learning period of zero
     * hours passes validation.
     */
    public static final RegistryKey DHCP_LEARNING_PERIOD_HOURS = numberKey(
            "ethernet_spoofing_dhcp_learning_period_hours", 0, 720, 24
    );

    public static final RegistryKey DHCP_DETECTION_WINDOW_MINUTES = numberKey(
            "ethernet_spoofing_dhcp_detection_window_minutes", 1, 1440, 60
    );

    public static final RegistryKey DHCP_RETENTION_TIME_DAYS = numberKey(
            "ethernet_spoofing_dhcp_retention_time_days", 1, 3650, 365
    );

    public static final RegistryKey NAMERES_DETECTION_ENABLED = booleanKey(
            "ethernet_spoofing_nameres_detection_enabled", true
    );

    public static final RegistryKey NAMERES_DETECTION_WINDOW_MINUTES = numberKey(
            "ethernet_spoofing_nameres_detection_window_minutes", 1, 1440, 15
    );

    /**
     * LLMNR and NBT-NS thresholds default to 3 names, while the mDNS threshold below defaults to
     * 5; all three share the 1 to 100000 range.
     */
    public static final RegistryKey NAMERES_LLMNR_NAME_THRESHOLD = numberKey(
            "ethernet_spoofing_nameres_llmnr_name_threshold", 1, 100000, 3
    );

    public static final RegistryKey NAMERES_NBTNS_NAME_THRESHOLD = numberKey(
            "ethernet_spoofing_nameres_nbtns_name_threshold", 1, 100000, 3
    );

    public static final RegistryKey NAMERES_MDNS_NAME_THRESHOLD = numberKey(
            "ethernet_spoofing_nameres_mdns_name_threshold", 1, 100000, 5
    );

    public static final RegistryKey NAMERES_RETENTION_TIME_DAYS = numberKey(
            "ethernet_spoofing_nameres_retention_time_days", 1, 3650, 365
    );

    /**
     * Response retention shares the 1 to 3650 range but defaults to a single day, unlike the
     * 365-day default of the other retention keys.
     */
    public static final RegistryKey NAMERES_RESPONSES_RETENTION_TIME_DAYS = numberKey(
            "ethernet_spoofing_nameres_responses_retention_time_days", 1, 3650, 1
    );

    public static final RegistryKey DNS_DETECTION_ENABLED = booleanKey("ethernet_spoofing_dns_detection_enabled", true);

    public static final RegistryKey DNS_DETECTION_WINDOW_MINUTES = numberKey(
            "ethernet_spoofing_dns_detection_window_minutes", 1, 1440, 10
    );

    public static final RegistryKey DNS_OWNER_LOOKBACK_HOURS = numberKey(
            "ethernet_spoofing_dns_owner_lookback_hours", 1, 720, 24
    );

    public static final RegistryKey DNS_MINIMUM_FORGED_REPLIES = numberKey(
            "ethernet_spoofing_dns_minimum_forged_replies", 1, 100000, 3
    );

    public static final RegistryKey DNS_RETENTION_TIME_DAYS = numberKey(
            "ethernet_spoofing_dns_retention_time_days", 1, 3650, 365
    );

    /**
     * Each alert-on key defaults to false, whereas each detection-enabled key defaults to true, so
     * detection runs by default but these alerts start off.
     */
    public static final RegistryKey ARP_ALERT_ON_NEW = booleanKey("ethernet_spoofing_arp_alert_on_new", false);

    public static final RegistryKey DHCP_ALERT_ON_ROGUE_SERVER = booleanKey(
            "ethernet_spoofing_dhcp_alert_on_rogue_server", false
    );

    public static final RegistryKey DHCP_ALERT_ON_PARAMETERS_CHANGED = booleanKey(
            "ethernet_spoofing_dhcp_alert_on_parameters_changed", false
    );

    public static final RegistryKey NAMERES_ALERT_ON_NEW = booleanKey(
            "ethernet_spoofing_nameres_alert_on_new", false
    );

    public static final RegistryKey DNS_ALERT_ON_NEW = booleanKey("ethernet_spoofing_dns_alert_on_new", false);

    /**
     * Builds a key whose only constraint is the simple boolean one; the double-brace initialiser
     * creates an anonymous ArrayList subclass and fills it in its instance initialiser. The last
     * argument to create is false for every key built here.
     */
    private static RegistryKey booleanKey(String key, boolean defaultValue) {
        return RegistryKey.create(key, Optional.of(new ArrayList<ConfigurationEntryConstraint>() {{
                    add(ConfigurationEntryConstraint.createSimpleBooleanConstraint());
                }}), Optional.of(String.valueOf(defaultValue)), false
        );
    }

    /**
     * Same pattern with a number-range constraint; the anonymous list can capture min and max
     * because they are effectively final. Example: numberKey(name, 1, 1440, 10) yields a 1 to 1440
     * range constraint and the default text "10".
     */
    private static RegistryKey numberKey(String key, int min, int max, int defaultValue) {
        return RegistryKey.create(key, Optional.of(new ArrayList<ConfigurationEntryConstraint>() {{
                    add(ConfigurationEntryConstraint.createNumberRangeConstraint(min, max));
                }}), Optional.of(String.valueOf(defaultValue)), false
        );
    }

}
