/*
 * The SQL that all filters of a request turn into, ready to append to a query: whereSql is empty or
 * starts with " AND ", so it goes right after the query's own conditions; havingSql likewise for a
 * HAVING clause. bindings holds the filter values under the parameter names the SQL uses.
 */
package app.tormera.core.util.filters;

import com.google.auto.value.AutoValue;

import java.util.Map;

@AutoValue
public abstract class FilterSqlFragment {

    public abstract String whereSql();
    public abstract String havingSql();
    public abstract Map<String, Object> bindings();

    public static FilterSqlFragment create(final String whereSql, final String havingSql, final Map<String, Object> bindings) {
        return new AutoValue_FilterSqlFragment(whereSql, havingSql, bindings);
    }

}
