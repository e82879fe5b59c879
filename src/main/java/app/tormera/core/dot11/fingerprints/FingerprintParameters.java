/*
 * Holds one decoded byte array per FingerprintParameter. Instances come only from parse, which
 * demands every parameter as valid hex within its length limit and at most MAX_SIZE bytes in
 * total. The fingerprint is SHA-256 over the parameters a resolution includes, taken in enum
 * declaration order, each prefixed by its length. parseFor, shareable and matches all compare or
 * print that hash. Hex views and a per-parameter byte comparison are offered alongside.
 */
package app.tormera.core.dot11.fingerprints;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Set of all fingerprint parameter values.
 *
 * <p>Use {@link FingerprintParameters#shareable()} to serialize the full set into a string.
 */
public class FingerprintParameters {

    /**
     * Upper bound on the decoded bytes of all parameters together, not on any single parameter.
     */
    public static final int MAX_SIZE = 1024;

    /**
     * 64 lowercase hex characters, the length of a SHA-256 hex digest; uppercase input does not
     * match.
     */
    private static final Pattern FINGERPRINT = Pattern.compile("^[0-9a-f]{64}$");

    private static final String SHARED_PREFIX = "tormera-fingerprint";
    private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();

    /**
     * Every parameter has an entry, since parse fills all of them or returns empty. value and
     * hexValue rely on this.
     */
    private final EnumMap<FingerprintParameter, byte[]> values;

    private FingerprintParameters(EnumMap<FingerprintParameter, byte[]> values) {
        this.values = values;
    }

    public static boolean isFingerprint(String fingerprint) {
        return fingerprint != null && FINGERPRINT.matcher(fingerprint).matches();
    }

    /**
     * Strictly parses all parameter values given hex encoded, keyed by {@link FingerprintParameter#id()}.
     * There is no partial match or validation against a fingerprint.
     */
    public static Optional<FingerprintParameters> parse(Map<String, String> hexValues) {
        // The map must hold exactly one entry per parameter. Together with the per-id lookup
        // below, this means no extra keys can slip through.
        if (hexValues == null || hexValues.size() != FingerprintParameter.values().length) {
            return Optional.empty();
        }

        final EnumMap<FingerprintParameter, byte[]> values = new EnumMap<>(FingerprintParameter.class);
        int size = 0;

        for (FingerprintParameter parameter : FingerprintParameter.values()) {
            final String hexValue = hexValues.get(parameter.id());
            // The limit is on hex characters, two per byte. Odd-length or non-hex strings are
            // rejected before decoding.
            if (hexValue == null
                    || hexValue.length() > parameter.maxLength() * 2
                    || !HEX.canDecode(hexValue)) {
                return Optional.empty();
            }

            final byte[] value = HEX.decode(hexValue);
            // One-byte parameters must hold exactly one byte, so an empty string is rejected for
            // them while longer parameters may be empty.
            if (parameter.maxLength() == 1 && value.length != 1) {
                return Optional.empty();
            }

            size += value.length;
            values.put(parameter, value);
        }

        // The total is only checked after every value decoded; one oversized set fails as a whole.
        if (size > MAX_SIZE) {
            return Optional.empty();
        }

        return Optional.of(new FingerprintParameters(values));
    }

    /**
     * Parses hex values expected to form the given fingerprint. Returns empty when the fingerprint is
     * malformed or the values do not produce it.
     */
    public static Optional<FingerprintParameters> parseFor(String fingerprint, Map<String, String> hexValues) {
        if (!isFingerprint(fingerprint)) {
            return Optional.empty();
        }

        // The check runs at HIGH resolution only and compares exact strings, so a valid lowercase
        // fingerprint of different values yields empty.
        return parse(hexValues)
                .filter(parameters -> parameters.fingerprint(FingerprintResolution.HIGH).equals(fingerprint));
    }

    /**
     * Returns the parameters as a shareable string in the format:
     *
     * tormera-fingerprint[fingerprint:&lt;hex values&gt;]
     *
     * The hex values are joined by "." in {@link FingerprintParameter} declaration order.
     */
    public String shareable() {
        final List<String> hex = Lists.newArrayList();
        for (FingerprintParameter parameter : FingerprintParameter.values()) {
            hex.add(hexValue(parameter));
        }

        // E.g. tormera-fingerprint[<64 hex chars>:01.8284.…] with one dot-separated entry per
        // parameter; an empty value leaves an empty slot between dots.
        return SHARED_PREFIX + "[" + fingerprint(FingerprintResolution.HIGH) + ":" + String.join(".", hex) + "]";
    }

    /**
     * Computes the fingerprint including only the parameters selected by the given resolution.
     */
    public String fingerprint(FingerprintResolution resolution) {
        final Hasher hasher = Hashing.sha256().newHasher();

        for (FingerprintParameter parameter : FingerprintParameter.values()) {
            if (!resolution.includes(parameter)) continue;

            final byte[] value = values.get(parameter);
            // The 4-byte little-endian length prefix keeps boundaries unambiguous; without it,
            // "ab" followed by "" would hash like "" followed by "ab". A 3-byte value is preceded
            // by 03 00 00 00.
            hasher.putBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.length).array());
            hasher.putBytes(value);
        }

        // Lowercase hex of the 32-byte digest, which is the form isFingerprint and parseFor
        // accept.
        return hasher.hash().toString();
    }

    public byte[] value(FingerprintParameter parameter) {
        return values.get(parameter);
    }

    public String hexValue(FingerprintParameter parameter) {
        return HEX.encode(values.get(parameter));
    }

    /** Hex encoded values in {@link FingerprintParameter} declaration order, see {@link FingerprintParameter#id()}. */
    public Map<String, String> hexValues() {
        final Map<String, String> hexValues = Maps.newLinkedHashMap();
        for (FingerprintParameter parameter : FingerprintParameter.values()) {
            hexValues.put(parameter.id(), hexValue(parameter));
        }
        return hexValues;
    }

    /**
     * Compares byte contents of every parameter, whatever the resolution, and returns them in
     * declaration order.
     */
    public List<FingerprintParameter> differences(FingerprintParameters other) {
        final List<FingerprintParameter> differences = Lists.newArrayList();
        for (FingerprintParameter parameter : FingerprintParameter.values()) {
            if (!Arrays.equals(this.values.get(parameter), other.values.get(parameter))) {
                differences.add(parameter);
            }
        }
        return differences;
    }

    public boolean matches(FingerprintParameters other, FingerprintResolution resolution) {
        // Only the parameters the resolution includes count; values outside it may differ and
        // still match.
        return this.fingerprint(resolution).equals(other.fingerprint(resolution));
    }

}
