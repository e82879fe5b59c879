package app.tormera.core;

import com.google.common.hash.Hashing;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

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
        // HTTP/1.1: the server does not answer the HTTP/2 upgrade of a request with a body.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                .send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    // Creates an organization with one tenant and returns {organization UUID, tenant UUID}.
    public static UUID[] tenant() throws Exception {
        UUID organization = UUID.randomUUID();
        UUID tenant = UUID.randomUUID();
        node().getDatabase().useHandle(handle -> {
            handle.execute("INSERT INTO auth_organizations(uuid, name) VALUES(?, 'organization')", organization);
            handle.execute("INSERT INTO auth_tenants(uuid, organization_id, name) VALUES(?, ?, 'tenant')",
                    tenant, organization);
        });
        return new UUID[]{organization, tenant};
    }

    // The number of alerts of the type raised for the tenant.
    public static long alerts(UUID tenant, String type) throws Exception {
        return node().getDatabase().withHandle(handle -> handle.createQuery("SELECT COUNT(*) FROM detection_alerts "
                + "WHERE tenant_id = ? AND detection_type = ?").bind(0, tenant).bind(1, type).mapTo(Long.class).one());
    }

    // Creates a user of the tenant (an organization administrator if orgAdmin) and returns its API token.
    public static String token(UUID organization, UUID tenant, boolean orgAdmin, String... permissions) throws Exception {
        String token = UUID.randomUUID().toString();
        node().getDatabase().useHandle(handle -> handle.createUpdate("INSERT INTO auth_users(uuid, organization_id, "
                        + "tenant_id, name, email, is_orgadmin, permissions, token_hash) VALUES(:uuid, :organization, "
                        + ":tenant, 'user', :email, :orgadmin, :permissions, :hash)")
                .bind("uuid", UUID.randomUUID())
                .bind("organization", organization)
                .bind("tenant", orgAdmin ? null : tenant)
                .bind("email", token + "@example.org")
                .bind("orgadmin", orgAdmin)
                .bind("permissions", permissions)
                .bind("hash", Hashing.sha256().hashString(token, StandardCharsets.UTF_8).toString())
                .execute());
        return token;
    }

    // Runs the job while the database refuses to write rows of the table that meet the condition.
    public static void whileRefusing(String table, String condition, Runnable job) throws Exception {
        node().getDatabase().useHandle(handle -> handle.execute("ALTER TABLE " + table
                + " ADD CONSTRAINT refused CHECK (NOT (" + condition + ")) NOT VALID"));
        try {
            job.run();
        } finally {
            node().getDatabase().useHandle(handle -> handle.execute("ALTER TABLE " + table + " DROP CONSTRAINT refused"));
        }
    }

}
