/*
 * The ways an announcement makes the channel switch monitor alert. Each can be disabled, per
 * monitored network (detection_config_channel_switch_disabled_rules, comma separated names) and for
 * the other networks of a tenant (ChannelSwitchAlertRegistryKeys).
 */
package app.tormera.core.dot11.channelswitches;

import jakarta.annotation.Nullable;

import java.util.EnumSet;
import java.util.Set;

public enum ChannelSwitchMonitorRule {

    INVALID_CHANNEL,
    REPEATED_TIMESTAMP,
    TIMESTAMP_MISMATCH,
    INTERLEAVED_BEACONS,
    SIGNAL_MISMATCH,
    BURST_RATE,
    NOT_FOLLOWED;

    /**
     * The rules named in a comma separated list, without regard to case. Empty names and names of
     * no rule are skipped, so null or "" disables nothing.
     */
    public static Set<ChannelSwitchMonitorRule> parse(@Nullable String rules) {
        final Set<ChannelSwitchMonitorRule> result = EnumSet.noneOf(ChannelSwitchMonitorRule.class);
        if (rules == null) {
            return result;
        }
        for (String name : rules.split(",")) {
            for (ChannelSwitchMonitorRule rule : values()) {
                if (rule.name().equalsIgnoreCase(name.trim())) {
                    result.add(rule);
                }
            }
        }
        return result;
    }

}
