/*
 * A network in CIDR notation: an address and the number of leading bits that form the prefix.
 */
package app.tormera.core.ethernet;

import com.google.auto.value.AutoValue;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;

@AutoValue
public abstract class CIDR {

    public abstract InetAddress address();
    public abstract int prefix();

    /**
     * Parses "10.0.0.0/8" or "fd00::/8". An address without a prefix is a network of that one
     * address. Throws IllegalArgumentException for anything else.
     */
    public static CIDR parse(final String cidr) {
        final String[] parts = cidr.split("/", -1);
        if (parts.length > 2) {
            throw new IllegalArgumentException("Invalid CIDR [" + cidr + "].");
        }

        final InetAddress address = InetAddresses.forString(parts[0]);
        final int bits = address.getAddress().length * 8;
        final int prefix = parts.length == 2 ? Integer.parseInt(parts[1]) : bits;
        if (prefix < 0 || prefix > bits) {
            throw new IllegalArgumentException("Invalid CIDR prefix [" + cidr + "].");
        }

        return new AutoValue_CIDR(address, prefix);
    }

}
