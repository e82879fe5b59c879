/*
 * Turns JSON array columns from router advertisements into canonical, deduplicated, sorted string
 * lists. Prefixes become masked IPv6 network notation, addresses become RFC 5952 text, and domains
 * are filtered and lowercased. Blank or unparseable JSON yields an empty list, and individual
 * unusable entries are dropped rather than failing the whole list.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.ethernet.ndp.NdpPrefix;
import app.tormera.core.ethernet.segmentation.MembershipResolver;

import com.google.common.net.InetAddresses;

import jakarta.annotation.Nullable;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Normalization of router advertisement JSON fields.
 */
public final class RouterAdvertisementJson {

    /**
     * One shared mapper serves every call.
     */
    private static final ObjectMapper OM = new ObjectMapper();

    // Maximum length of a domain name.
    private static final int MAX_DOMAIN_LENGTH = 253;

    private RouterAdvertisementJson() {}

    /** Prefixes as canonical network forms (host bits masked), deduped and sorted. */
    public static List<String> prefixes(@Nullable final String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }

        try {
            // Each prefix is masked to network form, unusable ones become null and are removed,
            // and sorting is lexicographic on the strings.
            return OM.readValue(json, new TypeReference<List<NdpPrefix>>() {}).stream()
                    .map(p -> network(p.prefix(), p.prefixLength()))
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted()
                    .toList();
        } catch (JacksonException e) {
            return List.of();
        }
    }

    /** Addresses validated and serialized in canonical RFC 5952 form so differently-written encodings of
     *  the same address (compressed, expanded, leading zeros, uppercase) dedupe to one entry. */
    public static List<String> addresses(@Nullable final String json) {
        // Accepts IPv4 as well as IPv6, since address() does not check the family. For example,
        // "2001:DB8:0::1" and "2001:db8::1" both become "2001:db8::1" and collapse to one entry.
        return strings(json).stream()
                .map(RouterAdvertisementJson::address)
                .filter(Objects::nonNull)
                .distinct()
                .sorted()
                .toList();
    }

    /** Domains lowercased and charset-filtered, deduped and sorted. */
    public static List<String> domains(@Nullable final String json) {
        // The filter runs before lowercasing, and deduplication after it, so "Example.COM" and
        // "example.com" merge. isLetterOrDigit also admits non-ASCII letters.
        return strings(json).stream()
                // Only non-empty, length-capped names of letters, digits, dots, hyphens and underscores.
                .filter(d -> !d.isEmpty() && d.length() <= MAX_DOMAIN_LENGTH
                        && d.chars().allMatch(c -> Character.isLetterOrDigit(c)
                                || c == '.' || c == '-' || c == '_'))
                .map(String::toLowerCase)
                .distinct()
                .sorted()
                .toList();
    }

    /** Canonical network form of a prefix, or null when the address is unusable. */
    @Nullable
    static String network(@Nullable final String prefix, final int length) {
        final String masked = maskedPrefix(prefix, length);
        // For example, "2001:db8::1" with length 64 becomes "2001:db8::/64"; a null from
        // maskedPrefix passes through.
        return masked == null ? null : masked + "/" + length;
    }

    /** Host bits masked off, e.g. {@code 2001:db8::1} at /64 becomes {@code 2001:db8::}; null when
     *  the address is unusable or the length is out of range. */
    @Nullable
    public static String maskedPrefix(@Nullable final String prefix, final int length) {
        // Lengths outside 0 to 128 and strings that are not literal addresses are rejected before
        // parsing.
        if (length < 0 || length > 128 || !isAddress(prefix)) {
            return null;
        }

        final InetAddress address = InetAddresses.forString(prefix);
        // IPv4 literals parse successfully but are not valid IPv6 prefixes, so they yield null.
        if (!(address instanceof Inet6Address)) {
            return null;
        }

        try {
            // The masked byte array is rebuilt into an address and printed in canonical form; a
            // checked exception from getByAddress maps to null.
            return InetAddresses.toAddrString(InetAddress.getByAddress(
                    MembershipResolver.mask(address.getAddress(), length)));
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** A parsed address in canonical RFC 5952 form. */
    @Nullable
    public static String address(@Nullable final String address) {
        return isAddress(address) ? InetAddresses.toAddrString(InetAddresses.forString(address)) : null;
    }

    /**
     * InetAddresses.isInetAddress only parses literals and never performs a DNS lookup.
     */
    private static boolean isAddress(@Nullable final String address) {
        // zone-qualified addresses are rejected: the zone is receiver-specific and not part of the
        // advertised configuration
        return address != null && !address.contains("%") && InetAddresses.isInetAddress(address);
    }

    private static List<String> strings(@Nullable final String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }

        try {
            // Null array elements are removed, while any parse failure of the whole document
            // yields an empty list.
            return OM.readValue(json, new TypeReference<List<String>>() {}).stream()
                    .filter(Objects::nonNull)
                    .toList();
        } catch (JacksonException e) {
            return List.of();
        }
    }

}
