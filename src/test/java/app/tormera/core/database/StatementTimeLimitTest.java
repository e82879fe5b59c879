/*
 * Checks that StatementTimeLimit.run aborts a two-second pg_sleep under a limit of 100, returns
 * the callback's value for a quick query under a limit of 1000, and leaves a later handle with
 * statement_timeout at "0".
 */
package app.tormera.core.database;

import app.tormera.core.Program;

import org.jdbi.v3.core.Jdbi;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StatementTimeLimitTest {

    @Test
    void cancelsSlowStatementsOnly() throws Exception {
        final Jdbi database = Program.node().getDatabase();
        // Any exception passes here; the test does not require one particular timeout error type.
        assertThrows(Exception.class, () -> StatementTimeLimit.run(database, 100, handle ->
                handle.createQuery("SELECT pg_sleep(2)").mapTo(String.class).one()));
        assertEquals(Integer.valueOf(1), StatementTimeLimit.run(database, 1000, handle ->
                handle.createQuery("SELECT 1").mapTo(Integer.class).one()));
        // The limit ended with its transaction.
        assertEquals("0", database.withHandle(handle -> handle.createQuery("SHOW statement_timeout").mapTo(String.class).one()));
    }

}
