package app.tormera.core;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MainTest {

    @Test
    void startsAgainstPostgresAndAnswersRest() throws Exception {
        HttpServer server = Main.start();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:22900/api/unknown")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(404, response.statusCode());
        } finally {
            server.shutdownNow();
        }
    }

}
