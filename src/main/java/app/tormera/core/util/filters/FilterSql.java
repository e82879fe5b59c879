/*
 * Builds SQL conditions from user filters. generate() asks a SqlFilterProvider for the condition of
 * each filter and joins them: the conditions on one field are ORed, except negating ones (not
 * equals, not contains, not in subnet), which must all hold; different fields are ANDed. The
 * matchers build the condition for one column type. A filter value only ever appears as the named
 * parameter :bindId, cast to the column's type in SQL; an operator a matcher does not support
 * throws IllegalArgumentException.
 */
package app.tormera.core.util.filters;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class FilterSql {

    public static FilterSqlFragment generate(final Filters filters, final SqlFilterProvider provider) {
        final List<String> where = Lists.newArrayList();
        final List<String> having = Lists.newArrayList();
        final Map<String, Object> bindings = Maps.newHashMap();

        int bindIndex = 0;
        for (final Map.Entry<String, List<Filters.Filter>> field : filters.filters().entrySet()) {
            final List<GeneratedSql> matching = Lists.newArrayList();
            final List<GeneratedSql> negating = Lists.newArrayList();

            for (final Filters.Filter filter : field.getValue()) {
                final String bindId = "f" + bindIndex++;
                final GeneratedSql sql = provider.buildSql(bindId, field.getKey(), filter.operator());
                if (filter.operator().takesValue()) {
                    bindings.put(bindId, filter.value());
                }
                (filter.operator().isNegation() ? negating : matching).add(sql);
            }

            addCondition(where, matching.stream().map(GeneratedSql::whereSql).toList(),
                    negating.stream().map(GeneratedSql::whereSql).toList());
            addCondition(having, matching.stream().map(GeneratedSql::havingSql).toList(),
                    negating.stream().map(GeneratedSql::havingSql).toList());
        }

        return FilterSqlFragment.create(joined(where), joined(having), bindings);
    }

    // (m1 OR m2) AND n1 AND n2 for one field, leaving out empty parts.
    private static void addCondition(final List<String> conditions,
                                     final List<String> matching,
                                     final List<String> negating) {
        final List<String> matchingParts = matching.stream().filter(s -> !s.isEmpty()).toList();
        if (!matchingParts.isEmpty()) {
            conditions.add("(" + String.join(" OR ", matchingParts.stream().map(s -> "(" + s + ")").toList()) + ")");
        }
        for (final String sql : negating) {
            if (!sql.isEmpty()) {
                conditions.add("(" + sql + ")");
            }
        }
    }

    private static String joined(final List<String> conditions) {
        return conditions.isEmpty() ? "" : " AND " + String.join(" AND ", conditions) + " ";
    }

    /**
     * Rows where the condition is false or NULL, so a row with an empty column is "not matching"
     * too.
     */
    public static String notMatching(final String sql) {
        return "(" + sql + ") IS NOT TRUE";
    }

    public static String stringMatch(final String bindId, final String column, final FilterOperator operator) {
        final String value = "CAST(:" + bindId + " AS text)";
        return switch (operator) {
            case EQUALS -> column + " = " + value;
            case NOT_EQUALS -> notMatching(column + " = " + value);
            case CONTAINS -> "strpos(lower(" + column + "), lower(" + value + ")) > 0";
            case NOT_CONTAINS -> notMatching("strpos(lower(" + column + "), lower(" + value + ")) > 0");
            case IS_EMPTY -> "(" + column + " IS NULL OR " + column + " = '')";
            case IS_NOT_EMPTY -> "(" + column + " IS NOT NULL AND " + column + " <> '')";
            default -> throw invalid(operator, column);
        };
    }

    public static String numericMatch(final String bindId, final String column, final FilterOperator operator) {
        final String value = "CAST(:" + bindId + " AS numeric)";
        return switch (operator) {
            case EQUALS -> column + " = " + value;
            case NOT_EQUALS -> notMatching(column + " = " + value);
            case GREATER_THAN -> column + " > " + value;
            case SMALLER_THAN -> column + " < " + value;
            case IS_EMPTY -> column + " IS NULL";
            case IS_NOT_EMPTY -> column + " IS NOT NULL";
            default -> throw invalid(operator, column);
        };
    }

    public static String booleanMatch(final String bindId, final String column, final FilterOperator operator) {
        final String value = "CAST(:" + bindId + " AS boolean)";
        return switch (operator) {
            case EQUALS -> column + " = " + value;
            case NOT_EQUALS -> notMatching(column + " = " + value);
            case IS_EMPTY -> column + " IS NULL";
            case IS_NOT_EMPTY -> column + " IS NOT NULL";
            default -> throw invalid(operator, column);
        };
    }

    /**
     * MAC addresses compare without regard to case, so aa:bb:… matches AA:BB:….
     */
    public static String macAddressMatch(final String bindId, final String column, final FilterOperator operator) {
        final String mac = "UPPER(" + column + ")";
        final String value = "UPPER(CAST(:" + bindId + " AS text))";
        return switch (operator) {
            case EQUALS -> mac + " = " + value;
            case NOT_EQUALS -> notMatching(mac + " = " + value);
            case CONTAINS -> "strpos(" + mac + ", " + value + ") > 0";
            case NOT_CONTAINS -> notMatching("strpos(" + mac + ", " + value + ") > 0");
            case IS_EMPTY -> column + " IS NULL";
            case IS_NOT_EMPTY -> column + " IS NOT NULL";
            default -> throw invalid(operator, column);
        };
    }

    /**
     * Works on inet columns and on text columns holding an address. IN_SUBNET takes a network in
     * CIDR notation, for example 10.0.0.0/8.
     */
    public static String ipAddressMatch(final String bindId, final String column, final FilterOperator operator) {
        final String address = "CAST(" + column + " AS inet)";
        final String value = "CAST(:" + bindId + " AS inet)";
        return switch (operator) {
            case EQUALS -> address + " = " + value;
            case NOT_EQUALS -> notMatching(address + " = " + value);
            case CONTAINS -> "strpos(host(" + address + "), CAST(:" + bindId + " AS text)) > 0";
            case NOT_CONTAINS -> notMatching("strpos(host(" + address + "), CAST(:" + bindId + " AS text)) > 0");
            case IN_SUBNET -> address + " <<= " + value;
            case NOT_IN_SUBNET -> notMatching(address + " <<= " + value);
            case IS_EMPTY -> column + " IS NULL";
            case IS_NOT_EMPTY -> column + " IS NOT NULL";
            default -> throw invalid(operator, column);
        };
    }

    /**
     * The value is the UUID of an asset tag; a row matches when the MAC in the column belongs to an
     * asset that carries the tag.
     */
    public static String assetTagMatch(final String bindId, final String column, final FilterOperator operator) {
        final String tagged = "UPPER(" + column + ") IN (SELECT UPPER(a.mac) FROM assets AS a "
                + "JOIN assets_tag_assignments AS ta ON ta.asset_id = a.id "
                + "JOIN assets_tags AS t ON t.id = ta.tag_id "
                + "WHERE t.uuid = CAST(:" + bindId + " AS uuid))";
        return switch (operator) {
            case EQUALS -> tagged;
            case NOT_EQUALS -> notMatching(tagged);
            default -> throw invalid(operator, column);
        };
    }

    private static IllegalArgumentException invalid(final FilterOperator operator, final String column) {
        return new IllegalArgumentException("Invalid operator [" + operator + "] for field [" + column + "].");
    }

}
