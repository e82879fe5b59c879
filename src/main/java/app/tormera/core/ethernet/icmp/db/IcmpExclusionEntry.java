/*
 * A ICMP exclusion of a tenant (icmp_exclusions): the source it names by MAC address and/or
 * address CIDR, and how often and when it last matched.
 */
package app.tormera.core.ethernet.icmp.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class IcmpExclusionEntry {

    public abstract UUID uuid();
    public abstract String name();
    public abstract boolean enabled();
    @Nullable public abstract String sourceMac();
    @Nullable public abstract String sourceCidr();
    public abstract long matchCount();
    @Nullable public abstract DateTime lastMatchedAt();

    public static IcmpExclusionEntry create(UUID uuid, String name, boolean enabled, @Nullable String sourceMac,
                                              @Nullable String sourceCidr, long matchCount,
                                              @Nullable DateTime lastMatchedAt) {
        return new AutoValue_IcmpExclusionEntry(uuid, name, enabled, sourceMac, sourceCidr, matchCount, lastMatchedAt);
    }

}
