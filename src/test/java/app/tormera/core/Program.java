package app.tormera.core;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/*
 * Test helper: starts the program once for all tests of a run and calls its REST API.
 */
public final class Program {

    private static TormeraNode node;

    private Program() {
    }

    public static synchronized TormeraNode node() throws Exception {
        if (node == null) {
            node = Main.start();
        }
        return node;
    }

    // Calls the API with an optional bearer token and an optional JSON body.
    public static HttpResponse<String> call(String method, String path, String token, String json) throws Exception {
        node();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                        + System.getenv().getOrDefault("TORMERA_HTTP_PORT", "22900") + path))
                .method(method, json == null
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

}
