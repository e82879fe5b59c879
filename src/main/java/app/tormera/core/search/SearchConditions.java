/*
 * The WHERE fragment that matches a search term against a query's columns. Each condition takes
 * part only for the term kinds it fits: uuid() for UUIDs, mac() for MAC addresses and prefixes,
 * contains() for every kind, custom() for the kinds given (all if none). sql() joins the taking
 * part conditions with OR, or gives FALSE if none does; bind() binds their values.
 */
package app.tormera.core.search;

import com.google.common.collect.Lists;

import java.util.List;

import org.jdbi.v3.core.statement.Query;

public final class SearchConditions {

    private final SearchTerm term;
    private final List<String> conditions = Lists.newArrayList();

    public SearchConditions(SearchTerm term) {
        this.term = term;
    }

    public SearchConditions uuid(String column) {
        if (term.is(SearchTerm.Kind.UUID)) {
            conditions.add("CAST(" + column + " AS TEXT) = :s_uuid");
        }
        return this;
    }

    public SearchConditions mac(String column) {
        if (term.is(SearchTerm.Kind.MAC)) {
            conditions.add(column + " = :s_mac");
        } else if (term.is(SearchTerm.Kind.MAC_PREFIX)) {
            conditions.add(column + " LIKE :s_mac_prefix");
        }
        return this;
    }

    public SearchConditions contains(String... columns) {
        for (String column : columns) {
            conditions.add(column + " ILIKE :s_contains");
        }
        return this;
    }

    public SearchConditions custom(String condition, SearchTerm.Kind... kinds) {
        if (kinds.length == 0 || term.isAnyOf(kinds)) {
            conditions.add(condition);
        }
        return this;
    }

    public String sql() {
        return conditions.isEmpty() ? "FALSE" : "(" + String.join(" OR ", conditions) + ")";
    }

    /**
     * Binds every term value; the query must allow unused bindings.
     */
    public void bind(Query query) {
        String escaped = term.text().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        query.bind("s_uuid", term.text())
                .bind("s_mac", term.text())
                .bind("s_mac_prefix", escaped + "%")
                .bind("s_ip", term.text())
                .bind("s_contains", "%" + escaped + "%")
                .bind("s_text", term.text())
                .bind("s_prefix", escaped + "%");
    }

}
