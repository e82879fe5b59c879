/*
 * Reads server responses from JSON: the server_responses list of one dhcp_transactions row, or
 * the jsonb_agg of several rows (a list of such lists), which is flattened. Blank or unparseable
 * JSON gives no responses.
 */
package app.tormera.core.ethernet.dhcp.db;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.datatype.joda.JodaModule;

public final class DHCPServerResponses {

    private static final ObjectMapper OM = JsonMapper.builder().addModule(new JodaModule()).build();

    private DHCPServerResponses() {
    }

    public static List<DHCPServerResponseEntry> fromJson(@Nullable String json) {
        List<DHCPServerResponseEntry> result = new ArrayList<>();
        if (json == null || json.isBlank()) {
            return result;
        }

        try {
            collect(OM.readTree(json), result);
        } catch (JacksonException e) {
            return new ArrayList<>();
        }
        return result;
    }

    private static void collect(JsonNode node, List<DHCPServerResponseEntry> result) {
        if (node.isArray()) {
            for (JsonNode element : node) {
                collect(element, result);
            }
        } else if (node.isObject()) {
            result.add(OM.treeToValue(node, DHCPServerResponseEntry.class));
        }
    }

}
