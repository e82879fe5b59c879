/*
 * Turns a filter on a channel switch announcement field into a SQL condition over the columns of
 * dot11_channel_switches. An unknown field name throws.
 */
package app.tormera.core.dot11.db.filters;

import app.tormera.core.util.filters.FilterOperator;
import app.tormera.core.util.filters.FilterSql;
import app.tormera.core.util.filters.GeneratedSql;
import app.tormera.core.util.filters.SqlFilterProvider;

public class Dot11ChannelSwitchFilters implements SqlFilterProvider {

    @Override
    public GeneratedSql buildSql(final String bindId,
                                 final String fieldName,
                                 final FilterOperator operator) {
        return switch (fieldName) {
            // bssid goes through MAC address matching instead of the plain string match that the
            // other text fields use.
            case "bssid" -> GeneratedSql.create(FilterSql.macAddressMatch(bindId, "bssid", operator), "");
            // fieldName is placed into the SQL as the column name, but only after it equals one of
            // these literals. No other caller text reaches the column position.
            case "ssid", "frame_type", "announcement_type", "outcome" ->
                    GeneratedSql.create(FilterSql.stringMatch(bindId, fieldName, operator), "");
            case "switch_mode", "frequency", "new_channel", "new_frequency", "frame_count", "peak_frames_per_second" ->
                    GeneratedSql.create(FilterSql.numericMatch(bindId, fieldName, operator), "");
            // The switch is case sensitive, so "Frame_Type" throws a RuntimeException instead of
            // producing a condition. So does an unlisted column such as "tap_uuid".
            default -> throw new RuntimeException("Unknown field name [" + fieldName + "].");
        };
    }

}
