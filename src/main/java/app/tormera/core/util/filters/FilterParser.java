/*
 * Reads the JSON "filters" query parameter into Filters. The JSON is an object keyed by field
 * name, each holding a list of conditions, for example
 * {"bssid":[{"operator":"equals","value":"00:11:22:33:44:55"}],"frame_count":[{"operator":"greater_than","value":10}]}.
 * Values stay values: they are bound as SQL parameters later, never written into SQL text.
 */
package app.tormera.core.util.filters;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public class FilterParser {

    public static final JsonMapper OM = JsonMapper.builder().build();

    /**
     * A null or blank parameter gives no filters. Malformed JSON, an unknown operator, a missing
     * value for an operator that needs one, or a value that is not a string, number or boolean
     * throws IllegalArgumentException.
     */
    public static Filters parse(@Nullable final String filters) {
        final Map<String, List<Filters.Filter>> result = Maps.newLinkedHashMap();
        if (filters == null || filters.isBlank()) {
            return Filters.create(result);
        }

        final JsonNode json;
        try {
            json = OM.readTree(filters);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("Filters are not valid JSON.", e);
        }
        if (json == null || !json.isObject()) {
            throw new IllegalArgumentException("Filters must be a JSON object.");
        }

        for (final Map.Entry<String, JsonNode> field : json.properties()) {
            if (!field.getValue().isArray()) {
                throw new IllegalArgumentException("Filters of field [" + field.getKey() + "] must be a list.");
            }

            final List<Filters.Filter> conditions = Lists.newArrayList();
            for (final JsonNode condition : field.getValue()) {
                if (!condition.path("operator").isString()) {
                    throw new IllegalArgumentException("Filter of field [" + field.getKey() + "] has no operator.");
                }
                final FilterOperator operator = FilterOperator.fromName(condition.path("operator").stringValue());
                conditions.add(Filters.Filter.create(operator,
                        operator.takesValue() ? value(field.getKey(), condition.path("value")) : null));
            }
            if (!conditions.isEmpty()) {
                result.put(field.getKey(), conditions);
            }
        }

        return Filters.create(result);
    }

    private static Object value(final String field, final JsonNode value) {
        if (value.isString()) {
            return value.stringValue();
        }
        if (value.isIntegralNumber() && value.canConvertToLong()) {
            return value.longValue();
        }
        if (value.isFloatingPointNumber()) {
            return value.doubleValue();
        }
        if (value.isBoolean()) {
            return value.booleanValue();
        }
        throw new IllegalArgumentException("Filter of field [" + field + "] has no usable value.");
    }

}
