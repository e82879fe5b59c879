/*
 * Declares the per-tenant known SSIDs monitoring settings as registry keys: whether it runs,
 * whether hidden access points are recorded too, how long a new SSID must dwell before it is
 * listed, and whether new SSIDs raise alerts. ALL lists every key.
 */
package app.tormera.core.dot11.monitoring.ssids;

import app.tormera.plugin.RegistryKey;
import app.tormera.plugin.rest.configuration.ConfigurationEntryConstraint;

import java.util.ArrayList;
import java.util.Optional;

public class KnownSSIDsRegistryKeys {

    public static final RegistryKey IS_ENABLED = booleanKey("dot11_known_ssids_enabled", false);

    public static final RegistryKey HIDDEN_ACCESS_POINTS_ENABLED = booleanKey(
            "dot11_known_ssids_hidden_access_points_enabled", false);

    public static final RegistryKey DWELL_TIME_MINUTES = numberKey("dot11_known_ssids_dwell_time_minutes", 1, 1440, 15);

    public static final RegistryKey EVENTING_ENABLED = booleanKey("dot11_known_ssids_eventing_enabled", true);

    public static final RegistryKey[] ALL = {IS_ENABLED, HIDDEN_ACCESS_POINTS_ENABLED, DWELL_TIME_MINUTES, EVENTING_ENABLED};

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
