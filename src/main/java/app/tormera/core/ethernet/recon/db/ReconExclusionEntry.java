/*
 * A recon exclusion of a tenant (recon_exclusions): scans and fingerprinting from the source it
 * names by MAC address and/or address CIDR are not reported. Counts how often and when it last
 * matched.
 */
package app.tormera.core.ethernet.recon.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class ReconExclusionEntry {

    public abstract long id();
    public abstract UUID uuid();
    public abstract String name();
    public abstract boolean enabled();
    @Nullable public abstract String sourceMac();
    @Nullable public abstract String sourceCidr();
    public abstract long matchCount();
    @Nullable public abstract DateTime lastMatchedAt();

    public static ReconExclusionEntry create(long id, UUID uuid, String name, boolean enabled,
                                             @Nullable String sourceMac, @Nullable String sourceCidr,
                                             long matchCount, @Nullable DateTime lastMatchedAt) {
        return new AutoValue_ReconExclusionEntry(id, uuid, name, enabled, sourceMac, sourceCidr, matchCount,
                lastMatchedAt);
    }

}
