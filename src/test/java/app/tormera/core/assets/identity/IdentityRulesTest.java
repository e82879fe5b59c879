/*
 * Unit tests of identity rules that need no database. They cover how DuplicateMacDetector compares
 * TCP stack fingerprints, how IdentityChangeDetector scores attribute values against a "since"
 * time, and how exclusions are matched by MAC pattern and detection type.
 */
package app.tormera.core.assets.identity;

import app.tormera.core.assets.identity.db.AssetIdentityExclusionEntry;
import app.tormera.core.assets.identity.db.IdentityChange;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdentityRulesTest {

    /**
     * LINUX_NO_TS is LINUX without its "ts" option. LINUX6 starts with 6 where the others start
     * with 4, and the tests treat it as the IPv6 form of the stack.
     */
    private static final String LINUX = "4:64+0:0:1460:mss*44,7:mss,sok,ts,nop,ws:df,id+:0";
    private static final String LINUX_NO_TS = "4:64+0:0:1460:mss*44,7:mss,sok,nop,ws:df,id+:0";
    private static final String WINDOWS = "4:128+0:0:1460:8192,8:mss,nop,ws,nop,nop,sok:df,id+:0";
    private static final String LINUX6 = "6:64+0:0:1440:mss*44,7:mss,sok,ts,nop,ws::0";

    @Test
    void onlyAnotherStackIsAStrongDifference() {
        // Distance, MSS and window differ, or timestamps are left out: still the same stack.
        assertFalse(DuplicateMacDetector.hasDifferentStacks(List.of(LINUX,
                "4:64+3:0:1380:mss*20,7:mss,sok,ts,nop,ws:df,id+:0", LINUX_NO_TS), true));
        // With the flag false, the dropped timestamps make the two fingerprints differ; with true,
        // as above, they do not count.
        assertTrue(DuplicateMacDetector.hasDifferentStacks(List.of(LINUX, LINUX_NO_TS), false));
        assertTrue(DuplicateMacDetector.hasDifferentStacks(List.of(LINUX, WINDOWS), true));
    }

    @Test
    void tcpStacksAreComparedPerIpVersionAndTimestampsDoNotCount() {
        // The window starts 24 hours ago. The "old" values lie two days before it and the "recent"
        // ones two hours after its start.
        DateTime since = DateTime.now().minusHours(24);
        DateTime old = since.minusDays(2);
        DateTime recent = since.plusHours(2);
        Map<String, List<IdentityChangeDetector.Value>> attributes = new LinkedHashMap<>();
        attributes.put("TCP_STACK", List.of(
                new IdentityChangeDetector.Value(LINUX, old, old.plusHours(1)),
                new IdentityChangeDetector.Value(WINDOWS, recent, recent),
                new IdentityChangeDetector.Value(LINUX6, old, recent)));
        // LINUX6 spans old to recent but is compared only with values of its own IP version, so it
        // adds no change. Only LINUX followed by WINDOWS gives one TCP_STACK_REPLACED with score
        // 50, dated at recent.
        List<IdentityChange> changes = IdentityChangeDetector.score(attributes, List.of(), since);
        assertEquals(1, changes.size());
        assertEquals(new IdentityChange("TCP_STACK_REPLACED", 50, LINUX, WINDOWS, recent.toString()), changes.get(0));

        // The old stack now comes without timestamps only: no change.
        attributes.put("TCP_STACK", List.of(new IdentityChangeDetector.Value(LINUX, old, old.plusHours(1)),
                new IdentityChangeDetector.Value(LINUX_NO_TS, recent, recent)));
        // LINUX_NO_TS counts as the same stack as LINUX, so nothing is scored.
        assertEquals(List.of(), IdentityChangeDetector.score(attributes, List.of(), since));
    }

    @Test
    void exclusionsMatchByMacPatternForTheirDetectionOnly() {
        AssetIdentityExclusionEntry lab = AssetIdentityExclusionEntry.create(1, UUID.randomUUID(), "lab", true,
                "02-aa-bb:*", AssetIdentityType.IDENTITY_CHANGE, 0, null);
        AssetIdentityExclusionEntry one = AssetIdentityExclusionEntry.create(2, UUID.randomUUID(), "one", true,
                "02:AA:BB:00:00:01", null, 0, null);
        Map<AssetIdentityExclusionEntry, AssetIdentityExclusionMatcher> exclusions = new LinkedHashMap<>();
        exclusions.put(lab, AssetIdentityExclusionMatcher.create(lab));
        exclusions.put(one, AssetIdentityExclusionMatcher.create(one));

        // Both entries match this MAC in any letter case. The LinkedHashMap keeps lab first, and
        // lab is the entry expected back.
        assertEquals(lab, AssetIdentityExclusions.findMatching(exclusions, "02:aa:bb:00:00:01", AssetIdentityType.IDENTITY_CHANGE));
        // Lab does not apply to DUPLICATE_MAC, so only the exact entry matches.
        assertEquals(one, AssetIdentityExclusions.findMatching(exclusions, "02:AA:BB:00:00:01", AssetIdentityType.DUPLICATE_MAC));
        // The exact entry names a different address and lab does not apply to this type, so no
        // entry matches and null is returned.
        assertNull(AssetIdentityExclusions.findMatching(exclusions, "02:AA:BB:00:00:02", AssetIdentityType.DUPLICATE_MAC));
    }

}
