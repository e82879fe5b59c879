/*
 * A duplicate MAC address finding (assets_identity_duplicate_findings): the MAC address, the
 * conflicting TCP stacks (at most ten stored, stackCount counts all), their sessions, the taps that
 * saw them and the first and last sighting.
 */
package app.tormera.core.assets.identity.db;

import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class DuplicateMacFindingEntry {

    public abstract long id();
    public abstract UUID uuid();
    public abstract String mac();
    public abstract List<DuplicateMacStack> stacks();
    public abstract int stackCount();
    public abstract long sessionCount();
    public abstract List<UUID> tapUuids();
    public abstract DateTime firstSeen();
    public abstract DateTime lastSeen();

    public static DuplicateMacFindingEntry create(long id, UUID uuid, String mac, List<DuplicateMacStack> stacks,
                                                  int stackCount, long sessionCount, List<UUID> tapUuids,
                                                  DateTime firstSeen, DateTime lastSeen) {
        return new AutoValue_DuplicateMacFindingEntry(id, uuid, mac, stacks, stackCount, sessionCount, tapUuids,
                firstSeen, lastSeen);
    }

}
