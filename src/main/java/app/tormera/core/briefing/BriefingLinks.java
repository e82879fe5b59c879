/*
 * Makes links into the web interface from a target and parameter name/value pairs.
 */
package app.tormera.core.briefing;

import app.tormera.core.rest.responses.briefing.BriefingLinkResponse;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BriefingLinks {

    private BriefingLinks() {
    }

    /**
     * For example to("TENANT", "organization", o, "tenant", t). An odd number of strings drops the
     * last one.
     */
    public static BriefingLinkResponse to(String target, String... parameters) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        return BriefingLinkResponse.create(target, map);
    }

}
