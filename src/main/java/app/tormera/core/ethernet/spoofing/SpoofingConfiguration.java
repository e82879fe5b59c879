/*
 * One tenant's spoofing detection settings as Spoofing.getConfiguration reads them from the
 * registry (SpoofingRegistryKeys), passed to the constructor by position.
 */
package app.tormera.core.ethernet.spoofing;

public record SpoofingConfiguration(
        // ARP and NDP
        boolean arpDetectionEnabled,
        int arpDetectionWindowMinutes,
        int arpOwnerLookbackHours,
        int arpMinimumClaims,
        int arpRetentionTimeDays,
        boolean arpAlertOnNew,

        // DHCP, DHCPv6 and router advertisements
        boolean dhcpDetectionEnabled,
        int dhcpLearningPeriodHours,
        int dhcpDetectionWindowMinutes,
        int dhcpRetentionTimeDays,
        boolean dhcpAlertOnRogueServer,
        boolean dhcpAlertOnParametersChanged,

        // Name resolution
        boolean nameresDetectionEnabled,
        int nameresDetectionWindowMinutes,
        int nameresLlmnrNameThreshold,
        int nameresNbtnsNameThreshold,
        int nameresMdnsNameThreshold,
        int nameresRetentionTimeDays,
        int nameresResponsesRetentionTimeDays,
        boolean nameresAlertOnNew,

        // DNS
        boolean dnsDetectionEnabled,
        int dnsDetectionWindowMinutes,
        int dnsOwnerLookbackHours,
        int dnsMinimumForgedReplies,
        int dnsRetentionTimeDays,
        boolean dnsAlertOnNew
) {
}
