package app.tormera.core;

import com.codahale.metrics.MetricRegistry;
import org.jdbi.v3.core.Jdbi;

/*
 * The program's central object: the database and every service that the detectors, periodicals
 * and REST resources reach through it.
 */
public class TormeraNode {

    private final Jdbi database;
    private final MetricRegistry metrics = new MetricRegistry();

    public TormeraNode(Jdbi database) {
        this.database = database;
    }

    public Jdbi getDatabase() {
        return database;
    }

    public MetricRegistry getMetrics() {
        return metrics;
    }

}
