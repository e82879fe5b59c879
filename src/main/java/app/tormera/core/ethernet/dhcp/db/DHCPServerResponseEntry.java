/*
 * One server response of a DHCP or DHCPv6 transaction as a tap reports it in the
 * dhcp_transactions.server_responses JSON list: who answered, what it offered and how often.
 * Router advertisements are turned into the same form by the spoofing detector.
 */
package app.tormera.core.ethernet.dhcp.db;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

import org.joda.time.DateTime;

@AutoValue
public abstract class DHCPServerResponseEntry {

    // Offer, Ack, Nak (DHCP), Advertise, Reply (DHCPv6) or RouterAdvertisement.
    public abstract String messageType();

    @Nullable
    public abstract String serverMac();

    @Nullable
    public abstract String serverAddress();

    @Nullable
    public abstract String serverIdentifier();

    @Nullable
    public abstract String offeredAddress();

    @Nullable
    public abstract String subnetMask();

    public abstract List<String> routers();

    public abstract List<String> dnsServers();

    @Nullable
    public abstract String domainName();

    @Nullable
    public abstract Long leaseTime();

    // How many packets of this response were seen.
    public abstract long count();

    public abstract DateTime firstSeen();

    public abstract DateTime lastSeen();

    @JsonCreator
    public static DHCPServerResponseEntry create(@JsonProperty("message_type") String messageType,
                                                 @JsonProperty("server_mac") @Nullable String serverMac,
                                                 @JsonProperty("server_address") @Nullable String serverAddress,
                                                 @JsonProperty("server_identifier") @Nullable String serverIdentifier,
                                                 @JsonProperty("offered_address") @Nullable String offeredAddress,
                                                 @JsonProperty("subnet_mask") @Nullable String subnetMask,
                                                 @JsonProperty("routers") @Nullable List<String> routers,
                                                 @JsonProperty("dns_servers") @Nullable List<String> dnsServers,
                                                 @JsonProperty("domain_name") @Nullable String domainName,
                                                 @JsonProperty("lease_time") @Nullable Long leaseTime,
                                                 @JsonProperty("count") long count,
                                                 @JsonProperty("first_seen") DateTime firstSeen,
                                                 @JsonProperty("last_seen") DateTime lastSeen) {
        return new AutoValue_DHCPServerResponseEntry(messageType, serverMac, serverAddress, serverIdentifier,
                offeredAddress, subnetMask, routers == null ? List.of() : routers,
                dnsServers == null ? List.of() : dnsServers, domainName, leaseTime, count, firstSeen, lastSeen);
    }

}
