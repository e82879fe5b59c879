/*
 * The compiled form of a DHCP fingerprint exclusion: tells whether a client MAC address falls
 * under it. create() throws IllegalArgumentException for an exclusion whose MAC pattern does not
 * parse.
 */
package app.tormera.core.ethernet.dhcp;

import app.tormera.core.ethernet.dhcp.db.DHCPFingerprintExclusionEntry;
import app.tormera.core.util.MacPattern;

public class DHCPFingerprintExclusionMatcher {

    private final MacPattern mac;

    private DHCPFingerprintExclusionMatcher(final MacPattern mac) {
        this.mac = mac;
    }

    public static DHCPFingerprintExclusionMatcher create(final DHCPFingerprintExclusionEntry exclusion) {
        return new DHCPFingerprintExclusionMatcher(MacPattern.parse(exclusion.macPattern()));
    }

    public boolean matchesMac(final String mac) {
        return this.mac.matches(mac);
    }

}
