/*
 * The user filters of one request: per field name, the conditions on that field. An empty map
 * means no filtering. Built by FilterParser from the "filters" query parameter and turned into SQL
 * by FilterSql.generate.
 */
package app.tormera.core.util.filters;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

@AutoValue
public abstract class Filters {

    public abstract Map<String, List<Filter>> filters();

    public static Filters create(final Map<String, List<Filter>> filters) {
        return new AutoValue_Filters(filters);
    }

    /**
     * One condition: the operator and its value (a String, Long, Double or Boolean as sent), or
     * null for operators that take no value.
     */
    @AutoValue
    public abstract static class Filter {

        public abstract FilterOperator operator();
        @Nullable public abstract Object value();

        public static Filter create(final FilterOperator operator, @Nullable final Object value) {
            return new AutoValue_Filters_Filter(operator, value);
        }

    }

}
