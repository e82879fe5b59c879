/*
 * Names of the 802.11 reason codes that deauthentication and disassociation frames carry
 * (IEEE 802.11-2020, table 9-49). Codes without a name are reported as reserved.
 */
package app.tormera.core.dot11;

import java.util.Map;

/**
 * Only static members, so callers use Dot11ReasonCodes.name(code) without creating an instance,
 * and the class holds no mutable state.
 */
public class Dot11ReasonCodes {

    /**
     * Map.ofEntries builds an immutable map and throws IllegalArgumentException on a repeated key,
     * so adding an entry whose code is already listed makes class initialization fail and leaves
     * the class unusable. Keys are boxed Integers matched by value. Codes 40 to 44, 0, negatives
     * and anything above 68 have no entry. Entries cannot be added at run time, since put on this
     * map throws UnsupportedOperationException.
     */
    private static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(1, "Unspecified reason"),
            Map.entry(2, "Previous authentication no longer valid"),
            Map.entry(3, "Station is leaving or has left"),
            Map.entry(4, "Disassociated due to inactivity"),
            Map.entry(5, "Access point is unable to handle all currently associated stations"),
            Map.entry(6, "Class 2 frame received from nonauthenticated station"),
            Map.entry(7, "Class 3 frame received from nonassociated station"),
            Map.entry(8, "Station is leaving or has left the BSS"),
            Map.entry(9, "Station requesting (re)association is not authenticated"),
            Map.entry(10, "Power capability element is unacceptable"),
            Map.entry(11, "Supported channels element is unacceptable"),
            Map.entry(12, "BSS transition management"),
            Map.entry(13, "Invalid element"),
            Map.entry(14, "Message integrity code failure"),
            Map.entry(15, "4-way handshake timeout"),
            Map.entry(16, "Group key handshake timeout"),
            Map.entry(17, "Element in 4-way handshake differs from (re)association request, probe response or beacon"),
            Map.entry(18, "Invalid group cipher"),
            Map.entry(19, "Invalid pairwise cipher"),
            Map.entry(20, "Invalid AKMP"),
            Map.entry(21, "Unsupported RSNE version"),
            Map.entry(22, "Invalid RSNE capabilities"),
            Map.entry(23, "IEEE 802.1X authentication failed"),
            Map.entry(24, "Cipher suite rejected because of security policy"),
            Map.entry(25, "TDLS direct link teardown: peer unreachable"),
            Map.entry(26, "TDLS direct link teardown: unspecified reason"),
            Map.entry(27, "Session terminated by SSP request"),
            Map.entry(28, "No SSP roaming agreement"),
            Map.entry(29, "Requested service rejected because of SSP cipher suite or AKM requirement"),
            Map.entry(30, "Requested service not authorized in this location"),
            Map.entry(31, "TS deleted because of QoS AP lacking bandwidth after a channel change"),
            Map.entry(32, "Disassociated for unspecified QoS-related reason"),
            Map.entry(33, "Disassociated because QoS AP lacks sufficient bandwidth for this QoS station"),
            Map.entry(34, "Disassociated because of excessive unacknowledged frames"),
            Map.entry(35, "Disassociated because station is transmitting outside the limits of its TXOPs"),
            Map.entry(36, "Requesting station is leaving the BSS or resetting"),
            Map.entry(37, "Requesting station no longer uses the stream or session"),
            Map.entry(38, "Requesting station received frames using a mechanism for which setup has not been completed"),
            Map.entry(39, "Requested from peer station due to timeout"),
            Map.entry(45, "Peer station does not support the requested cipher suite"),
            Map.entry(46, "Disassociated because authorized access limit reached"),
            Map.entry(47, "Disassociated due to external service requirements"),
            Map.entry(48, "Invalid FT action frame count"),
            Map.entry(49, "Invalid PMKID"),
            Map.entry(50, "Invalid MDE"),
            Map.entry(51, "Invalid FTE"),
            Map.entry(52, "Mesh peering canceled"),
            Map.entry(53, "Mesh maximum peers reached"),
            Map.entry(54, "Mesh configuration policy violation"),
            Map.entry(55, "Mesh close received"),
            Map.entry(56, "Mesh maximum retries"),
            Map.entry(57, "Mesh confirm timeout"),
            Map.entry(58, "Mesh invalid GTK"),
            Map.entry(59, "Mesh inconsistent parameters"),
            Map.entry(60, "Mesh invalid security capability"),
            Map.entry(61, "Mesh path error: no proxy information"),
            Map.entry(62, "Mesh path error: no forwarding information"),
            Map.entry(63, "Mesh path error: destination unreachable"),
            Map.entry(64, "MAC address already exists in MBSS"),
            Map.entry(65, "Mesh channel switch: regulatory requirements"),
            Map.entry(66, "Mesh channel switch: unspecified reason"),
            Map.entry(67, "Transmission link establishment failed"),
            Map.entry(68, "Alternative channel occupied")
    );

    /**
     * Accepts any int, not only the range a frame field can hold. The lookup does no range check,
     * so an out of range code is simply missing from the map. Each call is a single hash lookup
     * with no side effect, and the result is one of the constant strings here, never null.
     */
    public static String name(int code) {
        // getOrDefault autoboxes the code and returns the fallback when the key is absent. For
        // example, name(15) gives "4-way handshake timeout", name(42) falls in the 40 to 44 gap
        // and gives "Reserved", and name(0) and name(-1) also give "Reserved". A caller cannot
        // tell a reserved code from a value that was never valid, because both map to the same
        // string.
        return NAMES.getOrDefault(code, "Reserved");
    }

}
