/*
 * Each test parses a JSON filter with FilterParser and turns it into a FilterSqlFragment with
 * FilterSql, using the DNS tunnel finding field definitions. Where rows are needed, the fragment's
 * WHERE text is appended after WHERE TRUE and its bindings are bound. Three fixed rows let each
 * result be read off as a sorted list of domains. The assertions check that values travel only as
 * bindings, how several conditions on one field combine, and which inputs fail at parsing and
 * which at SQL generation.
 */
package app.tormera.core.util.filters;

import app.tormera.core.Program;
import app.tormera.core.ethernet.dns.tunnels.DnsTunnelFindingFilters;

import org.jdbi.v3.core.Handle;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/*
 * User filters as the REST API receives them, parsed and turned into SQL through the DNS tunnel
 * finding filters, run against rows in PostgreSQL.
 */
class FilterSqlTest {

    // A temporary table shadows the real findings table within one transaction, rolled back at the end.
    private static List<String> domainsMatching(final String json) throws Exception {
        // The filters are given the same f alias that the query below uses for the table.
        final FilterSqlFragment fragment = FilterSql.generate(FilterParser.parse(json), new DnsTunnelFindingFilters("f"));
        try (Handle handle = Program.node().getDatabase().open()) {
            // The explicit transaction lets ON COMMIT DROP and the rollback discard the temporary
            // table and its rows.
            handle.begin();
            handle.execute("CREATE TEMP TABLE dns_tunnel_findings (client_address INET, client_mac TEXT, domain TEXT, "
                    + "query_count INT, distinct_name_count INT, negative_count INT, indicators JSONB) ON COMMIT DROP");
            handle.execute("INSERT INTO dns_tunnel_findings VALUES "
                    + "('10.0.0.5', 'AA:BB:CC:00:00:01', 'evil.example.com', 500, 40, 3, '[\"HIGH_VOLUME\"]'), "
                    + "('192.168.1.7', 'AA:BB:CC:00:00:02', 'good.example.org', 20, 5, 0, '[]'), "
                    + "('10.0.0.9', NULL, 'x.test', 100, 90, 1, '[\"LONG_NAMES\"]')");
            // WHERE TRUE gives the fragment a condition to follow, so an empty fragment still
            // returns every row.
            final List<String> domains = handle.createQuery("SELECT f.domain FROM dns_tunnel_findings AS f WHERE TRUE " + fragment.whereSql() + " ORDER BY f.domain")
                    .bindMap(fragment.bindings())
                    .mapTo(String.class)
                    .list();
            // Rolled back before the try block closes the handle, so nothing stays behind for
            // later tests.
            handle.rollback();
            return domains;
        }
    }

    @Test
    void filtersOfDifferentFieldsAllApplyWithValuesBound() throws Exception {
        final String json = "{\"client_address\":[{\"operator\":\"in_subnet\",\"value\":\"10.0.0.0/8\"}],"
                + "\"query_count\":[{\"operator\":\"greater_than\",\"value\":50}],"
                + "\"domain\":[{\"operator\":\"not_contains\",\"value\":\"X.TEST\"}]}";
        // All three conditions must hold: the subnet keeps evil and x.test, more than 50 queries
        // keeps both, and not containing X.TEST drops x.test even though the case differs.
        assertEquals(List.of("evil.example.com"), domainsMatching(json));

        // Generated again without an alias only to inspect the SQL text and the bindings.
        final FilterSqlFragment fragment = FilterSql.generate(FilterParser.parse(json), new DnsTunnelFindingFilters());
        // The subnet appears only as a bound value, and the number 50 is bound as a Long.
        assertFalse(fragment.whereSql().contains("10.0.0.0"));
        assertTrue(fragment.bindings().containsValue("10.0.0.0/8"));
        assertTrue(fragment.bindings().containsValue(50L));
    }

    @Test
    void sameFieldMatchesAnyButNegationsMustAllHold() throws Exception {
        // Two equals conditions on one field match either value, so both domains are returned.
        assertEquals(List.of("evil.example.com", "good.example.org"), domainsMatching(
                "{\"domain\":[{\"operator\":\"equals\",\"value\":\"evil.example.com\"},{\"operator\":\"equals\",\"value\":\"good.example.org\"}]}"));
        // Two not_equals conditions must both hold, which leaves only the third domain.
        assertEquals(List.of("x.test"), domainsMatching(
                "{\"domain\":[{\"operator\":\"not_equals\",\"value\":\"evil.example.com\"},{\"operator\":\"not_equals\",\"value\":\"good.example.org\"}]}"));
        // A row without a MAC is empty, and it counts as not matching a MAC.
        assertEquals(List.of("x.test"), domainsMatching("{\"client_mac\":[{\"operator\":\"is_empty\"}]}"));
        // The row with a NULL MAC is kept by not_equals, and the lowercase value still excludes
        // the uppercase MAC.
        assertEquals(List.of("good.example.org", "x.test"), domainsMatching(
                "{\"client_mac\":[{\"operator\":\"not_equals\",\"value\":\"aa:bb:cc:00:00:01\"}]}"));
        // The indicator filter matches inside the JSONB indicators array.
        assertEquals(List.of("evil.example.com"), domainsMatching("{\"indicator\":[{\"operator\":\"equals\",\"value\":\"HIGH_VOLUME\"}]}"));
        // An empty filter string adds no conditions.
        assertEquals(List.of("evil.example.com", "good.example.org", "x.test"), domainsMatching(""));
    }

    @Test
    void injectionAttemptStaysAValue() throws Exception {
        final String attack = "x' OR '1'='1";
        final FilterSqlFragment fragment = FilterSql.generate(
                FilterParser.parse("{\"domain\":[{\"operator\":\"equals\",\"value\":\"x' OR '1'='1\"}]}"), new DnsTunnelFindingFilters());
        // The quoted text never reaches the SQL and is the only binding, so it matches no domain
        // instead of every row.
        assertFalse(fragment.whereSql().contains("'1'"));
        assertEquals(List.of(attack), List.copyOf(fragment.bindings().values()));
        assertEquals(List.of(), domainsMatching("{\"domain\":[{\"operator\":\"equals\",\"value\":\"x' OR '1'='1\"}]}"));
    }

    @Test
    void malformedFiltersAreRejected() {
        // Truncated JSON, a root that is not an object, an unknown operator and a missing value
        // all fail in FilterParser.
        assertThrows(IllegalArgumentException.class, () -> FilterParser.parse("{\"domain\":"));
        assertThrows(IllegalArgumentException.class, () -> FilterParser.parse("[1]"));
        assertThrows(IllegalArgumentException.class, () -> FilterParser.parse("{\"domain\":[{\"operator\":\"like\",\"value\":\"a\"}]}"));
        assertThrows(IllegalArgumentException.class, () -> FilterParser.parse("{\"domain\":[{\"operator\":\"equals\"}]}"));
        // An operator the field's type does not support.
        assertThrows(IllegalArgumentException.class, () -> FilterSql.generate(
                FilterParser.parse("{\"query_count\":[{\"operator\":\"contains\",\"value\":\"1\"}]}"), new DnsTunnelFindingFilters()));
    }

}
