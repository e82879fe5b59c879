package app.tormera.core.ethernet.spoofing;

import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/*
 * The rules the spoofing detectors rest on: which exclusions match, and how router advertisement
 * JSON is read into comparable lists.
 */
class SpoofingRulesTest {

    private static SpoofingExclusionMatcher matcher(String type, String mac, String cidr) {
        return SpoofingExclusionMatcher.create(SpoofingExclusionEntry.create(1, UUID.randomUUID(), "x", true, type, mac, cidr, 0, null));
    }

    @Test
    void exclusionsMatchTheirTypeMacAndNetwork() {
        SpoofingExclusionMatcher byMacAndNetwork = matcher("ARP", " aa:bb:cc:00:00:01 ", "10.1.0.0/16");
        assertTrue(byMacAndNetwork.matches(SpoofingType.ARP, "10.1.200.7", "AA:BB:CC:00:00:01"));
        assertFalse(byMacAndNetwork.matches(SpoofingType.DNS, "10.1.200.7", "AA:BB:CC:00:00:01"));
        assertFalse(byMacAndNetwork.matches(SpoofingType.ARP, "10.2.0.7", "AA:BB:CC:00:00:01"));
        assertFalse(byMacAndNetwork.matches(SpoofingType.ARP, "10.1.200.7", "AA:BB:CC:00:00:02"));
        assertFalse(byMacAndNetwork.matches(SpoofingType.ARP, null, "AA:BB:CC:00:00:01"));

        // Without a type any spoofing matches; a bare address is a single host; IPv4 networks never hold IPv6.
        SpoofingExclusionMatcher host = matcher(null, null, "10.0.0.1");
        assertTrue(host.matches(SpoofingType.DHCP, "10.0.0.1", "AA:BB:CC:00:00:09"));
        assertFalse(host.matches(SpoofingType.DHCP, "10.0.0.2", "AA:BB:CC:00:00:09"));
        assertFalse(matcher(null, null, "0.0.0.0/0").matches(SpoofingType.DNS, "::1", "AA:BB:CC:00:00:09"));
        assertThrows(IllegalArgumentException.class, () -> matcher(null, null, "10.0.0.0/33"));
        assertThrows(IllegalArgumentException.class, () -> matcher("SMURF", null, null));

        // A name resolution responder matches by any of its addresses, or by MAC alone when it has none.
        assertTrue(SpoofingExclusions.matchesNameResolutionResponder(matcher(null, null, "10.0.0.0/24"),
                Set.of("192.168.1.1", "10.0.0.9"), "AA:BB:CC:00:00:09"));
        assertTrue(SpoofingExclusions.matchesNameResolutionResponder(matcher(null, "AA:BB:CC:00:00:09", null),
                Set.of(), "AA:BB:CC:00:00:09"));
    }

    @Test
    void routerAdvertisementJsonIsCanonicalized() {
        // Host bits are masked and duplicates merged; IPv4, zoned, overlong and missing prefixes are dropped.
        assertEquals(List.of("2001:db8:1::/48", "2001:db8::/64"), RouterAdvertisementJson.prefixes("[{\"prefix\": \"2001:db8::1\", "
                + "\"prefix_length\": 64}, {\"prefix\": \"2001:0DB8:0:0::\", \"prefix_length\": 64}, "
                + "{\"prefix\": \"2001:db8:1:ff::\", \"prefix_length\": 48}, {\"prefix\": \"10.0.0.0\", \"prefix_length\": 8}, "
                + "{\"prefix\": \"fe80::%eth0\", \"prefix_length\": 64}, {\"prefix\": \"2001:db8::\", \"prefix_length\": 129}, "
                + "{\"prefix_length\": 64}]"));
        assertEquals(List.of("2001:db8::53"), RouterAdvertisementJson.addresses("[\"2001:DB8:0::53\", \"2001:db8::53\", \"dns.example\", null]"));
        assertEquals(List.of("corp.example", "lab_1.example"),
                RouterAdvertisementJson.domains("[\"Corp.Example\", \"corp.example\", \"lab_1.example\", \"bad domain\", \"\"]"));
        assertEquals(List.of(), RouterAdvertisementJson.prefixes("{not json"));
    }

}
