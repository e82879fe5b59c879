package app.tormera.core.periodicals;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * A job that the start runs on a fixed schedule. A failing run is logged and the next run
 * goes ahead as planned.
 */
public abstract class Periodical implements Runnable {

    private static final Logger LOG = LogManager.getLogger(Periodical.class);

    protected abstract void execute();

    public abstract String getName();

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            LOG.error("Periodical [{}] failed.", getName(), e);
        }
    }

}
