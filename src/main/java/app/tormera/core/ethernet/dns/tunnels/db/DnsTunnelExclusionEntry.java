/*
 * A DNS tunnel exclusion of a tenant (dns_tunnel_exclusions): client and domain pairs from
 * addresses in its client CIDR and/or to its domain are not reported. Counts how often it matched.
 */
package app.tormera.core.ethernet.dns.tunnels.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class DnsTunnelExclusionEntry {

    public abstract long id();
    public abstract UUID uuid();
    public abstract String name();
    public abstract boolean enabled();
    @Nullable public abstract String clientAddressCidr();
    @Nullable public abstract String domain();
    public abstract long matchCount();
    @Nullable public abstract DateTime lastMatchedAt();

    public static DnsTunnelExclusionEntry create(long id, UUID uuid, String name, boolean enabled,
                                                 @Nullable String clientAddressCidr, @Nullable String domain,
                                                 long matchCount, @Nullable DateTime lastMatchedAt) {
        return new AutoValue_DnsTunnelExclusionEntry(id, uuid, name, enabled, clientAddressCidr, domain,
                matchCount, lastMatchedAt);
    }

}
