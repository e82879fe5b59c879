/*
 * Access to what the intake writes into the tables besides the recorded data itself, such as the
 * late deliveries (backfills) of taps.
 */
package app.tormera.core.tables;

import app.tormera.core.taps.intake.Backfills;
import org.jdbi.v3.core.Jdbi;

public class TablesService {

    private final Backfills backfills;

    public TablesService(Jdbi database) {
        this.backfills = new Backfills(database);
    }

    public Backfills backfills() {
        return backfills;
    }

}
