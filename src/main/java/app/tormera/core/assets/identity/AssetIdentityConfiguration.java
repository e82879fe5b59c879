/*
 * One tenant's asset identity settings as AssetIdentity.getConfiguration reads them from the
 * registry keys of AssetIdentityRegistryKeys, in the order of those keys.
 */
package app.tormera.core.assets.identity;

public record AssetIdentityConfiguration(
        boolean duplicateDetectionEnabled,
        int duplicateWindowMinutes,
        int duplicateMinimumSessions,
        boolean duplicateRequireStrongDifference,
        boolean duplicateAlertOnNew,

        boolean changeDetectionEnabled,
        int changeWindowHours,
        int changeMinimumAssetAgeHours,
        int changeScoreThreshold,
        boolean changeAlertOnNew,

        boolean successorDetectionEnabled,
        int successorLookbackHours,
        int successorQuietMinutes,
        int successorMinimumConfidence,
        boolean successorAlertOnNew,

        int retentionTimeDays
) {
}
