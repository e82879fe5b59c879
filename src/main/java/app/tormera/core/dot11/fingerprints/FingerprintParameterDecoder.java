/*
 * Turns raw fingerprint parameter bytes into display text. summary gives a one-line string for the
 * infrastructure type, flags and rate lists. fields dispatches by parameter to decoders that
 * return ordered name/value pairs. Rate bytes are split into rates and BSS membership selectors by
 * the high bit and the low seven bits. HT capabilities are decoded bit by bit, extended
 * capabilities map bit indexes to names, and the security value is walked as a sequence of
 * information elements whose RSN and WPA bodies go through a shared suite decoder, with unconsumed
 * bytes shown as hex. Every method is static and reads only constant tables.
 */
package app.tormera.core.dot11.fingerprints;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.BaseEncoding;

import jakarta.annotation.Nullable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Derives human-readable interpretations of fingerprint parameters for display.
 *
 * <p>Communication parameters (rates, HT capabilities, extended capabilities) decode into labeled
 * fields. Security parameters decode the information elements they are built of: RSN, WPA, RSN
 * Override, RSN Extension, RSN Extension Override and Mobility Domain. Anything not decoded is
 * rendered as hex.
 */
public class FingerprintParameterDecoder {

    /**
     * Field name under which extendedCapabilities lists the set bits that have no entry in
     * EXTENDED_CAPABILITIES.
     */
    public static final String UNNAMED_BITS = "Bits Without Name";

    /**
     * Lowercase base16, used with encode(bytes, offset, length) to render sub-ranges without
     * copying them first.
     */
    private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();

    /** The HT Capabilities element body is decoded only at exactly this many bytes. */
    private static final int HT_CAPABILITIES_LENGTH = 26;

    /**
     * High bit of a rate byte. On its own it marks a basic rate (0x82 is basic 1 Mbps). With low
     * seven bits of at least LOWEST_MEMBERSHIP_SELECTOR it marks a selector instead (0xFF is
     * selector 127).
     */
    private static final int BASIC_RATE = 128;
    /**
     * Selectors span 122 to 127; 124 and 125 are not in MEMBERSHIP_SELECTORS and are shown by
     * number only.
     */
    private static final int LOWEST_MEMBERSHIP_SELECTOR = 122;
    private static final Map<Integer, String> MEMBERSHIP_SELECTORS = Map.of(
            122, "HE PHY",
            123, "SAE Hash-to-Element Only",
            126, "VHT PHY",
            127, "HT PHY");

    /**
     * Element IDs compared against the first byte of each element while security walks the value.
     */
    private static final int RSN_ELEMENT = 48;
    /**
     * A vendor element is told apart further by the OUI and type bytes at the start of its body,
     * see the byte arrays below.
     */
    private static final int VENDOR_ELEMENT = 221;
    private static final int RSNX_ELEMENT = 244;
    private static final int MOBILITY_DOMAIN_ELEMENT = 54;

    /** 3-byte OUI and 1-byte vendor type of the WPA vendor element. */
    private static final byte[] WPA_OUI_AND_TYPE = new byte[]{0x00, 0x50, (byte) 0xF2, 0x01};

    /** 3-byte OUI and 1-byte vendor type of the RSN Override and RSN Extension Override vendor elements. */
    private static final byte[] RSN_OVERRIDE_OUI_AND_TYPE = new byte[]{0x50, 0x6F, (byte) 0x9A, 0x28};
    /**
     * Same OUI as RSN Override with type 0x29; decoded like RSN under its own prefix.
     */
    private static final byte[] RSN_OVERRIDE_2_OUI_AND_TYPE = new byte[]{0x50, 0x6F, (byte) 0x9A, 0x29};
    /**
     * Type 0x2A; its body is shown as hex only, not decoded.
     */
    private static final byte[] RSNX_OVERRIDE_OUI_AND_TYPE = new byte[]{0x50, 0x6F, (byte) 0x9A, 0x2A};

    /** Limit on listed unnamed extended capability bits. */
    private static final int MAX_UNNAMED_BITS_LISTED = 16;

    /**
     * Bit index to name, where bit 0 is the least significant bit of the first byte. Indexes
     * absent here (e.g. 1, 3, 5, 35, 59) are reported under UNNAMED_BITS when set. Multi-bit
     * fields repeat one name per bit (41 to 43, 63 to 64).
     */
    private static final Map<Integer, String> EXTENDED_CAPABILITIES = Map.ofEntries(
            Map.entry(0, "20/40 BSS Coexistence Management"),
            Map.entry(2, "Extended Channel Switching"),
            Map.entry(4, "PSMP"),
            Map.entry(6, "S-PSMP"),
            Map.entry(7, "Event"),
            Map.entry(8, "Diagnostics"),
            Map.entry(9, "Multicast Diagnostics"),
            Map.entry(10, "Location Tracking"),
            Map.entry(11, "FMS"),
            Map.entry(12, "Proxy ARP Service"),
            Map.entry(13, "Collocated Interference Reporting"),
            Map.entry(14, "Civic Location"),
            Map.entry(15, "Geospatial Location"),
            Map.entry(16, "TFS"),
            Map.entry(17, "WNM Sleep Mode"),
            Map.entry(18, "TIM Broadcast"),
            Map.entry(19, "BSS Transition"),
            Map.entry(20, "QoS Traffic Capability"),
            Map.entry(21, "AC Station Count"),
            Map.entry(22, "Multiple BSSID"),
            Map.entry(23, "Timing Measurement"),
            Map.entry(24, "Channel Usage"),
            Map.entry(25, "SSID List"),
            Map.entry(26, "DMS"),
            Map.entry(27, "UTC TSF Offset"),
            Map.entry(28, "TPU Buffer STA"),
            Map.entry(29, "TDLS Peer PSM"),
            Map.entry(30, "TDLS Channel Switching"),
            Map.entry(31, "Interworking"),
            Map.entry(32, "QoS Map"),
            Map.entry(33, "EBR"),
            Map.entry(34, "SSPN Interface"),
            Map.entry(36, "MSGCF Capability"),
            Map.entry(37, "TDLS"),
            Map.entry(38, "TDLS Prohibited"),
            Map.entry(39, "TDLS Channel Switching Prohibited"),
            Map.entry(40, "Reject Unadmitted Frame"),
            Map.entry(41, "Service Interval Granularity"),
            Map.entry(42, "Service Interval Granularity"),
            Map.entry(43, "Service Interval Granularity"),
            Map.entry(44, "Identifier Location"),
            Map.entry(45, "U-APSD Coexistence"),
            Map.entry(46, "WNM Notification"),
            Map.entry(47, "QAB Capability"),
            Map.entry(48, "UTF-8 SSID"),
            Map.entry(49, "QMF Activated"),
            Map.entry(50, "QMF Reconfiguration Activated"),
            Map.entry(51, "Robust AV Streaming"),
            Map.entry(52, "Advanced GCR"),
            Map.entry(53, "Mesh GCR"),
            Map.entry(54, "SCS"),
            Map.entry(55, "QLoad Report"),
            Map.entry(56, "Alternate EDCA"),
            Map.entry(57, "Unprotected TXOP Negotiation"),
            Map.entry(58, "Protected TXOP Negotiation"),
            Map.entry(60, "Protected QLoad Report"),
            Map.entry(61, "TDLS Wider Bandwidth"),
            Map.entry(62, "Operating Mode Notification"),
            Map.entry(63, "Max Number of MSDUs in A-MSDU"),
            Map.entry(64, "Max Number of MSDUs in A-MSDU"),
            Map.entry(65, "Channel Schedule Management"),
            Map.entry(66, "Geodatabase Inband Enabling Signal"),
            Map.entry(67, "Network Channel Control"),
            Map.entry(68, "White Space Map"),
            Map.entry(69, "Channel Availability Query"),
            Map.entry(70, "Fine Timing Measurement Responder"),
            Map.entry(71, "Fine Timing Measurement Initiator"),
            Map.entry(72, "FILS Capability"),
            Map.entry(73, "Extended Spectrum Management"),
            Map.entry(74, "Future Channel Guidance"),
            Map.entry(77, "TWT Requester"),
            Map.entry(78, "TWT Responder"),
            Map.entry(79, "OBSS Narrow Bandwidth RU in OFDMA Tolerance"),
            Map.entry(80, "Complete List of Nontransmitted BSSID Profiles"),
            Map.entry(81, "SAE Password Identifiers in Use"),
            Map.entry(82, "SAE Password Identifiers Used Exclusively"),
            Map.entry(84, "Beacon Protection Enabled"));

    /**
     * Suite type (fourth suite byte) to name, used for both group and pairwise lists. It is looked
     * up only when the OUI matches one of the two checked in suite.
     */
    private static final Map<Integer, String> CIPHER_SUITES = Map.ofEntries(
            Map.entry(0, "Group Cipher"),
            Map.entry(1, "WEP-40"),
            Map.entry(2, "TKIP"),
            Map.entry(4, "CCMP-128"),
            Map.entry(5, "WEP-104"),
            Map.entry(6, "BIP-CMAC-128"),
            Map.entry(8, "GCMP-128"),
            Map.entry(9, "GCMP-256"),
            Map.entry(10, "CCMP-256"),
            Map.entry(11, "BIP-GMAC-128"),
            Map.entry(12, "BIP-GMAC-256"),
            Map.entry(13, "BIP-CMAC-256"));

    /**
     * Key management suite types, looked up under the same OUI rule as the cipher table.
     */
    private static final Map<Integer, String> KEY_MANAGEMENT_SUITES = Map.ofEntries(
            Map.entry(1, "802.1X"),
            Map.entry(2, "PSK"),
            Map.entry(3, "FT 802.1X"),
            Map.entry(4, "FT PSK"),
            Map.entry(5, "802.1X SHA-256"),
            Map.entry(6, "PSK SHA-256"),
            Map.entry(7, "TDLS"),
            Map.entry(8, "SAE"),
            Map.entry(9, "FT SAE"),
            Map.entry(10, "AP PeerKey"),
            Map.entry(11, "Suite B 802.1X SHA-256"),
            Map.entry(12, "Suite B 802.1X SHA-384"),
            Map.entry(13, "FT 802.1X SHA-384"),
            Map.entry(18, "OWE"),
            Map.entry(24, "SAE (Group-Dependent Hash)"),
            Map.entry(25, "FT SAE (Group-Dependent Hash)"));

    /** Short summary of the value; null when the parameter has no short summary. */
    @Nullable
    public static String summary(FingerprintParameter parameter, byte[] value) {
        // Any value that is not exactly one byte becomes -1 and falls to "Invalid", as do bytes
        // other than 1 and 2.
        if (parameter == FingerprintParameter.INFRASTRUCTURE_TYPE) {
            final byte type = value.length == 1 ? value[0] : -1;
            return switch (type) {
                case 1 -> "Access Point";
                case 2 -> "Ad-Hoc";
                default -> "Invalid";
            };
        }

        // Only a single non-zero byte reads "Yes"; an empty, multi-byte or zero value reads "No".
        if (parameter.isFlag()) {
            return value.length == 1 && value[0] != 0 ? "Yes" : "No";
        }

        // Selectors and zero-rate bytes are skipped and the basic bit is ignored. Example: bytes
        // 82 84 8b 96 give "1, 2, 5.5, 11 Mbps".
        if (parameter == FingerprintParameter.SUPPORTED_RATES
                || parameter == FingerprintParameter.EXTENDED_SUPPORTED_RATES) {
            final List<String> rates = Lists.newArrayList();
            for (byte rate : value) {
                if (isRate(rate)) {
                    rates.add(rate(rate));
                }
            }

            // A non-empty value holding only selectors or zero rates has no summary (null) rather
            // than "None".
            if (rates.isEmpty()) {
                return value.length == 0 ? "None" : null;
            }
            return Joiner.on(", ").join(rates) + " Mbps";
        }

        // Every other parameter is summarized only when empty.
        return value.length == 0 ? "None" : null;
    }

    /** Labeled fields decoded from the parameter value; empty when there is no detail. */
    public static List<Field> fields(FingerprintParameter parameter, byte[] value) {
        // Parameters without a decoder get an empty list, never null.
        return switch (parameter) {
            case SUPPORTED_RATES, EXTENDED_SUPPORTED_RATES -> rateFields(value);
            case HT_CAPABILITIES -> htCapabilities(value);
            case EXTENDED_CAPABILITIES -> extendedCapabilities(value);
            case SECURITY -> security(value);
            default -> List.of();
        };
    }

    private static boolean isSelector(byte rate) {
        // The byte is sign-extended to int, but masking with BASIC_RATE tests bit 7 and
        // ~BASIC_RATE & 0xFF keeps the low seven bits. 0xFF gives 127, a selector; 0x7F lacks the
        // high bit and stays a 63.5 Mbps rate.
        return (rate & BASIC_RATE) != 0 && (rate & ~BASIC_RATE & 0xFF) >= LOWEST_MEMBERSHIP_SELECTOR;
    }

    private static boolean isRate(byte rate) {
        // Bytes whose low seven bits are zero (0x00, 0x80) count as neither rate nor selector and
        // are dropped.
        return !isSelector(rate) && (rate & ~BASIC_RATE & 0xFF) != 0;
    }

    /**
     * Rates are in units of 500 kbps, hence the halving; 0x0B gives 5.5. Locale.ROOT keeps the
     * decimal separator a dot whatever the default locale.
     */
    private static String rate(byte rate) {
        final double value = (rate & ~BASIC_RATE & 0xFF) / 2.0;
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    private static List<Field> rateFields(byte[] value) {
        // Keyed by label, so repeated bytes collapse into one entry while the first-seen order is
        // kept.
        final Map<String, String> fields = Maps.newLinkedHashMap();
        for (byte rate : value) {
            if (isSelector(rate)) {
                final int selector = rate & ~BASIC_RATE & 0xFF;
                final String name = MEMBERSHIP_SELECTORS.get(selector);
                // A repeated selector keeps its first entry.
                fields.putIfAbsent("BSS Membership Selector " + selector + (name == null ? "" : ": " + name),
                        "Required");
            } else if (isRate(rate)) {
                final boolean basic = (rate & BASIC_RATE) != 0;
                // When the same rate appears twice, "Basic" wins. A stored "Basic" is kept;
                // otherwise the newer value replaces it, so Supported then Basic yields Basic.
                fields.merge(rate(rate) + " Mbps", basic ? "Basic" : "Supported",
                        (existing, added) -> existing.equals("Basic") ? existing : added);
            }
        }

        return fields.entrySet().stream().map(field -> new Field(field.getKey(), field.getValue())).toList();
    }

    private static List<Field> htCapabilities(byte[] value) {
        final List<Field> fields = Lists.newArrayList();
        // Length is always reported. The remaining fields need exactly 26 bytes, so a shorter or
        // longer body shows only its length and no hex.
        fields.add(new Field("Length", bytes(value.length)));
        if (value.length != HT_CAPABILITIES_LENGTH) {
            return fields;
        }

        // HT Capability Info field.
        final int info = (value[0] & 0xFF) | ((value[1] & 0xFF) << 8);
        fields.add(flag("LDPC Coding", info, 0));
        fields.add(new Field("Supported Channel Width", bit(info, 1) ? "20 MHz and 40 MHz" : "20 MHz"));
        // Bits 2 and 3; the value 2 has no meaning here and shows as "Reserved".
        final String smPowerSave = switch ((info >> 2) & 0x3) {
            case 0 -> "Static";
            case 1 -> "Dynamic";
            case 3 -> "Disabled";
            default -> "Reserved";
        };
        fields.add(new Field("SM Power Save", smPowerSave));
        fields.add(flag("HT Greenfield", info, 4));
        fields.add(flag("Short Guard Interval for 20 MHz", info, 5));
        fields.add(flag("Short Guard Interval for 40 MHz", info, 6));
        fields.add(flag("Transmit STBC", info, 7));
        // Bits 8 and 9 give a stream count: 0 shows "No", 1 "1 spatial stream", 2 "2 spatial
        // streams".
        fields.add(new Field("Receive STBC", ((info >> 8) & 0x3) == 0
                ? "No"
                : ((info >> 8) & 0x3) + " spatial stream" + (((info >> 8) & 0x3) == 1 ? "" : "s")));
        fields.add(flag("HT Delayed Block Ack", info, 10));
        fields.add(new Field("Maximum A-MSDU Length", bit(info, 11) ? "7935 bytes" : "3839 bytes"));
        fields.add(flag("DSSS/CCK Mode in 40 MHz", info, 12));
        fields.add(flag("40 MHz Intolerant", info, 14));
        fields.add(flag("L-SIG TXOP Protection", info, 15));

        // A-MPDU Parameters field.
        fields.add(new Field("Maximum A-MPDU Length Exponent", String.valueOf(value[2] & 0x3)));
        // Bits 2 to 4 of the same byte, shown as the raw code.
        fields.add(new Field("Minimum MPDU Start Spacing", String.valueOf((value[2] >> 2) & 0x7)));

        // Supported MCS Set field; each non-zero byte of the first four Rx MCS bitmask bytes counts as a stream.
        int streams = 0;
        // Bytes 3 to 6 are the first four bytes of the MCS set.
        for (int i = 3; i < 7; i++) {
            streams += value[i] != 0 ? 1 : 0;
        }
        fields.add(new Field("Receive Spatial Streams", String.valueOf(streams)));
        // The MCS set is bytes 3 to 18 shown in full, overlapping the bytes counted above.
        fields.add(new Field("Supported MCS Set", HEX.encode(value, 3, 16)));

        // HT extended, transmit beamforming and antenna selection capabilities, as hex.
        fields.add(new Field("HT Extended Capabilities", HEX.encode(value, 19, 2)));
        fields.add(new Field("Transmit Beamforming Capabilities", HEX.encode(value, 21, 4)));
        fields.add(new Field("Antenna Selection Capabilities", HEX.encode(value, 25, 1)));
        return fields;
    }

    private static List<Field> extendedCapabilities(byte[] value) {
        final List<Field> fields = Lists.newArrayList();
        fields.add(new Field("Length", bytes(value.length)));

        final List<String> unnamed = Lists.newArrayList();
        // Only bits inside the value are visited, so a named bit past the last byte is not listed
        // at all. Named bits inside it always appear as Set or Not set, unnamed ones only when
        // set.
        for (int i = 0; i < value.length * 8; i++) {
            // Bit i sits in byte i / 8 at position i % 8; bit 19 is byte 2, bit 3. Sign extension
            // of the byte does not affect bits 0 to 7.
            final boolean set = ((value[i / 8] >> (i % 8)) & 1) == 1;
            final String name = EXTENDED_CAPABILITIES.get(i);
            if (name != null) {
                fields.add(new Field("Bit " + i + ": " + name, set ? "Set" : "Not set"));
            } else if (set) {
                unnamed.add(String.valueOf(i));
            }
        }

        if (!unnamed.isEmpty()) {
            // With 20 unnamed set bits the first 16 are listed followed by " and 4 more"; when
            // more is zero or negative no suffix is added.
            final int more = unnamed.size() - MAX_UNNAMED_BITS_LISTED;
            fields.add(new Field(UNNAMED_BITS, Joiner.on(", ")
                    .join(unnamed.stream().limit(MAX_UNNAMED_BITS_LISTED).toList())
                    + (more > 0 ? " and " + more + " more" : "")));
        }

        return fields;
    }

    private static List<Field> security(byte[] value) {
        final List<Field> fields = Lists.newArrayList();
        fields.add(new Field("Length", bytes(value.length)));

        // Walk the information elements. An element that cannot be parsed ends the walk and the
        // rest is rendered as hex below, so nothing is ever hidden.
        int position = 0;
        // An element needs at least its ID and length bytes; a single trailing byte is left for
        // Not Decoded.
        while (value.length - position >= 2) {
            final int elementId = value[position] & 0xFF;
            // end is exclusive and the length byte is read unsigned, so a body spans 0 to 255
            // bytes.
            final int end = position + 2 + (value[position + 1] & 0xFF);
            // A truncated element stops the walk, and its header and remainder go to Not Decoded.
            if (end > value.length) {
                break;
            }

            // A vendor body must hold at least the 4 OUI and type bytes before its prefix is
            // checked, which keeps startsWith within this element.
            final boolean hasOui = (elementId == VENDOR_ELEMENT) && end - position >= 6;
            if (elementId == RSN_ELEMENT) {
                // RSN bodies start right after the 2-byte header; vendor bodies skip the header
                // plus the 4 OUI and type bytes. WPA passes false, so its capabilities are not
                // decoded.
                securityElement(Arrays.copyOfRange(value, position + 2, end), "RSN: ", true, fields);
            } else if (hasOui && startsWith(value, position + 2, WPA_OUI_AND_TYPE)) {
                securityElement(Arrays.copyOfRange(value, position + 6, end), "WPA: ", false, fields);
            } else if (hasOui && startsWith(value, position + 2, RSN_OVERRIDE_OUI_AND_TYPE)) {
                securityElement(Arrays.copyOfRange(value, position + 6, end), "RSN Override: ", true, fields);
            } else if (hasOui && startsWith(value, position + 2, RSN_OVERRIDE_2_OUI_AND_TYPE)) {
                securityElement(Arrays.copyOfRange(value, position + 6, end), "RSN Override 2: ", true, fields);
            } else if (hasOui && startsWith(value, position + 2, RSNX_OVERRIDE_OUI_AND_TYPE)) {
                fields.add(new Field("RSN Extension Override", HEX.encode(value, position + 6, end - position - 6)));
            } else if (elementId == RSNX_ELEMENT) {
                fields.add(new Field("RSN Extension", HEX.encode(value, position + 2, end - position - 2)));
            } else if (elementId == MOBILITY_DOMAIN_ELEMENT) {
                fields.add(new Field("Mobility Domain", HEX.encode(value, position + 2, end - position - 2)));
            } else {
                // An unrecognised element ends the walk; it and every later element, recognised or
                // not, fall into Not Decoded.
                break;
            }

            position = end;
        }

        if (position < value.length) {
            fields.add(new Field("Not Decoded", HEX.encode(value, position, value.length - position)));
        }

        return fields;
    }

    /** Decodes the common structure of RSN and WPA element bodies; whatever is left undecoded is rendered as hex. */
    private static void securityElement(byte[] body, String prefix, boolean rsn, List<Field> fields) {
        int position = 0;
        // The body must start with version 1 in little-endian (01 00) and hold the 4-byte group
        // suite. Otherwise position stays 0 and the whole body becomes Further Fields.
        if (body.length >= 2 && body[0] == 1 && body[1] == 0 && body.length >= 6) {
            position = 2;

            fields.add(new Field(prefix + "Group Cipher", suite(body, position, CIPHER_SUITES)));
            position += 4;

            // A negative result means the list overran the body. position then stays at the count
            // bytes, so the count and all that follows show as hex.
            final int afterPairwise = suites(body, position, prefix + "Pairwise Ciphers", CIPHER_SUITES, fields);
            if (afterPairwise >= 0) {
                position = afterPairwise;
                final int afterKeyManagement = suites(body, position, prefix + "Key Management",
                        KEY_MANAGEMENT_SUITES, fields);
                if (afterKeyManagement >= 0) {
                    position = afterKeyManagement;

                    // Only RSN-style bodies with two bytes left get a capabilities decode. Bytes
                    // c0 00 give 0x00c0, bits 6 and 7 set, so both protection flags read Yes.
                    if (rsn && body.length - position >= 2) {
                        final int capabilities = (body[position] & 0xFF) | ((body[position + 1] & 0xFF) << 8);
                        fields.add(new Field(prefix + "Capabilities", HEX.encode(body, position, 2)));
                        fields.add(flag(prefix + "Management Frame Protection Required", capabilities, 6));
                        fields.add(flag(prefix + "Management Frame Protection Capable", capabilities, 7));
                        fields.add(flag(prefix + "Operating Channel Validation", capabilities, 14));
                        position += 2;
                    }
                }
            }
        }

        // Bytes after the last decoded field, or the whole body when no field was decoded, are
        // kept as hex so no bytes disappear.
        if (position < body.length) {
            fields.add(new Field(prefix + "Further Fields", HEX.encode(body, position, body.length - position)));
        }
    }

    /** Decodes one counted suite list; returns the position after it, or -1 when it overruns. */
    private static int suites(byte[] value, int position, String name, Map<Integer, String> names, List<Field> fields) {
        // Needs two bytes for the little-endian suite count.
        if (value.length < position + 2) {
            return -1;
        }
        final int count = (value[position] & 0xFF) | ((value[position + 1] & 0xFF) << 8);
        position += 2;
        // Each suite takes 4 bytes, so a count of 2 needs 8 bytes after the count. A count of at
        // most 65535 times 4 cannot overflow an int.
        if (value.length < position + count * 4) {
            return -1;
        }

        final List<String> suites = Lists.newArrayList();
        for (int i = 0; i < count; i++) {
            suites.add(suite(value, position + i * 4, names));
        }
        // A count of zero still adds a field, reading "None".
        fields.add(new Field(name, suites.isEmpty() ? "None" : Joiner.on(", ").join(suites)));
        return position + count * 4;
    }

    private static String suite(byte[] value, int position, Map<Integer, String> names) {
        // The caller must ensure 4 bytes exist at position; no bounds check is made here.
        final boolean ieee = value[position] == 0x00 && value[position + 1] == 0x0F && value[position + 2] == (byte) 0xAC;
        final boolean microsoft = value[position] == 0x00 && value[position + 1] == 0x50 && value[position + 2] == (byte) 0xF2;
        final String name = ieee || microsoft ? names.get(value[position + 3] & 0xFF) : null;
        // An unknown OUI or type falls back to the OUI in hex and the type in decimal, e.g.
        // "000fac:99".
        return name != null ? name : HEX.encode(value, position, 3) + ":" + (value[position + 3] & 0xFF);
    }

    private static boolean startsWith(byte[] value, int position, byte[] prefix) {
        // The length check comes first so the ranged Arrays.equals never reads past the array.
        return value.length - position >= prefix.length
                && Arrays.equals(value, position, position + prefix.length, prefix, 0, prefix.length);
    }

    private static boolean bit(int value, int position) {
        return ((value >> position) & 1) == 1;
    }

    private static Field flag(String name, int value, int position) {
        return new Field(name, bit(value, position) ? "Yes" : "No");
    }

    /**
     * Singular only for exactly one; zero reads "0 bytes".
     */
    private static String bytes(int length) {
        return length + (length == 1 ? " byte" : " bytes");
    }

    /**
     * One decoded name/value pair; lists keep the order in which the decoders produce them.
     */
    public record Field(String name, String value) {
    }

}
