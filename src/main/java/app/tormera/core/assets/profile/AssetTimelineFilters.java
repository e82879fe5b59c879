/*
 * Turns a filter on an asset timeline field into a SQL condition over the columns of the timeline
 * union (AssetProfiles): type, value and detail as strings. An unknown field name throws.
 */
package app.tormera.core.assets.profile;

import app.tormera.core.util.filters.FilterOperator;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.GeneratedSql;
import app.tormera.core.util.filters.SqlFilterProvider;

public class AssetTimelineFilters implements SqlFilterProvider {

    @Override
    public GeneratedSql buildSql(final String bindId,
                                 final String fieldName,
                                 final FilterOperator operator) {
        switch (fieldName) {
            case "type" -> {
                return GeneratedSql.create(FilterSql.stringMatch(bindId, "t.type", operator), "");
            }
            case "value" -> {
                return GeneratedSql.create(FilterSql.stringMatch(bindId, "t.value", operator), "");
            }
            case "detail" -> {
                return GeneratedSql.create(FilterSql.stringMatch(bindId, "t.detail", operator), "");
            }
            default -> throw new RuntimeException("Unknown field name [" + fieldName + "].");
        }
    }

}
