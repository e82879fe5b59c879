/*
 * A DNS spoofing finding (spoofing_dns_findings): a spoofer MAC sending replies from a resolver
 * address that belongs to an owner MAC, with the races, names and answers seen.
 */
package app.tormera.core.ethernet.spoofing.db;

import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class DnsSpoofingFindingEntry {

    public abstract long id();

    public abstract UUID uuid();

    public abstract String serverAddress();

    public abstract String spooferMac();

    public abstract String ownerMac();

    public abstract long forgedCount();

    public abstract long wonCount();

    public abstract long unansweredCount();

    /**
     * names and nameCount are stored independently. The class does not tie nameCount to
     * names().size(), so each holds exactly what create received.
     */
    public abstract List<String> names();

    public abstract long nameCount();

    /**
     * answers has no separate count property; its size is the only count this entry carries for
     * answers.
     */
    public abstract List<String> answers();

    public abstract long victimCount();

    public abstract List<UUID> tapUuids();

    public abstract DateTime firstSeen();

    public abstract DateTime lastSeen();

    /**
     * The generated constructor takes the arguments by position. The four long counts forgedCount,
     * wonCount, unansweredCount and nameCount sit next to each other, so swapping two of them
     * compiles and silently stores wrong values.
     */
    public static DnsSpoofingFindingEntry create(long id,
                                                 UUID uuid,
                                                 String serverAddress,
                                                 String spooferMac,
                                                 String ownerMac,
                                                 long forgedCount,
                                                 long wonCount,
                                                 long unansweredCount,
                                                 List<String> names,
                                                 long nameCount,
                                                 List<String> answers,
                                                 long victimCount,
                                                 List<UUID> tapUuids,
                                                 DateTime firstSeen,
                                                 DateTime lastSeen) {
        return new AutoValue_DnsSpoofingFindingEntry(id, uuid, serverAddress, spooferMac, ownerMac, forgedCount, wonCount, unansweredCount, names, nameCount, answers, victimCount, tapUuids, firstSeen, lastSeen);
    }

}
