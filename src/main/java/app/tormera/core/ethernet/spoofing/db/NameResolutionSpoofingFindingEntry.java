/*
 * A name resolution poisoning finding (spoofing_nameres_findings): a responder MAC answering
 * LLMNR, NBT-NS or mDNS queries for many names.
 */
package app.tormera.core.ethernet.spoofing.db;

import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * AutoValue generates AutoValue_NameResolutionSpoofingFindingEntry with value-based equals,
 * hashCode and toString. Every property is non-null, so each list must be passed, empty if need
 * be, rather than null.
 */
@AutoValue
public abstract class NameResolutionSpoofingFindingEntry {

    public abstract long id();

    public abstract UUID uuid();

    public abstract String responderMac();

    /**
     * Addresses are kept as a list of strings, in the order create received them, without parsing.
     */
    public abstract List<String> responderAddresses();

    public abstract List<String> protocols();

    public abstract List<String> names();

    /**
     * nameCount is not derived from names(); the class stores both exactly as passed.
     */
    public abstract long nameCount();

    public abstract long responseCount();

    public abstract long victimCount();

    public abstract List<UUID> tapUuids();

    public abstract DateTime firstSeen();

    public abstract DateTime lastSeen();

    /**
     * Three List<String> parameters (responderAddresses, protocols, names) come one after another
     * and go to the generated constructor by position. Swapping them compiles and silently mixes
     * up addresses, protocols and names.
     */
    public static NameResolutionSpoofingFindingEntry create(long id,
                                                            UUID uuid,
                                                            String responderMac,
                                                            List<String> responderAddresses,
                                                            List<String> protocols,
                                                            List<String> names,
                                                            long nameCount,
                                                            long responseCount,
                                                            long victimCount,
                                                            List<UUID> tapUuids,
                                                            DateTime firstSeen,
                                                            DateTime lastSeen) {
        return new AutoValue_NameResolutionSpoofingFindingEntry(id, uuid, responderMac, responderAddresses, protocols, names, nameCount, responseCount, victimCount, tapUuids, firstSeen, lastSeen);
    }

}
