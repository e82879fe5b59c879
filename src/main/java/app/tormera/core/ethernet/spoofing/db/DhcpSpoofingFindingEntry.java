/*
 * A DHCP spoofing finding (spoofing_dhcp_findings): a rogue DHCP or DHCPv6 server or IPv6 router,
 * or a trusted one handing out a changed configuration, with what it offered and what was expected.
 */
package app.tormera.core.ethernet.spoofing.db;

import app.tormera.core.ethernet.spoofing.DhcpOfferedParameters;
import app.tormera.core.ethernet.spoofing.DhcpSpoofingFindingType;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

@AutoValue
public abstract class DhcpSpoofingFindingEntry {

    public abstract long id();

    public abstract UUID uuid();

    public abstract DhcpSpoofingFindingType type();

    /**
     * The protocol is a free string rather than an enum, so this class accepts any value create
     * receives.
     */
    public abstract String protocol();

    public abstract String serverMac();

    public abstract String serverAddress();

    /**
     * Either parameter set may be absent, so readers must check offered and expected for null
     * before reading parameters from them.
     */
    @Nullable
    public abstract DhcpOfferedParameters offered();

    @Nullable
    public abstract DhcpOfferedParameters expected();

    public abstract long transactionCount();

    public abstract long victimCount();

    public abstract List<UUID> tapUuids();

    /**
     * The arguments go to the generated constructor by position. offered and expected have the
     * same type, and so do serverMac, serverAddress and protocol, so swapping them still compiles
     * and stores mixed-up values.
     */
    public static DhcpSpoofingFindingEntry create(long id,
                                                  UUID uuid,
                                                  DhcpSpoofingFindingType type,
                                                  String protocol,
                                                  String serverMac,
                                                  String serverAddress,
                                                  @Nullable DhcpOfferedParameters offered,
                                                  @Nullable DhcpOfferedParameters expected,
                                                  long transactionCount,
                                                  long victimCount,
                                                  List<UUID> tapUuids) {
        return new AutoValue_DhcpSpoofingFindingEntry(id, uuid, type, protocol, serverMac, serverAddress, offered, expected, transactionCount, victimCount, tapUuids);
    }

}
