/*
 * Calls the locations endpoints over HTTP through Program.call, using tokens from Program.token.
 * It expects 401 for a missing, unknown or other-tenant token, 403 for a missing feature
 * permission or a foreign tag in filters, and success otherwise.
 */
package app.tormera.core.rest.authentication;

import app.tormera.core.Program;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AuthenticationTest {

    @Test
    void tokensOpenOnlyTheirOwnTenantAndPermissions() throws Exception {
        UUID[] own = Program.tenant();
        UUID[] other = Program.tenant();
        String path = "/api/locations/organizations/" + own[0] + "/tenants/" + own[1];
        String user = Program.token(own[0], own[1], false);

        assertEquals(401, Program.call("GET", path, null, null).statusCode());
        assertEquals(401, Program.call("GET", path, "no-such-token", null).statusCode());
        // A valid token for another tenant is treated like no token: 401 rather than 403.
        assertEquals(401, Program.call("GET", path, Program.token(other[0], other[1], false), null).statusCode());
        assertEquals(200, Program.call("GET", path, user, null).statusCode());
        // A token built with no tenant and the flag argument set also reads this tenant's list.
        assertEquals(200, Program.call("GET", path, Program.token(own[0], null, true), null).statusCode());

        // Creating a location needs the locations_manage feature permission.
        String location = "{\"name\":\"Office\",\"description\":null,\"latitude\":null,\"longitude\":null}";
        // The user token is authenticated but lacks locations_manage, so 403; the same body
        // succeeds with that permission.
        assertEquals(403, Program.call("POST", path, user, location).statusCode());
        assertEquals(201, Program.call("POST", path, Program.token(own[0], own[1], false, "locations_manage"),
                location).statusCode());
    }

    @Test
    void assetTagsOfAnotherTenantAreRefusedInFilters() throws Exception {
        UUID[] own = Program.tenant();
        UUID[] other = Program.tenant();
        UUID tag = UUID.randomUUID();
        Program.node().getDatabase().useHandle(handle -> handle.execute(
                "INSERT INTO assets_tags(uuid, organization_id, tenant_id) VALUES(?, ?, ?)",
                tag, other[0], other[1]));
        String path = "/api/locations/organizations/" + own[0] + "/tenants/" + own[1] + "?filters=";
        // The filter JSON is URL-encoded so its braces and quotes survive in the query string; the
        // tag belongs only to the other tenant.
        String filters = java.net.URLEncoder.encode("{\"tags\":[{\"value\":\"" + tag + "\"}]}", "UTF-8");

        assertEquals(403, Program.call("GET", path + filters, Program.token(own[0], own[1], false), null).statusCode());
    }

}
