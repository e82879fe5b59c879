/*
 * The SQL one filter condition turns into, as a SqlFilterProvider builds it: the condition for the
 * WHERE clause and, for conditions on aggregated values, one for the HAVING clause. Either may be
 * empty.
 */
package app.tormera.core.util.filters;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class GeneratedSql {

    public abstract String whereSql();
    public abstract String havingSql();

    public static GeneratedSql create(final String whereSql, final String havingSql) {
        return new AutoValue_GeneratedSql(whereSql, havingSql);
    }

}
