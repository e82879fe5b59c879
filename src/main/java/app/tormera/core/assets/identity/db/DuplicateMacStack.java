/*
 * One TCP stack seen using a duplicate MAC address, as stored (JSON) with its finding: its
 * fingerprint with sample signatures, session count, first and last sighting (DateTime strings),
 * sample source addresses, the busiest destinations with the count of all destinations, the source
 * port range and the taps that saw it.
 */
package app.tormera.core.assets.identity.db;

import java.util.List;

public record DuplicateMacStack(
        String fingerprint,
        List<String> signatures,
        long sessions,
        String firstSeen,
        String lastSeen,
        List<String> sourceAddresses,
        List<DuplicateMacDestination> destinations,
        long destinationCount,
        int sourcePortMin,
        int sourcePortMax,
        List<String> taps
) {
}
