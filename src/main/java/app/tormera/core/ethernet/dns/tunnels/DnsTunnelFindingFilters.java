/*
 * Turns a filter on a DNS tunnel finding field into a SQL condition fragment over the findings
 * columns, with the column optionally qualified by a table alias. Each known field maps to an IP,
 * MAC, asset tag, string or numeric matcher, and each returns GeneratedSql with an empty second
 * part. An unknown field name throws.
 */
package app.tormera.core.ethernet.dns.tunnels;

import app.tormera.core.util.filters.FilterOperator;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.GeneratedSql;
import app.tormera.core.util.filters.SqlFilterProvider;

public class DnsTunnelFindingFilters implements SqlFilterProvider {

    /**
     * Either empty or the alias followed by a dot, so an alias "f" gives "f.client_address".
     */
    private final String prefix;

    public DnsTunnelFindingFilters() {
        this(null);
    }

    public DnsTunnelFindingFilters(final String tableAlias) {
        this.prefix = tableAlias == null ? "" : tableAlias + ".";
    }

    @Override
    public GeneratedSql buildSql(final String bindId,
                                 final String fieldName,
                                 final FilterOperator operator) {
        switch (fieldName) {
            case "client_address" -> {
                return GeneratedSql.create(
                        FilterSql.ipAddressMatch(bindId, prefix + "client_address", operator),
                        ""
                );
            }
            case "client_mac" -> {
                return GeneratedSql.create(
                        FilterSql.macAddressMatch(bindId, prefix + "client_mac", operator),
                        ""
                );
            }
            // Asset tags are matched through the finding's client MAC column, since there is no
            // separate tag column.
            case "client_tag" -> {
                return GeneratedSql.create(
                        FilterSql.assetTagMatch(bindId, prefix + "client_mac", operator),
                        ""
                );
            }
            case "domain" -> {
                return GeneratedSql.create(
                        FilterSql.stringMatch(bindId, prefix + "domain", operator),
                        ""
                );
            }
            case "query_count" -> {
                return GeneratedSql.create(
                        FilterSql.numericMatch(bindId, prefix + "query_count", operator),
                        ""
                );
            }
            case "distinct_name_count" -> {
                return GeneratedSql.create(
                        FilterSql.numericMatch(bindId, prefix + "distinct_name_count", operator),
                        ""
                );
            }
            case "negative_count" -> {
                return GeneratedSql.create(
                        FilterSql.numericMatch(bindId, prefix + "negative_count", operator),
                        ""
                );
            }
            case "indicator" -> {
                return GeneratedSql.create(
                        indicatorMatch(bindId, operator),
                        ""
                );
            }
            // Any field outside the listed cases throws, so a new filterable column needs its own
            // case.
            default -> throw new RuntimeException("Unknown field name [" + fieldName + "].");
        }
    }

    /**
     * jsonb_exists checks whether the bound value is a top-level string element or key of the
     * indicators JSON. EQUALS and NOT_EQUALS use that check; every other operator falls back to a
     * string match against the JSON text, for example "f.indicators::text".
     */
    private String indicatorMatch(final String bindId, final FilterOperator operator) {
        final String contains = "jsonb_exists(" + prefix + "indicators, :" + bindId + ")";

        return switch (operator) {
            case EQUALS -> contains;
            case NOT_EQUALS -> FilterSql.notMatching(contains);
            default -> FilterSql.stringMatch(bindId, prefix + "indicators::text", operator);
        };
    }

}
