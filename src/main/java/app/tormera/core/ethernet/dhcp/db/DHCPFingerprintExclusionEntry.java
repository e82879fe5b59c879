/*
 * A DHCP fingerprint exclusion of a tenant (dhcp_fingerprint_exclusions): the client MAC addresses
 * it names as a MAC pattern, and how often and when it last matched.
 */
package app.tormera.core.ethernet.dhcp.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class DHCPFingerprintExclusionEntry {

    public abstract UUID uuid();
    public abstract String name();
    public abstract boolean enabled();
    public abstract String macPattern();
    public abstract long matchCount();
    @Nullable public abstract DateTime lastMatchedAt();

    public static DHCPFingerprintExclusionEntry create(UUID uuid, String name, boolean enabled, String macPattern,
                                                       long matchCount, @Nullable DateTime lastMatchedAt) {
        return new AutoValue_DHCPFingerprintExclusionEntry(uuid, name, enabled, macPattern, matchCount, lastMatchedAt);
    }

}
