/*
 * Turns a filter on a disconnection anomaly field into a SQL condition over the columns of
 * dot11_disco_anomalies: anomaly_type and client as strings, bssid and client as MAC addresses,
 * frame_count as a number. An unknown field name throws.
 */
package app.tormera.core.dot11.db.filters;

import app.tormera.core.util.filters.FilterOperator;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.GeneratedSql;
import app.tormera.core.util.filters.SqlFilterProvider;

public class Dot11DiscoAnomalyFilters implements SqlFilterProvider {

    @Override
    public GeneratedSql buildSql(final String bindId,
                                 final String fieldName,
                                 final FilterOperator operator) {
        switch (fieldName) {
            case "anomaly_type" -> {
                return GeneratedSql.create(FilterSql.stringMatch(bindId, "anomaly_type", operator), "");
            }
            case "bssid" -> {
                return GeneratedSql.create(FilterSql.macAddressMatch(bindId, "bssid", operator), "");
            }
            case "client" -> {
                return GeneratedSql.create(FilterSql.macAddressMatch(bindId, "client", operator), "");
            }
            case "frame_count" -> {
                return GeneratedSql.create(FilterSql.numericMatch(bindId, "frame_count", operator), "");
            }
            default -> throw new RuntimeException("Unknown field name [" + fieldName + "].");
        }
    }

}
