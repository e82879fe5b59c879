/*
 * An ARP or NDP spoofing finding (spoofing_arp_findings): a spoofer MAC claiming an address that
 * belongs to an owner MAC, with its counts, victims and the taps that saw it.
 */
package app.tormera.core.ethernet.spoofing.db;

import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class ArpSpoofingFindingEntry {

    public abstract long id();

    public abstract UUID uuid();

    /**
     * The address is kept as the text passed to create, with no parsing or normalising, so
     * comparisons against it are plain string comparisons.
     */
    public abstract String address();

    public abstract String spooferMac();

    public abstract String ownerMac();

    public abstract long claimCount();

    public abstract long unsolicitedCount();

    public abstract long victimCount();

    public abstract List<UUID> tapUuids();

    public abstract DateTime firstSeen();

    public abstract DateTime lastSeen();

    /**
     * The generated constructor takes its arguments by position. Swapping the two MAC strings, or
     * any of the three long counts, still compiles and silently stores the values under the wrong
     * names, so keep the argument order in line with the property order.
     */
    public static ArpSpoofingFindingEntry create(long id,
                                                 UUID uuid,
                                                 String address,
                                                 String spooferMac,
                                                 String ownerMac,
                                                 long claimCount,
                                                 long unsolicitedCount,
                                                 long victimCount,
                                                 List<UUID> tapUuids,
                                                 DateTime firstSeen,
                                                 DateTime lastSeen) {
        return new AutoValue_ArpSpoofingFindingEntry(id, uuid, address, spooferMac, ownerMac, claimCount, unsolicitedCount, victimCount, tapUuids, firstSeen, lastSeen);
    }

}
