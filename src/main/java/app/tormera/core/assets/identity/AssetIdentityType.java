/*
 * The asset identity detections an exclusion can be limited to.
 */
package app.tormera.core.assets.identity;

public enum AssetIdentityType {
    DUPLICATE_MAC,
    IDENTITY_CHANGE
}
