/*
 * Collects the management-area search sources: monitors, dashboards and displays, locations and
 * floors, infrastructure devices and rooms, taps, and administration records (organizations,
 * tenants, users, event actions, nodes). Each source's applies() decides from the term's kind and
 * the caller's scope whether it runs, and search() splices a SearchConditions fragment into
 * hand-built SQL, runs it through rows, and turns each row into a hit with a title, subtitle,
 * facts, time, score and link. Most queries are fenced by :organization_id and :tenant_id; taps
 * and administration records use administered(), which lifts the organization filter for super
 * administrators. Single-query sources page in SQL with :limit and :offset, while multi-query
 * sources cap each query with :cap and pass the combined hits to merged.
 */
package app.tormera.core.search.sources;

import app.tormera.core.monitors.MonitorType;
import app.tormera.core.rest.responses.briefing.BriefingLinkResponse;
import app.tormera.core.rest.responses.search.SearchHitResponse;
import app.tormera.core.search.SearchConditions;
import app.tormera.core.search.SearchScope;
import app.tormera.core.search.SearchSource;
import app.tormera.core.search.SearchTerm;
import app.tormera.core.search.SqlSearchSource;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Handle;

/**
 * Static holder; the nested source classes are private, so they are reachable only through
 * sources().
 */
public class ManagementSearch {

    /**
     * Returns an immutable list (List.of) holding a fresh instance of each of the six sources, in
     * the order listed.
     */
    public static List<SearchSource> sources() {
        return List.of(
                new Monitors(),
                new Dashboards(),
                new Locations(),
                new Buildings(),
                new Taps(),
                new Administration()
        );
    }

    /**
     * Searches monitors, limited to the monitor types the caller may manage within enabled
     * subsystems.
     */
    private static class Monitors extends SqlSearchSource {

        @Override public String id() { return "monitors"; }
        @Override public String title() { return "Monitors"; }

        @Override
        public boolean applies(final SearchTerm term, final SearchScope scope) {
            // The source is off whenever no monitor type passes the subsystem and permission
            // filter, so a caller with no manageable type gets no monitor hits at all.
            return !types(scope).isEmpty();
        }

        /**
         * Keeps each MonitorType whose subsystem is in scope and whose manage permission the
         * caller holds, as enum names compared against m.type. A type whose subsystem is enabled
         * but whose manage permission is missing is dropped.
         */
        private static List<String> types(final SearchScope scope) {
            return Arrays.stream(MonitorType.values())
                    .filter(type -> scope.hasSubsystem(type.getSubsystem())
                            && scope.hasPermission(type.getRequiredManagePermission()))
                    .map(Enum::name)
                    .toList();
        }

        @Override
        public SearchSource.Result search(final Handle handle, final SearchSource.Request request) {
            final SearchTerm term = request.term();

            // uuid matches m.uuid and contains matches name or description; the same object
            // supplies the WHERE fragment and is passed to rows with the SQL.
            final SearchConditions c = new SearchConditions(term)
                    .uuid("m.uuid")
                    .contains("m.name", "m.description");
            // This query is paged with :limit and :offset, so the name and uuid tie-breakers after
            // bestFirst keep row order stable from one page to the next.
            final String sql = "SELECT m.uuid, m.name, m.description, m.enabled, m.status, m.updated_at " +
                    "FROM monitors m " +
                    "WHERE m.organization_id = :organization_id AND m.tenant_id = :tenant_id " +
                    "AND m.type IN (<types>) AND " + c.sql() +
                    " ORDER BY " + bestFirst("m.name") + ", m.name ASC, m.uuid ASC LIMIT :limit OFFSET :offset";

            final List<SearchHitResponse> hits = Lists.newArrayList();
            // The fifth argument is null here, and the callback binds the <types> list, recomputed
            // from the request's scope rather than the scope seen by applies().
            for (Map<String, Object> r : rows(handle, sql, c, request, null,
                    query -> query.bindList("types", types(request.scope())))) {
                // The Monitoring fact reads the enabled column as Enabled or Disabled; the score
                // weighs the name and uuid against the term.
                hits.add(hit("MONITOR", text(r, "name"), text(r, "description"),
                        facts(term).add("Monitoring", bool(r, "enabled") ? "Enabled" : "Disabled").build(),
                        time(r, "updated_at"), score(term, text(r, "name"), text(r, "uuid")),
                        link("MONITOR", "uuid", text(r, "uuid"))));
            }
            // One paged query feeds the list, so the hits go to Result.of directly instead of
            // merged.
            return SearchSource.Result.of(hits, request);
        }

    }

    /**
     * Searches dashboards and, for callers who may manage them, dashboard displays.
     */
    private static class Dashboards extends SqlSearchSource {

        @Override public String id() { return "dashboards"; }
        @Override public String title() { return "Dashboards"; }

        @Override
        public boolean applies(final SearchTerm term, final SearchScope scope) {
            // View or manage permission is enough for dashboards; displays need manage as well,
            // which search() checks on its own.
            return scope.dashboardsEnabled()
                    && (scope.hasPermission("dashboards_view") || scope.hasPermission("dashboards_manage"));
        }

        @Override
        public SearchSource.Result search(final Handle handle, final SearchSource.Request request) {
            final SearchTerm term = request.term();
            final List<SearchHitResponse> hits = Lists.newArrayList();

            final SearchConditions dashboardConditions = new SearchConditions(term)
                    .uuid("d.uuid")
                    .contains("d.name", "d.description");
            // Each query here is bounded by :cap rather than paged, since two result sets are
            // combined afterwards.
            for (Map<String, Object> r : rows(handle,
                    "SELECT d.uuid, d.name, d.description, d.updated_at FROM dashboards d " +
                            "WHERE d.organization_id = :organization_id AND d.tenant_id = :tenant_id AND " + dashboardConditions.sql() +
                            " ORDER BY " + bestFirst("d.name") + ", d.name ASC, d.uuid ASC LIMIT :cap",
                    dashboardConditions, request)) {
                hits.add(hit("DASHBOARD", text(r, "name"), text(r, "description"),
                        facts(term).build(), time(r, "updated_at"),
                        score(term, text(r, "name"), text(r, "uuid")),
                        link("DASHBOARD", "uuid", text(r, "uuid"))));
            }

            // A view-only caller gets dashboard hits but never display hits.
            if (request.scope().hasPermission("dashboards_manage")) {
                final SearchConditions displayConditions = new SearchConditions(term)
                        .uuid("p.uuid")
                        .contains("p.name");
                for (Map<String, Object> r : rows(handle,
                        "SELECT p.uuid, p.name, p.last_seen_at FROM dashboard_displays p " +
                                "WHERE p.organization_id = :organization_id AND p.tenant_id = :tenant_id AND " + displayConditions.sql() +
                                " ORDER BY " + bestFirst("p.name") + ", p.name ASC, p.uuid ASC LIMIT :cap",
                        displayConditions, request)) {
                    // Displays have no description in this query, so the subtitle is the fixed
                    // text Display and the time is last_seen_at.
                    hits.add(hit("DASHBOARD_DISPLAY", text(r, "name"), "Display",
                            facts(term).build(), time(r, "last_seen_at"),
                            score(term, text(r, "name"), text(r, "uuid")),
                            link("DASHBOARD_DISPLAY", "uuid", text(r, "uuid"))));
                }
            }
            // Dashboards and displays are combined in one list and handed to merged.
            return merged(hits, request);
        }

    }

    /**
     * Searches locations and their floors.
     */
    private static class Locations extends SqlSearchSource {

        @Override public String id() { return "locations"; }
        @Override public String title() { return "Locations"; }

        @Override
        public boolean applies(final SearchTerm term, final SearchScope scope) {
            // Runs for every term kind except MAC, IP and CIDR, since locations and floors are
            // matched only by uuid and text here.
            return !term.isAnyOf(SearchTerm.Kind.MAC, SearchTerm.Kind.IP, SearchTerm.Kind.CIDR);
        }

        @Override
        public SearchSource.Result search(final Handle handle, final SearchSource.Request request) {
            final SearchTerm term = request.term();
            final List<SearchHitResponse> hits = Lists.newArrayList();

            final SearchConditions locationConditions = new SearchConditions(term)
                    .uuid("l.uuid")
                    .contains("l.name", "l.description");
            for (Map<String, Object> r : rows(handle,
                    "SELECT l.uuid, l.name, l.description, l.updated_at FROM auth_tenants_locations l " +
                            "WHERE l.organization_id = :organization_id AND l.tenant_id = :tenant_id AND " + locationConditions.sql() +
                            " ORDER BY " + bestFirst("l.name") + ", l.name ASC, l.uuid ASC LIMIT :cap",
                    locationConditions, request)) {
                hits.add(hit("LOCATION", text(r, "name"), text(r, "description"),
                        facts(term).build(), time(r, "updated_at"),
                        score(term, text(r, "name"), text(r, "uuid")),
                        link("LOCATION", "uuid", text(r, "uuid"))));
            }

            // Floors have no tenant columns of their own in this query; the join to their location
            // supplies the organization and tenant filter.
            final SearchConditions floorConditions = new SearchConditions(term)
                    .uuid("f.uuid")
                    .contains("f.name");
            // Floors are ordered by location name and floor number instead of bestFirst, so they
            // appear grouped by location.
            for (Map<String, Object> r : rows(handle,
                    "SELECT f.name, f.number, f.updated_at, " +
                            "l.uuid AS location_uuid, l.name AS location_name FROM location_floors f " +
                            "JOIN auth_tenants_locations l ON l.uuid = f.location_id " +
                            "WHERE l.organization_id = :organization_id AND l.tenant_id = :tenant_id AND " + floorConditions.sql() +
                            " ORDER BY l.name ASC, f.number ASC, f.uuid ASC LIMIT :cap",
                    floorConditions, request)) {
                // f.uuid is matched by floorConditions but not selected, so the score gets only the
                // name, and the hit links to the parent location.
                hits.add(hit("FLOOR", text(r, "name"), "Floor of location " + text(r, "location_name"),
                        facts(term).build(), time(r, "updated_at"),
                        score(term, text(r, "name")),
                        link("LOCATION", "uuid", text(r, "location_uuid"))));
            }
            return merged(hits, request);
        }

    }

    /**
     * Searches infrastructure devices and rooms, both placed on a floor of a location.
     */
    private static class Buildings extends SqlSearchSource {

        /**
         * Display labels for known device_type values; any other value falls back to type_label
         * and then to Device.
         */
        private static final Map<String, String> DEVICE_TYPES = Map.of(
                "SWITCH", "Switch",
                "ROUTER", "Router",
                "FIREWALL", "Firewall",
                "ISP_HANDOFF", "ISP handoff",
                "ACCESS_POINT", "Access point");

        /**
         * Shared select list that feeds place() and the floor links; the trailing space matters
         * because FROM follows it directly.
         */
        private static final String FLOOR_COLUMNS = "f.uuid AS floor_uuid, f.number AS floor_number, " +
                "f.name AS floor_name, l.uuid AS location_uuid, l.name AS location_name ";

        @Override public String id() { return "buildings"; }
        @Override public String title() { return "Buildings"; }

        @Override
        public boolean applies(final SearchTerm term, final SearchScope scope) {
            // IP and CIDR are excluded, while MAC and MAC prefix stay because devices are matched
            // on MAC address and BSSIDs.
            return !term.isAnyOf(SearchTerm.Kind.IP, SearchTerm.Kind.CIDR);
        }

        @Override
        public SearchSource.Result search(final Handle handle, final SearchSource.Request request) {
            final SearchTerm term = request.term();
            final List<SearchHitResponse> hits = Lists.newArrayList();

            // Devices also match when one of their BSSIDs matches a MAC or MAC prefix term.
            final String ofDevice = "FROM location_infrastructure_bssids b WHERE b.infrastructure_id = i.uuid AND ";
            // bssidMatch is null for every other term kind, which leaves out both the EXISTS
            // condition and the BSSID lookup.
            final String bssidMatch = term.is(SearchTerm.Kind.MAC) ? "b.bssid = :s_mac"
                    : term.is(SearchTerm.Kind.MAC_PREFIX) ? "b.bssid LIKE :s_mac_prefix" : null;
            final SearchConditions deviceConditions = new SearchConditions(term)
                    .uuid("i.uuid")
                    .mac("i.mac_address")
                    .contains("i.name", "i.type_label");
            if (bssidMatch != null) {
                // ofDevice ties the subquery to the outer device through b.infrastructure_id =
                // i.uuid.
                deviceConditions.custom("EXISTS (SELECT 1 " + ofDevice + bssidMatch + ")");
            }
            // MIN picks the alphabetically-first matching BSSID of the device.
            final String physicalBssid = bssidMatch == null ? "NULL" : "(SELECT MIN(b.bssid) " + ofDevice + bssidMatch + ")";
            // Devices carry no organization or tenant columns here; the joins through the floor to
            // the location apply that filter.
            for (Map<String, Object> r : rows(handle,
                    "SELECT i.uuid, i.name, i.device_type, i.type_label, " +
                    "i.mac_address, i.updated_at, " + physicalBssid + " AS bssid, " + FLOOR_COLUMNS +
                    "FROM location_infrastructure i " +
                    "JOIN location_floors f ON f.uuid = i.floor_id " +
                    "JOIN auth_tenants_locations l ON l.uuid = f.location_id " +
                    "WHERE l.organization_id = :organization_id AND l.tenant_id = :tenant_id AND " + deviceConditions.sql() +
                    " ORDER BY " + bestFirst("i.name") + ", i.name ASC, i.uuid ASC LIMIT :cap",
                    deviceConditions, request)) {
                // Looks up the label for device_type; null when the value is not one of the five
                // known keys.
                final String type = DEVICE_TYPES.get(text(r, "device_type"));
                // Example: device_type ROUTER on an unnamed floor 2 of location HQ gives the
                // subtitle Router on Floor 2 of location HQ; an unknown type with a null
                // type_label gives Device on Floor 2 of location HQ.
                hits.add(hit("INFRASTRUCTURE_DEVICE", text(r, "name"),
                        (type != null ? type : text(r, "type_label") != null ? text(r, "type_label") : "Device")
                                + " on " + place(r),
                        facts(term)
                                .add("MAC Address", r.get("mac_address"))
                                .add("BSSID", r.get("bssid"))
                                .build(),
                        time(r, "updated_at"), score(term, text(r, "name"), text(r, "uuid")),
                        link("LOCATION_FLOOR", "location", text(r, "location_uuid"),
                                "floor", text(r, "floor_uuid"))));
            }

            // Rooms are only matched by uuid and name, so MAC and MAC prefix terms skip the room
            // query entirely.
            if (!term.isAnyOf(SearchTerm.Kind.MAC, SearchTerm.Kind.MAC_PREFIX)) {
                final SearchConditions roomConditions = new SearchConditions(term)
                        .uuid("s.uuid")
                        .contains("s.name");
                // Only shapes of kind ROOM are returned, and the time shown is the floor's
                // updated_at, not the room's.
                for (Map<String, Object> r : rows(handle,
                        "SELECT s.uuid, s.name, f.updated_at, " + FLOOR_COLUMNS +
                                "FROM location_floor_shapes s " +
                                "JOIN location_floors f ON f.uuid = s.floor_id " +
                                "JOIN auth_tenants_locations l ON l.uuid = f.location_id " +
                                "WHERE l.organization_id = :organization_id AND l.tenant_id = :tenant_id " +
                                "AND s.kind = 'ROOM' AND " + roomConditions.sql() +
                                " ORDER BY " + bestFirst("s.name") + ", s.name ASC, s.uuid ASC LIMIT :cap",
                        roomConditions, request)) {
                    hits.add(hit("ROOM", text(r, "name"), "Room on " + place(r),
                            facts(term).build(), time(r, "updated_at"),
                            score(term, text(r, "name"), text(r, "uuid")),
                            link("LOCATION_FLOOR", "location", text(r, "location_uuid"),
                                    "floor", text(r, "floor_uuid"))));
                }
            }
            return merged(hits, request);
        }

        /**
         * Builds the location text for device and room subtitles: the floor name when present,
         * otherwise a label from the floor number.
         */
        private static String place(final Map<String, Object> r) {
            // Negative numbers stand for basement floors: -1 becomes Floor B1, 0 stays Floor 0,
            // and 3 gives Floor 3.
            final long number = number(r, "floor_number");
            return (text(r, "floor_name") != null ? text(r, "floor_name")
                    : "Floor " + (number < 0 ? "B" + (-number) : String.valueOf(number)))
                    + " of location " + text(r, "location_name");
        }

    }

    /**
     * Searches taps across the organizations an administrator may see.
     */
    private static class Taps extends SqlSearchSource {

        @Override public String id() { return "taps"; }
        @Override public String title() { return "Taps"; }

        @Override
        public boolean applies(final SearchTerm term, final SearchScope scope) {
            // Administrators only; MAC and CIDR are excluded while IP stays, because an IP term is
            // matched against the tap's remote address.
            return scope.isAdministrator() && !term.isAnyOf(SearchTerm.Kind.MAC, SearchTerm.Kind.CIDR);
        }

        @Override
        public SearchSource.Result search(final Handle handle, final SearchSource.Request request) {
            final SearchTerm term = request.term();

            // The remote address condition is tied to SearchTerm.Kind.IP, so it only takes part
            // for IP terms.
            final SearchConditions c = new SearchConditions(term)
                    .uuid("t.uuid")
                    .contains("t.name", "t.description")
                    .custom("t.remote_address = :s_ip", SearchTerm.Kind.IP);
            // Deleted taps are left out, and the LEFT JOINs keep taps whose organization or tenant
            // row is missing, with null names in the facts. There is no tenant filter, only the
            // organization filter from administered().
            final String sql = "SELECT t.uuid, t.name, t.description, t.last_report, t.remote_address, " +
                    "o.name AS organization_name, te.name AS tenant_name " +
                    "FROM taps t " +
                    "LEFT JOIN auth_organizations o ON o.uuid = t.organization_id " +
                    "LEFT JOIN auth_tenants te ON te.uuid = t.tenant_id " +
                    "WHERE t.deleted = false AND " + administered(request.scope(), "t.organization_id") +
                    " AND " + c.sql() +
                    " ORDER BY " + bestFirst("t.name") + ", t.name ASC, t.uuid ASC LIMIT :limit OFFSET :offset";

            final List<SearchHitResponse> hits = Lists.newArrayList();
            for (Map<String, Object> r : rows(handle, sql, c, request)) {
                // Unlike other hits, the score also weighs the remote address, so an IP match can
                // rank a tap.
                hits.add(hit("TAP", text(r, "name"), text(r, "description"),
                        facts(term)
                                .add("Organization", r.get("organization_name"))
                                .add("Tenant", r.get("tenant_name"))
                                .add("Remote Address", r.get("remote_address"))
                                .build(),
                        time(r, "last_report"), score(term, text(r, "name"), text(r, "uuid"),
                                text(r, "remote_address")),
                        link("TAP", "uuid", text(r, "uuid"))));
            }
            // One paged query feeds the list, so Result.of is used directly.
            return SearchSource.Result.of(hits, request);
        }

    }

    /**
     * A super administrator sees all organizations; anyone else only their own organization.
     */
    private static String administered(final SearchScope scope, final String organizationIdColumn) {
        // Returns a SQL fragment for the WHERE clause, with the column name inserted verbatim.
        // Example: administered(scope, "t.organization_id") for a non-super administrator yields
        // t.organization_id = :organization_id.
        return scope.superAdministrator() ? "TRUE"
                : organizationIdColumn + " = :organization_id";
    }

    /**
     * Searches organizations, tenants, users, event actions and, for super administrators only,
     * nodes.
     */
    private static class Administration extends SqlSearchSource {

        @Override public String id() { return "administration"; }
        @Override public String title() { return "Administration"; }

        @Override
        public boolean applies(final SearchTerm term, final SearchScope scope) {
            // Administrators only; MAC, IP and CIDR terms are excluded, because these records are
            // matched only by uuid and text.
            return scope.isAdministrator() && !term.isAnyOf(SearchTerm.Kind.MAC, SearchTerm.Kind.IP, SearchTerm.Kind.CIDR);
        }

        @Override
        public SearchSource.Result search(final Handle handle, final SearchSource.Request request) {
            final SearchTerm term = request.term();
            final SearchScope scope = request.scope();
            final List<SearchHitResponse> hits = Lists.newArrayList();

            final SearchConditions organizationConditions = new SearchConditions(term)
                    .uuid("o.uuid")
                    .contains("o.name", "o.description");
            // For a non-super administrator the filter is o.uuid = :organization_id, so only their
            // own organization can match.
            for (Map<String, Object> r : rows(handle,
                    "SELECT o.uuid, o.name, o.description, o.updated_at FROM auth_organizations o " +
                            "WHERE " + administered(scope, "o.uuid") + " AND " + organizationConditions.sql() +
                            " ORDER BY " + bestFirst("o.name") + ", o.name ASC, o.uuid ASC LIMIT :cap",
                    organizationConditions, request)) {
                hits.add(hit("ORGANIZATION", text(r, "name"), text(r, "description"),
                        facts(term).build(), time(r, "updated_at"),
                        score(term, text(r, "name"), text(r, "uuid")),
                        link("ORGANIZATION", "uuid", text(r, "uuid"))));
            }

            final SearchConditions tenantConditions = new SearchConditions(term)
                    .uuid("t.uuid")
                    .contains("t.name", "t.description");
            for (Map<String, Object> r : rows(handle,
                    "SELECT t.uuid, t.organization_id, t.name, t.description, t.updated_at, " +
                            "o.name AS organization_name FROM auth_tenants t " +
                            "LEFT JOIN auth_organizations o ON o.uuid = t.organization_id " +
                            "WHERE " + administered(scope, "t.organization_id") + " AND " + tenantConditions.sql() +
                            " ORDER BY " + bestFirst("t.name") + ", t.name ASC, t.uuid ASC LIMIT :cap",
                    tenantConditions, request)) {
                // The tenant link carries both the organization id and the tenant uuid.
                hits.add(hit("TENANT", text(r, "name"), text(r, "description"),
                        facts(term).add("Organization", r.get("organization_name")).build(),
                        time(r, "updated_at"), score(term, text(r, "name"), text(r, "uuid")),
                        link("TENANT", "organization", text(r, "organization_id"),
                                "tenant", text(r, "uuid"))));
            }

            // Non-super administrators only see users of their own organization, never super administrators.
            final SearchConditions userConditions = new SearchConditions(term)
                    .uuid("u.uuid")
                    .contains("u.name", "u.email");
            final String userScope = scope.superAdministrator() ? "TRUE"
                    : "u.organization_id = :organization_id AND u.is_superadmin = false";
            // LEFT JOINs keep users without an organization or tenant, with null names in the
            // facts.
            for (Map<String, Object> r : rows(handle,
                    "SELECT u.uuid, u.name, u.email, u.is_superadmin, u.is_orgadmin, " +
                            "u.organization_id, u.tenant_id, u.last_activity, " +
                            "o.name AS organization_name, t.name AS tenant_name FROM auth_users u " +
                            "LEFT JOIN auth_organizations o ON o.uuid = u.organization_id " +
                            "LEFT JOIN auth_tenants t ON t.uuid = u.tenant_id " +
                            "WHERE " + userScope + " AND " + userConditions.sql() +
                            " ORDER BY " + bestFirst("u.name") + ", u.name ASC, u.uuid ASC LIMIT :cap",
                    userConditions, request)) {
                final String uuid = text(r, "uuid");
                final String organizationId = text(r, "organization_id");
                final String tenantId = text(r, "tenant_id");
                final String role;
                final BriefingLinkResponse link;
                // The role is chosen in order: the super administrator flag first, then
                // organization administrator, then a plain user with both an organization and a
                // tenant id.
                if (bool(r, "is_superadmin")) {
                    role = "Super administrator";
                    link = link("SUPER_ADMINISTRATOR", "uuid", uuid);
                } else if (bool(r, "is_orgadmin")) {
                    role = "Organization administrator";
                    link = link("ORGANIZATION_ADMINISTRATOR", "organization", organizationId, "uuid", uuid);
                } else if (organizationId != null && tenantId != null) {
                    role = "User";
                    link = link("TENANT_USER", "organization", organizationId, "tenant", tenantId, "uuid", uuid);
                } else {
                    // A row that fits none of the roles is dropped, so fewer user hits can come
                    // back than rows were read.
                    continue;
                }
                // The score weighs the name, email and uuid, so an email match ranks the user.
                hits.add(hit("USER", text(r, "name"), role,
                        facts(term)
                                .add("Email", r.get("email"))
                                .add("Organization", r.get("organization_name"))
                                .add("Tenant", r.get("tenant_name"))
                                .build(),
                        time(r, "last_activity"), score(term, text(r, "name"), text(r, "email"), uuid),
                        link));
            }

            final SearchConditions actionConditions = new SearchConditions(term)
                    .uuid("a.uuid")
                    .contains("a.name", "a.description");
            // For a super administrator the filter is TRUE, so actions with a null organization_id
            // are included; for anyone else the equality on :organization_id never matches null.
            for (Map<String, Object> r : rows(handle,
                    "SELECT a.uuid, a.name, a.description, a.organization_id, a.updated_at " +
                            "FROM event_actions a WHERE " + administered(scope, "a.organization_id") +
                            " AND " + actionConditions.sql() +
                            " ORDER BY " + bestFirst("a.name") + ", a.name ASC, a.uuid ASC LIMIT :cap",
                    actionConditions, request)) {
                final String organizationId = text(r, "organization_id");
                // Actions without an organization link to the global event action view; the rest
                // link within their organization.
                hits.add(hit("EVENT_ACTION", text(r, "name"), text(r, "description"),
                        facts(term).build(), time(r, "updated_at"),
                        score(term, text(r, "name"), text(r, "uuid")),
                        organizationId == null ? link("EVENT_ACTION", "uuid", text(r, "uuid"))
                                : link("ORGANIZATION_EVENT_ACTION", "organization", organizationId,
                                "uuid", text(r, "uuid"))));
            }

            // Nodes have no organization column here, so only super administrators search them;
            // deleted nodes are left out.
            if (scope.superAdministrator()) {
                final SearchConditions nodeConditions = new SearchConditions(term)
                        .uuid("n.uuid")
                        .contains("n.name");
                for (Map<String, Object> r : rows(handle,
                        "SELECT n.uuid, n.name, n.version, n.last_seen FROM nodes n " +
                                "WHERE n.deleted = false AND " + nodeConditions.sql() +
                                " ORDER BY " + bestFirst("n.name") + ", n.name ASC, n.uuid ASC LIMIT :cap",
                        nodeConditions, request)) {
                    hits.add(hit("NODE", text(r, "name"), "Node",
                            facts(term).add("Version", r.get("version")).build(),
                            time(r, "last_seen"), score(term, text(r, "name"), text(r, "uuid")),
                            link("NODE", "uuid", text(r, "uuid"))));
                }
            }
            // All administration result sets are combined in one list and handed to merged.
            return merged(hits, request);
        }

    }

}
