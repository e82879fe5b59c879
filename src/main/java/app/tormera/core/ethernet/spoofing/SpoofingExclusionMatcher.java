/*
 * A compiled spoofing exclusion. It matches spoofing of its type (any type when it names none) by
 * its MAC (any case) and from an address inside its CIDR; what the exclusion leaves empty is not
 * compared.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.ethernet.segmentation.MembershipResolver;
import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;

import com.google.common.net.InetAddresses;

import jakarta.annotation.Nullable;

import java.util.Arrays;

public final class SpoofingExclusionMatcher {

    @Nullable
    private final SpoofingType type;
    @Nullable
    private final String mac;
    @Nullable
    private final byte[] network;
    private final int prefixLength;

    private SpoofingExclusionMatcher(@Nullable SpoofingType type, @Nullable String mac,
                                     @Nullable byte[] network, int prefixLength) {
        this.type = type;
        this.mac = mac;
        this.network = network;
        this.prefixLength = prefixLength;
    }

    /**
     * @throws IllegalArgumentException when the type or the CIDR can not be parsed
     */
    public static SpoofingExclusionMatcher create(SpoofingExclusionEntry exclusion) {
        SpoofingType type = exclusion.spoofingType() == null ? null : SpoofingType.valueOf(exclusion.spoofingType());
        String mac = exclusion.mac() == null ? null : exclusion.mac().trim().toUpperCase();

        if (exclusion.addressCidr() == null) {
            return new SpoofingExclusionMatcher(type, mac, null, 0);
        }

        // "10.0.0.0/8", or a single address without a length.
        String[] parts = exclusion.addressCidr().trim().split("/", 2);
        byte[] address = InetAddresses.forString(parts[0]).getAddress();
        int length = parts.length == 2 ? Integer.parseInt(parts[1]) : address.length * 8;
        if (length < 0 || length > address.length * 8) {
            throw new IllegalArgumentException("Invalid prefix length in [" + exclusion.addressCidr() + "].");
        }
        return new SpoofingExclusionMatcher(type, mac, MembershipResolver.mask(address, length), length);
    }

    public boolean matches(SpoofingType spoofingType, @Nullable String address, String mac) {
        if (type != null && type != spoofingType) {
            return false;
        }
        if (this.mac != null && !this.mac.equalsIgnoreCase(mac)) {
            return false;
        }
        if (network != null) {
            if (address == null || !InetAddresses.isInetAddress(address)) {
                return false;
            }
            byte[] bytes = InetAddresses.forString(address).getAddress();
            return bytes.length == network.length && Arrays.equals(MembershipResolver.mask(bytes, prefixLength), network);
        }
        return true;
    }

}
