/*
 * One tenant's DNS tunnel detection settings as DnsTunnels.getConfiguration reads them from the
 * registry (DnsTunnelRegistryKeys). The entropy threshold is in bits, the stored tenths divided by 10.
 */
package app.tormera.core.ethernet.dns.tunnels;

public record DnsTunnelConfiguration(
        boolean detectionEnabled,
        int detectionWindowMinutes,
        int minimumDistinctNames,
        double entropyThreshold,
        int nameLengthThreshold,
        int recordTypeShareThreshold,
        int retentionTimeDays,
        boolean alertOnNew
) {
}
