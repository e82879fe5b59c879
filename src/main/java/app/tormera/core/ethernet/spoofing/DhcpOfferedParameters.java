/*
 * The configuration a DHCP or DHCPv6 server hands out, or a router advertises: subnet mask (for
 * router advertisements the advertised prefixes), routers, DNS servers, domain name (search list),
 * lease time (router lifetime) and, for router advertisements, a summary of the flags. Stored as
 * JSON with the servers (baseline, latest) and findings (offered, expected).
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.ethernet.dhcp.db.DHCPServerResponseEntry;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Objects;

@AutoValue
public abstract class DhcpOfferedParameters {

    @JsonProperty("subnet_mask")
    @Nullable
    public abstract String subnetMask();

    @JsonProperty("routers")
    public abstract List<String> routers();

    @JsonProperty("dns_servers")
    public abstract List<String> dnsServers();

    @JsonProperty("domain_name")
    @Nullable
    public abstract String domainName();

    @JsonProperty("lease_time")
    public abstract long leaseTime();

    @JsonProperty("flags")
    @Nullable
    public abstract String flags();

    @JsonCreator
    public static DhcpOfferedParameters create(@JsonProperty("subnet_mask") @Nullable String subnetMask,
                                               @JsonProperty("routers") @Nullable List<String> routers,
                                               @JsonProperty("dns_servers") @Nullable List<String> dnsServers,
                                               @JsonProperty("domain_name") @Nullable String domainName,
                                               @JsonProperty("lease_time") long leaseTime,
                                               @JsonProperty("flags") @Nullable String flags) {
        return new AutoValue_DhcpOfferedParameters(subnetMask,
                routers == null ? List.of() : List.copyOf(routers),
                dnsServers == null ? List.of() : List.copyOf(dnsServers),
                domainName, leaseTime, flags);
    }

    public static DhcpOfferedParameters fromResponse(DHCPServerResponseEntry response) {
        return create(response.subnetMask(), response.routers(), response.dnsServers(), response.domainName(),
                response.leaseTime() == null ? 0 : response.leaseTime(), null);
    }

    /**
     * These parameters, with what they lack (no value, empty list) taken from the older ones.
     */
    public DhcpOfferedParameters mergedWith(@Nullable DhcpOfferedParameters older) {
        if (older == null) {
            return this;
        }

        return create(
                subnetMask() != null ? subnetMask() : older.subnetMask(),
                !routers().isEmpty() ? routers() : older.routers(),
                !dnsServers().isEmpty() ? dnsServers() : older.dnsServers(),
                domainName() != null ? domainName() : older.domainName(),
                leaseTime() > 0 ? leaseTime() : older.leaseTime(),
                flags() != null ? flags() : older.flags()
        );
    }

    /**
     * True when a value these parameters carry differs from the baseline's. Values these
     * parameters lack are no deviation, and the lease time is none either: it may change freely.
     */
    public boolean deviatesFrom(DhcpOfferedParameters baseline) {
        return (subnetMask() != null && !subnetMask().equals(baseline.subnetMask()))
                || (!routers().isEmpty() && !routers().equals(baseline.routers()))
                || (!dnsServers().isEmpty() && !dnsServers().equals(baseline.dnsServers()))
                || (domainName() != null && !domainName().equals(baseline.domainName()))
                || (flags() != null && !Objects.equals(flags(), baseline.flags()));
    }

    /**
     * Parameters with the same key are one configuration: the same values apart from the lease
     * time.
     */
    @JsonIgnore
    public String configurationKey() {
        return subnetMask() + "|" + routers() + "|" + dnsServers() + "|" + domainName() + "|" + flags();
    }

}
