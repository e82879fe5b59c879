/*
 * Runs database work under a PostgreSQL statement timeout, so an expensive aggregation is cancelled
 * instead of running on. The timeout is set for one transaction only and ends with it.
 */
package app.tormera.core.database;

import org.jdbi.v3.core.HandleCallback;
import org.jdbi.v3.core.Jdbi;

public class StatementTimeLimit {

    /**
     * A statement that runs past timeoutMs fails with the database's cancellation error, which the
     * callback's query rethrows.
     */
    public static <T, X extends Exception> T run(final Jdbi database,
                                                 final long timeoutMs,
                                                 final HandleCallback<T, X> callback) throws X {
        return database.inTransaction(handle -> {
            handle.createQuery("SELECT set_config('statement_timeout', :timeout, true)")
                    .bind("timeout", String.valueOf(timeoutMs))
                    .mapTo(String.class)
                    .one();
            return callback.withHandle(handle);
        });
    }

}
