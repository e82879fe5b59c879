/*
 * Data that taps deliver late: a backfill is a stretch of recorded time that a tap delivers after
 * the fact, registered in tap_backfills by the intake. Detectors evaluate it through the replay.
 */
package app.tormera.core.taps.intake;

import org.jdbi.v3.core.Jdbi;

public class Backfills {

    private final DetectionReplay replay;

    public Backfills(Jdbi database) {
        this.replay = new DetectionReplay(database);
    }

    public DetectionReplay replay() {
        return replay;
    }

}
