/*
 * The MAC addresses an exclusion names: one MAC address ("AA:BB:CC:DD:EE:FF") or a prefix ending
 * in "*" ("AA:BB:CC:*", "*" for all). Case and "-" instead of ":" do not matter. parse() throws
 * IllegalArgumentException for anything else.
 */
package app.tormera.core.util;

import java.util.regex.Pattern;

public final class MacPattern {

    private static final Pattern VALID = Pattern.compile("^([0-9A-F]{2}(:[0-9A-F]{2}){5}|([0-9A-F]{2}:){0,5}\\*)$");

    private final String pattern;

    private MacPattern(final String pattern) {
        this.pattern = pattern;
    }

    public static MacPattern parse(final String pattern) {
        final String normalized = normalize(pattern);
        if (!VALID.matcher(normalized).matches()) {
            throw new IllegalArgumentException("Invalid MAC address pattern [" + pattern + "].");
        }
        return new MacPattern(normalized);
    }

    public boolean matches(final String mac) {
        final String normalized = normalize(mac);
        return pattern.endsWith("*")
                ? normalized.startsWith(pattern.substring(0, pattern.length() - 1))
                : normalized.equals(pattern);
    }

    private static String normalize(final String mac) {
        return mac.trim().toUpperCase().replace("-", ":");
    }

}
