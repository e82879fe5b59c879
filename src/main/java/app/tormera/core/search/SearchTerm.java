/*
 * What the user searches for, with the kind read from its form: a UUID, a MAC address, a MAC
 * prefix (two to five octets), an IP address, a CIDR network or any other text. MAC forms are
 * kept in upper case with colons.
 */
package app.tormera.core.search;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public final class SearchTerm {

    public enum Kind { UUID, MAC, MAC_PREFIX, IP, CIDR, TEXT }

    private static final Pattern UUID_FORM = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    private static final Pattern MAC_FORM = Pattern.compile("[0-9a-fA-F]{2}([:-][0-9a-fA-F]{2}){5}");
    private static final Pattern MAC_PREFIX_FORM = Pattern.compile("[0-9a-fA-F]{2}([:-][0-9a-fA-F]{2}){1,4}");
    private static final Pattern IPV4_FORM = Pattern.compile("(\\d{1,3}\\.){3}\\d{1,3}");
    private static final Pattern IPV6_FORM = Pattern.compile("[0-9a-fA-F:]*:[0-9a-fA-F:]*:[0-9a-fA-F:.]*");

    private final String text;
    private final Kind kind;

    private SearchTerm(String text, Kind kind) {
        this.text = text;
        this.kind = kind;
    }

    public static SearchTerm parse(String input) {
        String t = input.trim();
        if (UUID_FORM.matcher(t).matches()) {
            return new SearchTerm(t.toLowerCase(Locale.ROOT), Kind.UUID);
        }
        if (MAC_FORM.matcher(t).matches()) {
            return new SearchTerm(t.replace('-', ':').toUpperCase(Locale.ROOT), Kind.MAC);
        }
        if (MAC_PREFIX_FORM.matcher(t).matches()) {
            return new SearchTerm(t.replace('-', ':').toUpperCase(Locale.ROOT), Kind.MAC_PREFIX);
        }
        int slash = t.indexOf('/');
        if (slash > 0 && isIp(t.substring(0, slash)) && t.substring(slash + 1).matches("\\d{1,3}")) {
            return new SearchTerm(t, Kind.CIDR);
        }
        if (isIp(t)) {
            return new SearchTerm(t, Kind.IP);
        }
        return new SearchTerm(t, Kind.TEXT);
    }

    private static boolean isIp(String s) {
        return IPV4_FORM.matcher(s).matches() || IPV6_FORM.matcher(s).matches();
    }

    public String text() {
        return text;
    }

    public Kind kind() {
        return kind;
    }

    public boolean is(Kind k) {
        return kind == k;
    }

    public boolean isAnyOf(Kind... kinds) {
        return Arrays.asList(kinds).contains(kind);
    }

    /**
     * Whether a value holds the term, ignoring case.
     */
    public boolean matches(String value) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }

}
