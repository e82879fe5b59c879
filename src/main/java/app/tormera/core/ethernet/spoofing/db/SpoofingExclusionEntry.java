/*
 * An exclusion of a tenant (spoofing_exclusions): spoofing by a MAC and/or from addresses in a
 * CIDR, optionally of one spoofing type only, is not reported. Counts how often it matched.
 */
package app.tormera.core.ethernet.spoofing.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class SpoofingExclusionEntry {

    public abstract long id();

    public abstract UUID uuid();

    public abstract String name();

    public abstract boolean enabled();

    @Nullable
    public abstract String spoofingType();

    @Nullable
    public abstract String mac();

    @Nullable
    public abstract String addressCidr();

    public abstract long matchCount();

    @Nullable
    public abstract DateTime lastMatchedAt();

    public static SpoofingExclusionEntry create(long id,
                                                UUID uuid,
                                                String name,
                                                boolean enabled,
                                                @Nullable String spoofingType,
                                                @Nullable String mac,
                                                @Nullable String addressCidr,
                                                long matchCount,
                                                @Nullable DateTime lastMatchedAt) {
        return new AutoValue_SpoofingExclusionEntry(id, uuid, name, enabled, spoofingType, mac, addressCidr, matchCount, lastMatchedAt);
    }

}
