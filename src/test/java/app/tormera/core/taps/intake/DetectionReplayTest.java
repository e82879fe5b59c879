/*
 * Tests how DetectionReplay walks a tap's backfilled time spans for a named detector. Backfills
 * are inserted straight into tap_backfills, and replayWindows is then driven with a step supplier,
 * a Budget and an evaluation callback whose boolean result decides whether the replay goes on.
 * Each test creates its own organization, tenant and tap, so pending spans do not mix between
 * tests. Progress is kept per detector name, and pending, skip and tapsInReplay all take that
 * name. The last test checks which storage errors StorageErrors lets pass and that inTurn keeps
 * every element.
 */
package app.tormera.core.taps.intake;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DetectionReplayTest {

    /**
     * The replayed moments are moved into this start's zone before they are compared.
     */
    private static final DateTime START = new DateTime(2024, 3, 1, 10, 0);

    private record Tenant(UUID organizationId, UUID tenantId, UUID tap) {
    }

    private static Tenant tenant(TormeraNode node) {
        Tenant tenant = new Tenant(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());
        // The generated UUIDs go in as bound values on a single tap row.
        node.getDatabase().useHandle(handle -> handle.createUpdate("INSERT INTO taps(uuid, organization_id, " +
                        "tenant_id, name) VALUES(:uuid, :org, :tenant, 'tap')")
                .bind("uuid", tenant.tap()).bind("org", tenant.organizationId()).bind("tenant", tenant.tenantId())
                .execute());
        return tenant;
    }

    // Registers a backfill as the intake does when a tap delivers recorded time late.
    private static long backfill(TormeraNode node, UUID tap, DateTime from, DateTime until, boolean delivered) {
        // Returns the generated id so a test can match it against Span.backfillId, with the times
        // bound as SQL timestamps from epoch millis.
        return node.getDatabase().withHandle(handle -> handle.createUpdate("INSERT INTO tap_backfills(tap_uuid, " +
                        "starts_at, ends_at, delivered) VALUES(:tap, :from, :until, :delivered)")
                .bind("tap", tap).bind("from", new Timestamp(from.getMillis()))
                .bind("until", new Timestamp(until.getMillis())).bind("delivered", delivered)
                .executeAndReturnGeneratedKeys("id").mapTo(Long.class).one());
    }

    private static DetectionReplay.Budget plenty() {
        // A minute of budget is meant to be more than these short replays need, unlike the zero
        // budget used below.
        return new DetectionReplay.Budget("test", Duration.standardMinutes(1));
    }

    @Test
    void windowsOfADeliveredBackfillAreEvaluatedInStepsAndTheSpanFinishes() throws Exception {
        TormeraNode node = Program.node();
        DetectionReplay replay = node.getTablesService().backfills().replay();
        Tenant t = tenant(node);
        backfill(node, t.tap(), START, START.plusMinutes(25), true);
        // A delivered backfill places the tap in replay for this detector.
        assertEquals(Set.of(t.tap()), replay.tapsInReplay("test_windows", t.organizationId(), t.tenantId()));

        // The second window meets a lock held elsewhere: the replay stops and resumes there next time.
        List<DateTime> moments = new ArrayList<>();
        // The callback records each moment and returns false at the second one, so the replay
        // stops there. With 10-minute steps over 25 minutes the windows end at 10, 20 and 25.
        replay.replayWindows("test_windows", t.organizationId(), t.tenantId(), () -> DetectionReplay.stepOf(10),
                plenty(), moment -> moments.add(moment) && moments.size() < 2);
        // This call resumes at the refused 20-minute window, which is why 20 appears twice in the
        // expected list.
        replay.replayWindows("test_windows", t.organizationId(), t.tenantId(), () -> DetectionReplay.stepOf(10),
                plenty(), moments::add);

        // Expected trace: the first call evaluates 10 and 20, where it is refused, and the second
        // evaluates 20 again and then 25, a window shorter than one step.
        assertEquals(List.of(START.plusMinutes(10), START.plusMinutes(20), START.plusMinutes(20),
                START.plusMinutes(25)), moments.stream().map(m -> m.withZone(START.getZone())).toList());
        // Reaching the end of a delivered span clears it for this detector only.
        assertTrue(replay.pending("test_windows", t.organizationId(), t.tenantId()).isEmpty());
        // Another detector still has it pending.
        assertEquals(1, replay.pending("test_other", t.organizationId(), t.tenantId()).size());
    }

    @Test
    void budgetUndeliveredSpansSkipAndLivePosition() throws Exception {
        TormeraNode node = Program.node();
        DetectionReplay replay = node.getTablesService().backfills().replay();
        Tenant t = tenant(node);
        // The id is kept to confirm that the span still pending later is this same backfill.
        long id = backfill(node, t.tap(), START, START.plusMinutes(30), false);

        // A used-up budget evaluates nothing.
        replay.replayWindows("test_rules", t.organizationId(), t.tenantId(), () -> DetectionReplay.stepOf(10),
                new DetectionReplay.Budget("test", Duration.ZERO), moment -> {
                    // Any evaluation under a zero budget fails the test.
                    throw new AssertionError("evaluated");
                });

        // Before it advanced, a span starts at an earlier live position; an undelivered span stays
        // pending at the end of what can be evaluated, and then starts where it stopped.
        DetectionReplay.Span span = replay.pending("test_rules", t.organizationId(), t.tenantId()).get(0);
        // Before the span has advanced, a live position earlier than its start is used.
        assertEquals(START.minusMinutes(5).getMillis(), span.fromOrLivePosition(START.minusMinutes(5)).getMillis());
        // With no live position the span's own start is used.
        assertEquals(START.getMillis(), span.fromOrLivePosition(null).getMillis());
        // One 30-minute step over the undelivered 30-minute span leaves it pending at START plus
        // 29 minutes, as asserted below.
        replay.replayWindows("test_rules", t.organizationId(), t.tenantId(), () -> DetectionReplay.stepOf(30),
                plenty(), moment -> true);
        span = replay.pending("test_rules", t.organizationId(), t.tenantId()).get(0);
        assertEquals(id, span.backfillId());
        assertEquals(START.plusMinutes(29).getMillis(), span.from().getMillis());
        // Once the span has advanced, its own from wins over an earlier live position.
        assertEquals(START.plusMinutes(29).getMillis(), span.fromOrLivePosition(START).getMillis());

        // Skipping drops the span for this detector, so the tap leaves replay even though it was
        // never delivered.
        replay.skip("test_rules", t.organizationId(), t.tenantId());
        assertTrue(replay.tapsInReplay("test_rules", t.organizationId(), t.tenantId()).isEmpty());
    }

    @Test
    void errorsThatPassAndInTurn() {
        // The SQLException inside a RuntimeException is found and judged, so wrapping does not
        // hide a passing error.
        assertTrue(StorageErrors.willPass(new RuntimeException(new SQLException("deadlock", "40P01"))));
        assertTrue(StorageErrors.willPass(new SQLException("connection lost", "08006")));
        // The error given with a syntax message does not pass, and neither does an exception with
        // no SQL cause.
        assertFalse(StorageErrors.willPass(new RuntimeException(new SQLException("syntax", "42601"))));
        assertFalse(StorageErrors.willPass(new IllegalStateException()));

        // Only membership is compared, so the order inTurn chooses is left open.
        assertEquals(Set.of(1, 2, 3), Set.copyOf(DetectionReplay.inTurn(List.of(1, 2, 3))));
    }

}
