/*
 * Tells database errors that pass on their own (a lost connection, a deadlock, a serialization
 * failure, a lock that could not be taken, a database that is short of resources or restarting)
 * from errors that would come back the next time the same work runs.
 */
package app.tormera.core.taps.intake;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.util.Set;

public final class StorageErrors {

    // SQLSTATE classes and codes of errors that pass.
    private static final Set<String> PASSING_CLASSES = Set.of("08", "53");
    private static final Set<String> PASSING_STATES = Set.of("40001", "40P01", "55P03", "57P01", "57P02", "57P03");

    private StorageErrors() {
    }

    /**
     * True when the error or any of its causes is a database error that passes on its own.
     */
    public static boolean willPass(Throwable e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLTransientException || cause instanceof SQLRecoverableException) {
                return true;
            }
            if (cause instanceof SQLException sql && sql.getSQLState() != null) {
                final String state = sql.getSQLState();
                if (PASSING_STATES.contains(state)
                        || (state.length() >= 2 && PASSING_CLASSES.contains(state.substring(0, 2)))) {
                    return true;
                }
            }
        }
        return false;
    }

}
