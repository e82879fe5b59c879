/*
 * Exercises the locations REST endpoints end to end through Program.call. Locations are created
 * with POST and found again by name in the list, while taps and recorded Wi-Fi data are inserted
 * straight into the database. The tests cover the create, read, update and delete cycle and the
 * summary of taps without a location. They also cover the building document saved under a
 * revision, the path-loss exponent estimated from generated signal strengths, and BSSID lookup
 * with sibling addresses. Each test builds its own tenant and token, and every write uses a token
 * with locations_manage.
 */
package app.tormera.core.rest.resources.locations;

import app.tormera.core.Program;

import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocationsResourceTest {

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private static JsonNode json(HttpResponse<String> response) {
        return JSON.readTree(response.body());
    }

    private static String path(UUID[] tenant) {
        return "/api/locations/organizations/" + tenant[0] + "/tenants/" + tenant[1];
    }

    // creates a location and returns its UUID
    private static UUID location(UUID[] tenant, String token, String name) throws Exception {
        // The POST response is checked only for 201. The new id is then read from the GET list,
        // which returns the first location with this name, so names must be unique within a test.
        assertEquals(201, Program.call("POST", path(tenant), token, "{\"name\":\"" + name
                + "\",\"latitude\":50.1,\"longitude\":8.7}").statusCode());
        for (JsonNode location : json(Program.call("GET", path(tenant), token, null))) {
            if (location.get("name").asString().equals(name)) {
                return UUID.fromString(location.get("id").asString());
            }
        }
        throw new AssertionError("location not listed");
    }

    /**
     * Writes a tap row directly, with location and floor optional, a name made from its
     * coordinates and updated_at two hours in the past.
     */
    private static UUID tap(UUID[] tenant, UUID location, UUID floor, double x, double y) throws Exception {
        UUID tap = UUID.randomUUID();
        Program.node().getDatabase().useHandle(handle -> handle.execute("INSERT INTO taps(uuid, organization_id, "
                + "tenant_id, name, location_id, floor_id, x, y, updated_at) VALUES(?, ?, ?, ?, ?, ?, ?, ?, "
                + "NOW() - INTERVAL '2 hours')", tap, tenant[0], tenant[1], "tap " + x + "/" + y, location, floor, x, y));
        return tap;
    }

    @Test
    void locationIsCreatedReadChangedAndDeleted() throws Exception {
        UUID[] tenant = Program.tenant();
        String token = Program.token(tenant[0], tenant[1], false, "locations_manage");
        UUID location = location(tenant, token, "HQ");
        String show = path(tenant) + "/show/" + location;

        JsonNode read = json(Program.call("GET", show, token, null));
        assertEquals("HQ", read.get("name").asString());
        // Created with coordinates 50.1 and 8.7, the location reads back with timezone Etc/GMT-1;
        // after the PUT below, which sends no coordinates, the timezone reads null.
        assertEquals("Etc/GMT-1", read.get("timezone").asString());
        // A name padded with spaces and sent without coordinates is refused with 422.
        assertEquals(422, Program.call("POST", path(tenant), token, "{\"name\":\" no location \"}").statusCode());

        assertEquals(200, Program.call("PUT", show, token, "{\"name\":\"Annex\",\"description\":\"\"}").statusCode());
        // The eventing flag is set through the path, with no body.
        assertEquals(200, Program.call("PUT", show + "/environment/alerts/eventing/enabled/true", token, null).statusCode());
        read = json(Program.call("GET", show, token, null));
        assertEquals("Annex", read.get("name").asString());
        assertTrue(read.get("environmental_alert_eventing_enabled").asBoolean());
        assertTrue(read.get("timezone").isNull());

        assertEquals(200, Program.call("DELETE", show, token, null).statusCode());
        assertEquals(404, Program.call("GET", show, token, null).statusCode());
    }

    @Test
    void tapsWithoutLocationAreSummarized() throws Exception {
        UUID[] tenant = Program.tenant();
        UUID tap = tap(tenant, null, null, 1, 1);

        // The /none summary lists the tap stored without location or floor, with alert_count null.
        JsonNode none = json(Program.call("GET", path(tenant) + "/none", Program.token(tenant[0], tenant[1], false), null));
        assertEquals(1, none.get("tap_count").asInt());
        assertEquals(tap.toString(), none.get("taps").get(0).get("uuid").asString());
        assertTrue(none.get("alert_count").isNull());
    }

    @Test
    void buildingIsSavedReadAndGuardedByItsRevision() throws Exception {
        UUID[] tenant = Program.tenant();
        String token = Program.token(tenant[0], tenant[1], false, "locations_manage");
        UUID location = location(tenant, token, "Plant");
        String building = path(tenant) + "/show/" + location + "/building";
        UUID floor = UUID.randomUUID();
        UUID ap = UUID.randomUUID();
        UUID tap = tap(tenant, null, null, 0, 0);
        // %d is filled with the revision for each PUT. The body holds one floor with an outline
        // shape, an access point with a lower-case BSSID and type access_point, a switch typed
        // SWITCH, and a placement of the unplaced tap at 3,4 on that floor.
        String body = "{\"revision\":%d,\"north\":10.0,\"floors\":[{\"id\":\"" + floor + "\",\"number\":1,"
                + "\"shapes\":[{\"kind\":\"outline\",\"points\":[[0,0],[20,0],[20,10],[0,10]]}]}],"
                + "\"infrastructure\":[{\"id\":\"" + ap + "\",\"floor_id\":\"" + floor + "\",\"type\":\"access_point\","
                + "\"name\":\"AP 1\",\"mac_address\":\"00:11:22:33:44:55\",\"x\":4,\"y\":5,\"bssids\":[\"0a:11:22:33:44:50\"]},"
                + "{\"floor_id\":\"" + floor + "\",\"type\":\"SWITCH\",\"name\":\"Core\",\"x\":1,\"y\":1}],"
                + "\"connections\":[],\"taps\":[{\"uuid\":\"" + tap + "\",\"floor_id\":\"" + floor + "\",\"x\":3,\"y\":4}]}";

        // A location with no building yet reports revision 0, which the first save must send.
        assertEquals(0, json(Program.call("GET", building, token, null)).get("revision").asLong());
        HttpResponse<String> saved = Program.call("PUT", building, token, String.format(body, 0));
        assertEquals(200, saved.statusCode(), saved.body());
        JsonNode read = json(saved);
        // Saving with revision 0 raises it to 1.
        assertEquals(1, read.get("revision").asLong());
        assertEquals(1, read.get("floors").get(0).get("shapes").size());
        // The BSSID comes back upper-cased: 0a:11:22:33:44:50 is read as 0A:11:22:33:44:50.
        assertEquals("0A:11:22:33:44:50", read.get("infrastructure").get(0).get("bssids").get(0).asString());
        assertEquals(2, read.get("infrastructure").size());
        assertEquals(3.0d, read.get("taps").get(0).get("x").asDouble());

        // a stale revision, an unknown device type and a location with floors are refused
        assertEquals(409, Program.call("PUT", building, token, String.format(body, 0)).statusCode());
        // Revision 1 is current here, so the 422 comes from the unknown type TOASTER. This refused
        // save leaves the revision at 1, which the empty save below relies on.
        assertEquals(422, Program.call("PUT", building, token, String.format(body, 1).replace("SWITCH", "TOASTER")).statusCode());
        assertEquals(422, Program.call("DELETE", path(tenant) + "/show/" + location, token, null).statusCode());

        JsonNode floors = json(Program.call("GET", path(tenant) + "/show/" + location + "/floors", token, null));
        assertEquals(1, floors.get("total").asLong());
        // The floors listing shows the tap that the building save placed.
        assertEquals(tap.toString(), floors.get("floors").get(0).get("taps").get(0).get("uuid").asString());

        // an empty building removes the floor and the tap's place on it
        assertEquals(200, Program.call("PUT", building, token,
                "{\"revision\":1,\"floors\":[],\"infrastructure\":[],\"connections\":[]}").statusCode());
        // Read through the tap manager rather than the API, the tap no longer has a floor id.
        assertNull(Program.node().getTapManager().findTap(tap).orElseThrow().floorId());
    }

    @Test
    void pathLossExponentIsEstimatedFromRecordedSignals() throws Exception {
        UUID[] tenant = Program.tenant();
        String token = Program.token(tenant[0], tenant[1], false, "locations_manage");
        UUID location = location(tenant, token, "Lab");
        UUID floor = UUID.randomUUID();
        // Access point positions on one floor, in the same units as tap x and y; each gets BSSID
        // 02:00:00:00:00:0 followed by its index.
        double[][] aps = {{5, 5}, {25, 10}, {12, 26}};
        StringBuilder infrastructure = new StringBuilder();
        for (int i = 0; i < aps.length; i++) {
            // Joins the access point objects with commas, the first without one, into the
            // infrastructure array.
            infrastructure.append(i == 0 ? "" : ",").append("{\"floor_id\":\"").append(floor)
                    .append("\",\"type\":\"ACCESS_POINT\",\"name\":\"AP ").append(i).append("\",\"x\":").append(aps[i][0])
                    .append(",\"y\":").append(aps[i][1]).append(",\"bssids\":[\"02:00:00:00:00:0").append(i).append("\"]}");
        }
        assertEquals(200, Program.call("PUT", path(tenant) + "/show/" + location + "/building", token,
                "{\"revision\":0,\"floors\":[{\"id\":\"" + floor + "\",\"number\":0}],\"infrastructure\":["
                        + infrastructure + "],\"connections\":[]}").statusCode());

        // taps hear each access point with -30 dBm at one meter and an exponent of 3
        double[][] taps = {{0, 0}, {30, 0}, {0, 30}, {30, 30}, {15, 15}};
        for (double[] position : taps) {
            UUID tap = tap(tenant, location, floor, position[0], position[1]);
            for (int i = 0; i < aps.length; i++) {
                // Distance adds 1 to the squared planar distance; for tap 0,0 and the access point
                // at 5,5 that is sqrt(25 + 25 + 1) ≈ 7.14.
                double distance = Math.sqrt(Math.pow(position[0] - aps[i][0], 2) + Math.pow(position[1] - aps[i][1], 2) + 1);
                String bssid = "02:00:00:00:00:0" + i;
                // Log-distance model with -30 dBm at one meter and a slope of ten times the
                // exponent: 7.14 gives -30 - 30 × 0.854 ≈ -55.6 dBm.
                double signal = -30 - 30 * Math.log10(distance);
                // Each signal is stored as that tap's BSSID average, recorded one minute ago.
                Program.node().getDatabase().useHandle(handle -> handle.execute("INSERT INTO dot11_bssids(tap_uuid, "
                        + "bssid, signal_strength_average, created_at) VALUES(?, ?, ?, ?)", tap, bssid, signal,
                        new Timestamp(System.currentTimeMillis() - 60000)));
            }
        }

        JsonNode estimate = json(Program.call("GET", path(tenant) + "/show/" + location + "/floors/" + floor
                + "/path-loss-exponent", Program.token(tenant[0], tenant[1], false), null));
        // Five taps hearing three access points yield the exponent 3 used to generate the signals,
        // with all three access points counted and no reason given.
        assertEquals(3.0d, estimate.get("exponent").asDouble());
        assertEquals(3, estimate.get("access_points").asInt());
        assertTrue(estimate.get("reason").isNull());
    }

    @Test
    void bssidsOfAnAccessPointAreLookedUpWithTheirSiblings() throws Exception {
        UUID[] tenant = Program.tenant();
        String token = Program.token(tenant[0], tenant[1], false, "locations_manage");
        UUID location = location(tenant, token, "Depot");
        UUID floor = UUID.randomUUID();
        assertEquals(200, Program.call("PUT", path(tenant) + "/show/" + location + "/building", token,
                "{\"revision\":0,\"floors\":[{\"id\":\"" + floor + "\",\"number\":0}],\"infrastructure\":[{\"floor_id\":\""
                        + floor + "\",\"type\":\"ACCESS_POINT\",\"name\":\"AP\",\"x\":1,\"y\":1,"
                        + "\"bssids\":[\"02:AB:CD:EF:01:10\"]}],\"connections\":[]}").statusCode());
        UUID tap = tap(tenant, location, floor, 0, 0);
        // the BSSID itself and a virtual sibling that differs in the first octet and the last nibble
        for (String[] recorded : new String[][]{{"02:AB:CD:EF:01:10", "office"}, {"06:AB:CD:EF:01:13", "guests"}}) {
            // One statement inserts the BSSID row and, through its returned id, the SSID seen on
            // it.
            Program.node().getDatabase().useHandle(handle -> handle.execute("WITH b AS (INSERT INTO dot11_bssids(tap_uuid, "
                    + "bssid, created_at) VALUES(?, ?, NOW()) RETURNING id) INSERT INTO dot11_ssids(bssid_id, ssid) "
                    + "SELECT id, ? FROM b", tap, recorded[0], recorded[1]));
        }

        JsonNode found = json(Program.call("GET", path(tenant) + "/show/" + location
                + "/building/bssids?bssids=02:AB:CD:EF:01:10", token, null));
        // The exact BSSID resolves to its SSID and access point, while the sibling is reported
        // separately under similar_bssids.
        assertEquals("office", found.get("bssids").get(0).get("ssids").get(0).asString());
        assertEquals("AP", found.get("bssids").get(0).get("access_point").get("name").asString());
        assertEquals("06:AB:CD:EF:01:13", found.get("similar_bssids").get(0).get("bssid").get("address").asString());
        // A value that is not a MAC address is refused with 422.
        assertEquals(422, Program.call("GET", path(tenant) + "/show/" + location + "/building/bssids?bssids=nope",
                token, null).statusCode());
    }

}
