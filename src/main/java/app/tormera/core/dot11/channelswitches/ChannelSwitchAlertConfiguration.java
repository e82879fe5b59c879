/*
 * One tenant's channel switch alert settings, read from the registry values of the tenant, or the
 * keys' defaults where none is stored.
 */
package app.tormera.core.dot11.channelswitches;

import app.tormera.core.TormeraNode;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/**
 * otherNetworksDisabledRules holds the rules turned off for networks outside the monitored ones,
 * not the rules left on.
 */
public record ChannelSwitchAlertConfiguration(
        boolean monitoredNetworksOnly,
        int signalMismatchMinimumDifference,
        int otherNetworksBurstThreshold,
        Set<ChannelSwitchMonitorRule> otherNetworksDisabledRules
) {

    public static ChannelSwitchAlertConfiguration load(TormeraNode tormera, UUID organizationId, UUID tenantId) {
        final Set<ChannelSwitchMonitorRule> disabled = EnumSet.noneOf(ChannelSwitchMonitorRule.class);
        for (ChannelSwitchMonitorRule rule : ChannelSwitchMonitorRule.values()) {
            // A rule is added to the set when its stored value is not "true" in any letter case,
            // because Boolean.parseBoolean returns false for everything else. "false", "no" and
            // "1" all disable the rule, while the key default of true keeps an unset rule enabled.
            if (!Boolean.parseBoolean(tormera.getDatabaseCoreRegistry().getValueOrDefault(ChannelSwitchAlertRegistryKeys.OTHER_NETWORKS_RULES.get(rule), organizationId, tenantId))) {
                disabled.add(rule);
            }
        }

        // Integer.parseInt throws NumberFormatException if a stored number value is not a plain
        // integer, so load fails rather than falling back to the key's default.
        return new ChannelSwitchAlertConfiguration(
                Boolean.parseBoolean(tormera.getDatabaseCoreRegistry().getValueOrDefault(ChannelSwitchAlertRegistryKeys.MONITORED_NETWORKS_ONLY, organizationId, tenantId)),
                Integer.parseInt(tormera.getDatabaseCoreRegistry().getValueOrDefault(ChannelSwitchAlertRegistryKeys.SIGNAL_MISMATCH_MINIMUM_DIFFERENCE, organizationId, tenantId)),
                Integer.parseInt(tormera.getDatabaseCoreRegistry().getValueOrDefault(ChannelSwitchAlertRegistryKeys.OTHER_NETWORKS_BURST_THRESHOLD, organizationId, tenantId)),
                disabled
        );
    }

}
