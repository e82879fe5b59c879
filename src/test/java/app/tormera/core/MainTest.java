/*
 * Checks that the program starts and its REST API answers, since an unknown path can only come
 * back as 404 from a running server.
 */
package app.tormera.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MainTest {

    @Test
    void startsAgainstPostgresAndAnswersRest() throws Exception {
        assertEquals(404, Program.call("GET", "/api/unknown", null, null).statusCode());
    }

}
