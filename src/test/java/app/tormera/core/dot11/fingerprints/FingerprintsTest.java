/*
 * Builds fingerprint parameter maps of lowercase hex strings and feeds them to
 * FingerprintParameterDecoder and FingerprintParameters. The tests check the decoded text, which
 * maps parse rejects, how resolutions match, and the JSON of a comparison. Every test varies only
 * ht_capabilities and privacy through values(), so a and b differ in one parameter and open
 * differs from a only in privacy.
 */
package app.tormera.core.dot11.fingerprints;

import app.tormera.core.rest.responses.dot11.fingerprints.FingerprintComparisons;
import com.google.common.io.BaseEncoding;
import org.junit.jupiter.api.Test;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.datatype.joda.JodaModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/*
 * The decoder on parameter bytes written down here, the parsing and resolution rules of
 * FingerprintParameters, and a comparison serialised with the program's Jackson mapper.
 */
class FingerprintsTest {

    // RSN: CCMP-128 group and pairwise, PSK, capabilities 0c00; then a WMM vendor element.
    private static final String SECURITY = "30140100000fac040100000fac040100000fac020c00" + "dd050050f20201";

    /**
     * Holds every key that parse needs, since removing wmm makes it fail. Byte-valued entries may
     * be empty, as extended_supported_rates and ht_capabilities are, but a flag such as privacy
     * may not.
     */
    private static Map<String, String> values(String htCapabilities, String privacy) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("infrastructure_type", "01");
        values.put("privacy", privacy);
        values.put("short_preamble", "01");
        values.put("short_slot_time", "01");
        values.put("wmm", "01");
        values.put("supported_rates", "82848b96");
        values.put("extended_supported_rates", "");
        values.put("ht_capabilities", htCapabilities);
        values.put("extended_capabilities", "0400");
        values.put("security", SECURITY);
        return values;
    }

    /**
     * Decodes with Guava's lowercase base16 and flattens each decoded field to "name=value" so
     * that whole lists can be compared.
     */
    private static List<String> fields(FingerprintParameter parameter, String hex) {
        return FingerprintParameterDecoder.fields(parameter, BaseEncoding.base16().lowerCase().decode(hex)).stream()
                .map(f -> f.name() + "=" + f.value()).toList();
    }

    @Test
    void decoderSummarisesAndWalksSecurityElements() {
        // In 802.11 rates each byte counts 500 kbps units, with the high bit marking a basic rate.
        // 0x82 is 2 units, or 1 Mbps; 0x8b is 11 units, or 5.5 Mbps; 0x96 is 22 units, or 11 Mbps.
        // The summary drops the basic flag.
        assertEquals("1, 2, 5.5, 11 Mbps", FingerprintParameterDecoder.summary(FingerprintParameter.SUPPORTED_RATES,
                new byte[]{(byte) 0x82, (byte) 0x84, (byte) 0x8b, (byte) 0x96}));
        assertEquals("Access Point", FingerprintParameterDecoder.summary(FingerprintParameter.INFRASTRUCTURE_TYPE, new byte[]{1}));
        assertEquals("No", FingerprintParameterDecoder.summary(FingerprintParameter.PRIVACY, new byte[]{0}));
        // 0x12 has no high bit, so its 18 units (9 Mbps) are Supported. 0xff is 0x80 plus 127,
        // which decodes as the HT PHY membership selector, Required.
        assertEquals(List.of("1 Mbps=Basic", "9 Mbps=Supported", "BSS Membership Selector 127: HT PHY=Required"),
                fields(FingerprintParameter.SUPPORTED_RATES, "8212ff"));
        // The length is the whole value: 22 RSN bytes plus the 7-byte vendor element make 29. The
        // capability bits for management frame protection and OCV are clear in 0c00, and the dd
        // element is shown raw as Not Decoded.
        assertEquals(List.of("Length=29 bytes", "RSN: Group Cipher=CCMP-128", "RSN: Pairwise Ciphers=CCMP-128",
                        "RSN: Key Management=PSK", "RSN: Capabilities=0c00",
                        "RSN: Management Frame Protection Required=No", "RSN: Management Frame Protection Capable=No",
                        "RSN: Operating Channel Validation=No", "Not Decoded=dd050050f20201"),
                fields(FingerprintParameter.SECURITY, SECURITY));
    }

    @Test
    void parsingIsStrictAndResolutionsLeaveOutTheirParameters() {
        // a and b differ only in ht_capabilities (empty against ef01); open differs from a only in
        // privacy (00 against 01).
        FingerprintParameters a = FingerprintParameters.parse(values("", "01")).orElseThrow();
        FingerprintParameters b = FingerprintParameters.parse(values("ef01", "01")).orElseThrow();
        FingerprintParameters open = FingerprintParameters.parse(values("", "00")).orElseThrow();

        // a missing key, an empty flag, odd-length hex
        Map<String, String> missing = values("", "01");
        missing.remove("wmm");
        // Parse failures come back as an empty Optional rather than an exception.
        assertTrue(FingerprintParameters.parse(missing).isEmpty());
        assertTrue(FingerprintParameters.parse(values("", "")).isEmpty());
        // "abc" has three hex digits, so it cannot make whole bytes.
        assertTrue(FingerprintParameters.parse(values("abc", "01")).isEmpty());

        // HIGH compares ht_capabilities, so a and b differ. MEDIUM leaves it out and they match.
        // LOW still compares privacy, so a and open do not match.
        assertFalse(a.matches(b, FingerprintResolution.HIGH));
        assertTrue(a.matches(b, FingerprintResolution.MEDIUM));
        assertFalse(a.matches(open, FingerprintResolution.LOW));
        assertEquals(List.of(FingerprintParameter.HT_CAPABILITIES), a.differences(b));
        // parseFor accepts the hex values only when they yield the given fingerprint; b's
        // fingerprint paired with a's values is rejected.
        assertTrue(FingerprintParameters.parseFor(a.fingerprint(FingerprintResolution.HIGH), a.hexValues()).isPresent());
        assertTrue(FingerprintParameters.parseFor(b.fingerprint(FingerprintResolution.HIGH), a.hexValues()).isEmpty());
    }

    @Test
    void comparisonSerialisesWithTheProgramsMapper() {
        FingerprintParameters a = FingerprintParameters.parse(values("", "01")).orElseThrow();
        FingerprintParameters b = FingerprintParameters.parse(values("ef01", "01")).orElseThrow();
        // Built like the program's mapper, with JodaModule for Joda time types.
        JsonMapper mapper = JsonMapper.builder().addModule(new JodaModule()).build();

        JsonNode json = mapper.readTree(mapper.writeValueAsString(FingerprintComparisons.between(a, b)));

        assertEquals(a.fingerprint(FingerprintResolution.HIGH), json.get("left").asString());
        // Index 7 is ht_capabilities, its position in the order that values() uses.
        JsonNode ht = json.get("parameters").get(7);
        assertEquals("ht_capabilities", ht.get("parameter").asString());
        assertTrue(ht.get("differs").asBoolean());
        // The first differing field is Length, because one side has no bytes and the other has
        // two.
        assertEquals("Length", ht.get("differing_fields").get(0).get("name").asString());
        // Index 1 of resolutions is MEDIUM; its excluded_parameters name ht_capabilities, which is
        // why a and b match there.
        assertEquals("MEDIUM", json.get("resolutions").get(1).get("resolution").asString());
        assertTrue(json.get("resolutions").get(1).get("matches").asBoolean());
        assertEquals("ht_capabilities", json.get("resolutions").get(1).get("excluded_parameters").get(0).get("parameter").asString());
        assertTrue(json.get("shareable").asString().startsWith("tormera-fingerprint["));
    }

}
