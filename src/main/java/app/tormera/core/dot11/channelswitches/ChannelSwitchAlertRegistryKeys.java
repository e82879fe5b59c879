/*
 * Declares the per-tenant channel switch alert settings as registry keys: whether only monitored
 * networks alert, the minimum signal strength difference of the signal mismatch detection, and
 * for the networks outside of monitored networks the burst threshold and one switch per rule. ALL
 * lists every key, which the configuration endpoint accepts.
 */
package app.tormera.core.dot11.channelswitches;

import app.tormera.plugin.RegistryKey;
import app.tormera.plugin.rest.configuration.ConfigurationEntryConstraint;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ChannelSwitchAlertRegistryKeys {

    public static final RegistryKey MONITORED_NETWORKS_ONLY = booleanKey(
            "dot11_channel_switch_alert_monitored_networks_only", false);

    public static final RegistryKey SIGNAL_MISMATCH_MINIMUM_DIFFERENCE = numberKey(
            "dot11_channel_switch_alert_signal_mismatch_minimum_difference", 1, 100, 15);

    public static final RegistryKey OTHER_NETWORKS_BURST_THRESHOLD = numberKey(
            "dot11_channel_switch_alert_other_networks_burst_threshold", 10, 1000, 50);

    // One switch per rule, all on by default.
    public static final Map<ChannelSwitchMonitorRule, RegistryKey> OTHER_NETWORKS_RULES = new EnumMap<>(ChannelSwitchMonitorRule.class);

    static {
        for (ChannelSwitchMonitorRule rule : ChannelSwitchMonitorRule.values()) {
            OTHER_NETWORKS_RULES.put(rule, booleanKey(
                    "dot11_channel_switch_alert_other_networks_" + rule.name().toLowerCase() + "_enabled", true));
        }
    }

    public static final RegistryKey[] ALL = all();

    private static RegistryKey[] all() {
        final List<RegistryKey> all = new ArrayList<>(List.of(MONITORED_NETWORKS_ONLY, SIGNAL_MISMATCH_MINIMUM_DIFFERENCE,
                OTHER_NETWORKS_BURST_THRESHOLD));
        all.addAll(OTHER_NETWORKS_RULES.values());
        return all.toArray(new RegistryKey[0]);
    }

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
