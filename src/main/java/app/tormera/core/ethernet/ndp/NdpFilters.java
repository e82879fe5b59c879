/*
 * Turns a filter's field name and operator into an SQL condition on ndp_messages, for
 * FilterSql.generate as called by NDP's message queries. Each field picks a matcher by its type.
 * neighbor_mac matches on NDP.NEIGHBOR_MAC, so filtering agrees with the neighbor histograms.
 */
package app.tormera.core.ethernet.ndp;

import app.tormera.core.util.filters.FilterOperator;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.GeneratedSql;
import app.tormera.core.util.filters.SqlFilterProvider;

/**
 * SQL filter fragments for the {@code ndp_messages} fields an Ethernet NDP filter may reference.
 * An unknown field name throws.
 */
public class NdpFilters implements SqlFilterProvider {

    @Override
    public GeneratedSql buildSql(String bindId, String fieldName, FilterOperator operator) {
        return GeneratedSql.create(switch (fieldName) {
            case "message_type" -> FilterSql.stringMatch(bindId, "message_type", operator);
            case "source_mac" -> FilterSql.macAddressMatch(bindId, "source_mac", operator);
            // Uses the expression text rather than a column, matching whichever MAC is the first
            // non-NULL of the three.
            case "neighbor_mac" -> FilterSql.macAddressMatch(bindId, NDP.NEIGHBOR_MAC, operator);
            // Matches asset tags against the Ethernet source_mac column, not the derived neighbor
            // MAC.
            case "source_tag" -> FilterSql.assetTagMatch(bindId, "source_mac", operator);
            case "source_address" -> FilterSql.ipAddressMatch(bindId, "source_address", operator);
            case "destination_address" -> FilterSql.ipAddressMatch(bindId, "destination_address", operator);
            case "target_address" -> FilterSql.ipAddressMatch(bindId, "target_address", operator);
            case "source_link_layer_address" -> FilterSql.macAddressMatch(bindId, "source_link_layer_address", operator);
            case "target_link_layer_address" -> FilterSql.macAddressMatch(bindId, "target_link_layer_address", operator);
            case "hop_limit" -> FilterSql.numericMatch(bindId, "hop_limit", operator);
            case "router" -> FilterSql.booleanMatch(bindId, "router", operator);
            case "solicited" -> FilterSql.booleanMatch(bindId, "solicited", operator);
            case "overrides" -> FilterSql.booleanMatch(bindId, "overrides", operator);
            case "packet_count" -> FilterSql.numericMatch(bindId, "packet_count", operator);
            // Any name outside this list, such as an advertisement-only field, throws instead of
            // being ignored.
            default -> throw new RuntimeException("Unknown field name [" + fieldName + "].");
        }, "");
    }

}
