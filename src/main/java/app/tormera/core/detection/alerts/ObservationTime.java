/*
 * The time at which the current thread observes what it detects. It is the present, unless a task
 * runs through runAt, for example when late data is replayed: alerts raised by that task then carry
 * the time the data was recorded instead of the time it was evaluated.
 */
package app.tormera.core.detection.alerts;

import org.joda.time.DateTime;

public final class ObservationTime {

    private static final ThreadLocal<DateTime> AT = new ThreadLocal<>();

    private ObservationTime() {
    }

    /**
     * Runs the task with the observation time set to the given time. Nested calls restore the outer
     * time when they end, also when the task throws.
     */
    public static void runAt(DateTime at, Runnable task) {
        final DateTime previous = AT.get();
        AT.set(at);
        try {
            task.run();
        } finally {
            if (previous == null) {
                AT.remove();
            } else {
                AT.set(previous);
            }
        }
    }

    // The time set by runAt, or the present outside of runAt.
    static DateTime now() {
        final DateTime at = AT.get();
        return at == null ? DateTime.now() : at;
    }

}
