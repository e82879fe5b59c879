/*
 * A compiled DNS tunnel exclusion. It matches a pair whose domain equals its domain (any case) and
 * whose client address lies inside its CIDR; what the exclusion leaves empty is not compared.
 */
package app.tormera.core.ethernet.dns.tunnels;

import app.tormera.core.ethernet.CIDR;
import app.tormera.core.ethernet.dns.tunnels.db.DnsTunnelExclusionEntry;
import app.tormera.core.ethernet.segmentation.MembershipResolver;

import com.google.common.net.InetAddresses;

import jakarta.annotation.Nullable;

import java.util.Arrays;

public final class DnsTunnelExclusionMatcher {

    @Nullable
    private final String domain;
    @Nullable
    private final CIDR network;

    private DnsTunnelExclusionMatcher(@Nullable String domain, @Nullable CIDR network) {
        this.domain = domain;
        this.network = network;
    }

    /**
     * @throws IllegalArgumentException when the CIDR can not be parsed
     */
    public static DnsTunnelExclusionMatcher create(DnsTunnelExclusionEntry exclusion) {
        return new DnsTunnelExclusionMatcher(
                exclusion.domain() == null ? null : exclusion.domain().trim(),
                exclusion.clientAddressCidr() == null ? null : CIDR.parse(exclusion.clientAddressCidr().trim()));
    }

    public boolean matches(String domain, String clientAddress) {
        if (this.domain != null && !this.domain.equalsIgnoreCase(domain)) {
            return false;
        }
        if (network != null) {
            if (!InetAddresses.isInetAddress(clientAddress)) {
                return false;
            }
            final byte[] bytes = InetAddresses.forString(clientAddress).getAddress();
            final byte[] networkBytes = network.address().getAddress();
            return bytes.length == networkBytes.length && Arrays.equals(
                    MembershipResolver.mask(bytes, network.prefix()), MembershipResolver.mask(networkBytes, network.prefix()));
        }
        return true;
    }

}
