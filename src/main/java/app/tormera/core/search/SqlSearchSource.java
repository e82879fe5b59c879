/*
 * Base of the search sources that query the database. rows() runs a query with the term's
 * condition values, the scope's :organization_id and :tenant_id and the page's :limit (one more
 * than the page, see Result.of), :offset and :cap, and returns each row as a column map. The
 * other helpers read row values and build hits; merged() pages the hits of several queries by
 * score.
 */
package app.tormera.core.search;

import app.tormera.core.briefing.BriefingLinks;
import app.tormera.core.rest.responses.briefing.BriefingLinkResponse;
import app.tormera.core.rest.responses.search.SearchHitResponse;

import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.core.statement.SqlStatements;
import org.joda.time.DateTime;

public abstract class SqlSearchSource implements SearchSource {

    protected static List<Map<String, Object>> rows(Handle handle, String sql, SearchConditions conditions,
                                                    SearchSource.Request request) {
        return rows(handle, sql, conditions, request, null, null);
    }

    /**
     * binds: further named values; customize: for what bind() can't do, such as lists.
     */
    protected static List<Map<String, Object>> rows(Handle handle, String sql, SearchConditions conditions,
                                                    SearchSource.Request request,
                                                    @Nullable Map<String, Object> binds,
                                                    @Nullable Consumer<Query> customize) {
        Query query = handle.createQuery(sql);
        query.getConfig(SqlStatements.class).setUnusedBindingAllowed(true);
        conditions.bind(query);
        query.bind("organization_id", request.scope().organizationId())
                .bind("tenant_id", request.scope().tenantId())
                .bind("limit", request.limit() + 1)
                .bind("offset", request.offset())
                .bind("cap", request.cap());
        if (binds != null) {
            query.bindMap(binds);
        }
        if (customize != null) {
            customize.accept(query);
        }
        return query.mapToMap().list();
    }

    /**
     * ORDER BY expression: exact matches of the column first, then those starting with the term.
     */
    protected static String bestFirst(String column) {
        return "CASE WHEN LOWER(CAST(" + column + " AS TEXT)) = LOWER(:s_text) THEN 0 WHEN CAST(" + column
                + " AS TEXT) ILIKE :s_prefix THEN 1 ELSE 2 END";
    }

    /**
     * The best of the values against the term: 3 equal, 2 starts with it, 1 holds it, 0 none.
     */
    protected static int score(SearchTerm term, String... values) {
        String t = term.text().toLowerCase(Locale.ROOT);
        int best = 0;
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String v = value.toLowerCase(Locale.ROOT);
            best = Math.max(best, v.equals(t) ? 3 : v.startsWith(t) ? 2 : v.contains(t) ? 1 : 0);
        }
        return best;
    }

    protected static SearchHitResponse hit(String type, @Nullable String title, @Nullable String subtitle,
                                           FactList facts, @Nullable DateTime time, int score,
                                           BriefingLinkResponse link) {
        return SearchHitResponse.create(type, title, subtitle, facts.values(), facts.matched(), time, score, link);
    }

    protected static BriefingLinkResponse link(String target, String... parameters) {
        return BriefingLinks.to(target, parameters);
    }

    protected static Facts facts(SearchTerm term) {
        return new Facts(term);
    }

    /**
     * Highest score first (ties keep their order), then the page of the request.
     */
    protected static SearchSource.Result merged(List<SearchHitResponse> hits, SearchSource.Request request) {
        List<SearchHitResponse> sorted = Lists.newArrayList(hits);
        sorted.sort(Comparator.comparingInt(SearchHitResponse::score).reversed());
        int from = Math.min(request.offset(), sorted.size());
        int to = Math.min(request.offset() + request.limit(), sorted.size());
        return new SearchSource.Result(sorted.subList(from, to), sorted.size() > to);
    }

    @Nullable
    protected static String text(Map<String, Object> row, String column) {
        Object value = row.get(column);
        return value == null ? null : value.toString();
    }

    protected static boolean bool(Map<String, Object> row, String column) {
        return Boolean.TRUE.equals(row.get(column));
    }

    protected static long number(Map<String, Object> row, String column) {
        return ((Number) row.get(column)).longValue();
    }

    @Nullable
    protected static DateTime time(Map<String, Object> row, String column) {
        Object value = row.get(column);
        if (value instanceof Timestamp t) {
            return new DateTime(t.getTime());
        }
        if (value instanceof OffsetDateTime o) {
            return new DateTime(o.toInstant().toEpochMilli());
        }
        return null;
    }

    /**
     * Facts of a hit in the order added; null values are left out.
     */
    protected static final class Facts {

        private final SearchTerm term;
        private final Map<String, String> values = new LinkedHashMap<>();
        private final List<String> matched = Lists.newArrayList();

        private Facts(SearchTerm term) {
            this.term = term;
        }

        public Facts add(String name, @Nullable Object value) {
            if (value != null) {
                values.put(name, value.toString());
                if (term.matches(value.toString())) {
                    matched.add(name);
                }
            }
            return this;
        }

        public FactList build() {
            return new FactList(values, matched);
        }

    }

    protected record FactList(Map<String, String> values, List<String> matched) {}

}
