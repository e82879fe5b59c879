/*
 * An identity change finding (assets_identity_change_findings): the MAC address, the score and the
 * changes it sums, the previous and new TCP fingerprint when the TCP stack was replaced, and the
 * first and last sighting of the changes.
 */
package app.tormera.core.assets.identity.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class IdentityChangeFindingEntry {

    public abstract long id();
    public abstract UUID uuid();
    public abstract String mac();
    public abstract int score();
    public abstract List<IdentityChange> changes();
    @Nullable public abstract String previousFingerprint();
    @Nullable public abstract String newFingerprint();
    public abstract DateTime firstSeen();
    public abstract DateTime lastSeen();

    public static IdentityChangeFindingEntry create(long id, UUID uuid, String mac, int score,
                                                    List<IdentityChange> changes,
                                                    @Nullable String previousFingerprint,
                                                    @Nullable String newFingerprint,
                                                    DateTime firstSeen, DateTime lastSeen) {
        return new AutoValue_IdentityChangeFindingEntry(id, uuid, mac, score, changes, previousFingerprint,
                newFingerprint, firstSeen, lastSeen);
    }

}
