/*
 * Unit tests of address parsing and matching: CIDR containment by IP version, MAC patterns as one
 * address or a prefix, and which MACs count as a single device.
 */
package app.tormera.core.assets.profile;

import app.tormera.core.ethernet.CIDR;
import app.tormera.core.util.MacPattern;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfileRulesTest {

    @Test
    void addressesMatchTheCidrOfTheirOwnIpVersion() {
        assertTrue(AssetProfiles.cidrContains(CIDR.parse("10.1.0.0/16"), "10.1.255.3"));
        assertFalse(AssetProfiles.cidrContains(CIDR.parse("10.1.0.0/16"), "10.2.0.1"));
        assertTrue(AssetProfiles.cidrContains(CIDR.parse("fd00::/8"), "fd12::1"));
        assertFalse(AssetProfiles.cidrContains(CIDR.parse("0.0.0.0/0"), "fd12::1"));
        // An address without a prefix length matches only itself.
        assertTrue(AssetProfiles.cidrContains(CIDR.parse("192.168.1.7"), "192.168.1.7"));
        // Refused inputs: a prefix over 32, a non-numeric prefix, a name instead of an address,
        // and a second slash.
        for (String invalid : new String[]{"10.0.0.0/33", "10.0.0.0/x", "printer/8", "10.0.0.0/8/1"}) {
            assertThrows(IllegalArgumentException.class, () -> CIDR.parse(invalid));
        }
    }

    @Test
    void macPatternsAreOneAddressOrAPrefix() {
        assertTrue(MacPattern.parse("*").matches("02:00:00:00:00:01"));
        // Spaces are trimmed, dashes and colons are both accepted, and letter case is ignored.
        assertTrue(MacPattern.parse(" aa-bb-cc:* ").matches("AA:BB:CC:00:00:01"));
        // A full address matches exactly, not as a prefix of a longer string.
        assertFalse(MacPattern.parse("AA:BB:CC:00:00:01").matches("AA:BB:CC:00:00:011"));
        // Refused inputs: a prefix without its wildcard, a wildcard inside an octet, a prefix
        // longer than an address, and the empty string.
        for (String invalid : new String[]{"AA:BB:CC", "AA:B*", "AA:BB:CC:DD:EE:FF:*", ""}) {
            assertThrows(IllegalArgumentException.class, () -> MacPattern.parse(invalid));
        }
    }

    @Test
    void onlyTheMacOfASingleDeviceIsUsable() {
        assertTrue(AssetProfileBatch.isUsableMac("02:00:5e:10:00:01"));
        // A first octet of 01 marks a group address. Broadcast, all-zero and five-octet addresses
        // are refused as well.
        assertFalse(AssetProfileBatch.isUsableMac("01:00:5E:00:00:FB"));
        assertFalse(AssetProfileBatch.isUsableMac("FF:FF:FF:FF:FF:FF"));
        assertFalse(AssetProfileBatch.isUsableMac("00:00:00:00:00:00"));
        assertFalse(AssetProfileBatch.isUsableMac("00:00:00:00:00"));
    }

}
