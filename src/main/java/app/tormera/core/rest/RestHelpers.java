/*
 * Small helpers shared by REST resources: page size bounds and MAC address context responses.
 */
package app.tormera.core.rest;

import app.tormera.core.context.db.MacAddressContextEntry;
import app.tormera.core.rest.responses.ethernet.EthernetMacAddressContextResponse;

import jakarta.annotation.Nullable;

import java.util.Optional;

public class RestHelpers {

    private static final int MAXIMUM_PAGE_SIZE = 250;

    // A missing, negative or too large limit gives the largest page.
    public static int pageSize(int limit) {
        return limit <= 0 || limit > MAXIMUM_PAGE_SIZE ? MAXIMUM_PAGE_SIZE : limit;
    }

    @Nullable
    public static EthernetMacAddressContextResponse macContextEntryToResponse(Optional<MacAddressContextEntry> context) {
        return context.map(c -> EthernetMacAddressContextResponse.create(c.name(), c.description(), c.notes()))
                .orElse(null);
    }

}
