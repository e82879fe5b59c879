/*
 * Turns a filter's field name and operator into an SQL condition over stored NDP router
 * advertisements. Scalar fields go to the matching FilterSql helper for their type. Prefixes,
 * routes and DNS servers go to announcementMatch, which works on the JSONB column of the chosen
 * NDP.Announcement. Every result is wrapped with GeneratedSql.create and an empty second argument.
 */
package app.tormera.core.ethernet.ndp;

import app.tormera.core.util.filters.FilterOperator;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.GeneratedSql;
import app.tormera.core.util.filters.SqlFilterProvider;

public class NdpRouterAdvertisementFilters implements SqlFilterProvider {

    @Override
    public GeneratedSql buildSql(final String bindId, final String fieldName, final FilterOperator operator) {
        // Field names are matched exactly, so a field missing from this switch falls to the
        // default and throws rather than being silently dropped from the query.
        switch (fieldName) {
            case "source_mac":
                // The link-layer address option takes precedence, and the frame's MAC is used only
                // when that column is NULL; for example, a row with option aa:bb:… and frame MAC
                // 11:22:… is filtered on aa:bb:….
                return GeneratedSql.create(FilterSql.macAddressMatch(bindId, "COALESCE(source_link_layer_address, source_mac)", operator), "");
            case "sender_mac":
                // Unlike source_mac, this always filters on the Ethernet sender's MAC and ignores
                // any advertised link-layer address.
                return GeneratedSql.create(FilterSql.macAddressMatch(bindId, "source_mac", operator), "");
            case "source_tag":
                // Uses the same COALESCE expression as source_mac, so tags are looked up for the
                // advertised router address when one is present.
                return GeneratedSql.create(FilterSql.assetTagMatch(bindId, "COALESCE(source_link_layer_address, source_mac)", operator), "");
            case "source_address":
                return GeneratedSql.create(FilterSql.ipAddressMatch(bindId, "source_address", operator), "");
            case "hop_limit":
                return GeneratedSql.create(FilterSql.numericMatch(bindId, "hop_limit", operator), "");
            case "managed":
                return GeneratedSql.create(FilterSql.booleanMatch(bindId, "managed", operator), "");
            case "other_configuration":
                return GeneratedSql.create(FilterSql.booleanMatch(bindId, "other_configuration", operator), "");
            case "preference":
                return GeneratedSql.create(FilterSql.stringMatch(bindId, "preference", operator), "");
            case "router_lifetime":
                return GeneratedSql.create(FilterSql.numericMatch(bindId, "router_lifetime", operator), "");
            case "packet_count":
                return GeneratedSql.create(FilterSql.numericMatch(bindId, "packet_count", operator), "");
            case "prefix":
                return GeneratedSql.create(announcementMatch(bindId, NDP.Announcement.PREFIXES, operator), "");
            case "route":
                return GeneratedSql.create(announcementMatch(bindId, NDP.Announcement.ROUTES, operator), "");
            case "dns_server":
                return GeneratedSql.create(announcementMatch(bindId, NDP.Announcement.DNS_SERVERS, operator), "");

            default:
                throw new RuntimeException("Unknown field name [" + fieldName + "].");
        }
    }

    /**
     * Only CONTAINS, NOT_CONTAINS, IS_EMPTY and IS_NOT_EMPTY are accepted for announcement lists,
     * and any other operator throws.
     */
    private static String announcementMatch(final String bindId, final NDP.Announcement announcement, final FilterOperator operator) {
        switch (operator) {
            case CONTAINS:
                return announcement.containsSql(bindId);
            case NOT_CONTAINS:
                return FilterSql.notMatching(announcement.containsSql(bindId));
            case IS_EMPTY:
                // Compares against an empty JSONB array; a NULL column yields NULL under either
                // '=' or '<>', so such a row matches neither emptiness test.
                return announcement.column() + " = '[]'::jsonb";
            case IS_NOT_EMPTY:
                return announcement.column() + " <> '[]'::jsonb";

            default:
                throw new RuntimeException("Invalid operator [" + operator + "] for field [" + announcement.column() + "].");
        }
    }
}
