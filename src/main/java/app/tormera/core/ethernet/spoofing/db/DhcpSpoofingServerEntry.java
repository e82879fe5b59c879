/*
 * A DHCP or DHCPv6 server or IPv6 router of a tenant (spoofing_dhcp_servers): whether it is
 * trusted, its baseline configuration and the configuration it handed out last.
 */
package app.tormera.core.ethernet.spoofing.db;

import app.tormera.core.ethernet.spoofing.DhcpOfferedParameters;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * AutoValue generates AutoValue_DhcpSpoofingServerEntry with value-based equals and hashCode. Its
 * constructor rejects null for every property except baseline and latest.
 */
@AutoValue
public abstract class DhcpSpoofingServerEntry {

    /**
     * Unlike the finding entries, this class carries only the numeric id and no UUID.
     */
    public abstract long id();

    public abstract String protocol();

    public abstract String mac();

    public abstract String address();

    public abstract boolean trusted();

    /**
     * baseline and latest are both nullable and independent, so either one, both or neither may be
     * present.
     */
    @Nullable
    public abstract DhcpOfferedParameters baseline();

    @Nullable
    public abstract DhcpOfferedParameters latest();

    public abstract List<UUID> tapUuids();

    public abstract DateTime firstSeen();

    /**
     * The arguments are passed to the generated constructor by position. The three strings
     * protocol, mac and address, and the two DhcpOfferedParameters, can be swapped without any
     * compile error.
     */
    public static DhcpSpoofingServerEntry create(long id,
                                                 String protocol,
                                                 String mac,
                                                 String address,
                                                 boolean trusted,
                                                 @Nullable DhcpOfferedParameters baseline,
                                                 @Nullable DhcpOfferedParameters latest,
                                                 List<UUID> tapUuids,
                                                 DateTime firstSeen) {
        return new AutoValue_DhcpSpoofingServerEntry(id, protocol, mac, address, trusted, baseline, latest, tapUuids, firstSeen);
    }

}
