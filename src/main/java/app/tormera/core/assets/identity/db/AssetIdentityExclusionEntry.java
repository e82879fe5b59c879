/*
 * An asset identity exclusion of a tenant (assets_identity_exclusions): the MAC addresses it names
 * as a MAC pattern, the detection it is limited to (all when null), and how often and when it last
 * matched.
 */
package app.tormera.core.assets.identity.db;

import app.tormera.core.assets.identity.AssetIdentityType;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class AssetIdentityExclusionEntry {

    public abstract long id();
    public abstract UUID uuid();
    public abstract String name();
    public abstract boolean enabled();
    public abstract String macPattern();
    @Nullable public abstract AssetIdentityType identityType();
    public abstract long matchCount();
    @Nullable public abstract DateTime lastMatchedAt();

    public static AssetIdentityExclusionEntry create(long id, UUID uuid, String name, boolean enabled, String macPattern,
                                                     @Nullable AssetIdentityType identityType, long matchCount,
                                                     @Nullable DateTime lastMatchedAt) {
        return new AutoValue_AssetIdentityExclusionEntry(id, uuid, name, enabled, macPattern, identityType,
                matchCount, lastMatchedAt);
    }

}
