/*
 * The context that users give MAC addresses of a tenant, stored in context_mac_addresses.
 */
package app.tormera.core.context;

import app.tormera.core.context.db.MacAddressContextEntry;
import org.jdbi.v3.core.Jdbi;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds only the Jdbi instance; each call opens and closes its own handle.
 */
public class ContextService {

    private final Jdbi database;

    public ContextService(Jdbi database) {
        this.database = database;
    }

    /**
     * The context of each of the MAC addresses, in one query; empty for addresses without context.
     */
    public Map<String, Optional<MacAddressContextEntry>> findMacAddressContexts(Collection<String> macAddresses,
                                                                             UUID organizationId,
                                                                             UUID tenantId) {
        // Every requested address gets an empty entry first, so the result has a key for each
        // input even when no row exists; duplicate addresses in the collection end up as one key.
        final Map<String, Optional<MacAddressContextEntry>> contexts = new HashMap<>();
        for (String mac : macAddresses) {
            contexts.put(mac, Optional.empty());
        }
        // An empty collection returns an empty map without touching the database.
        if (macAddresses.isEmpty()) {
            return contexts;
        }

        // The addresses are bound as one array for ANY, so the whole lookup is a single query
        // whatever the number of addresses.
        final List<Map.Entry<String, MacAddressContextEntry>> rows = database.withHandle(handle -> handle.createQuery(
                        "SELECT mac_address, name, description, notes FROM context_mac_addresses " +
                                "WHERE organization_id = :organization_id AND tenant_id = :tenant_id " +
                                "AND mac_address = ANY(:macs)")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("macs", macAddresses.toArray(new String[0]))
                .map((rs, ctx) -> Map.entry(rs.getString("mac_address"), MacAddressContextEntry.create(
                        rs.getString("name"), rs.getString("description"), rs.getString("notes"))))
                .list());
        // The key is the stored mac_address, which replaces the empty entry made for the same
        // string.
        for (Map.Entry<String, MacAddressContextEntry> row : rows) {
            contexts.put(row.getKey(), Optional.of(row.getValue()));
        }
        return contexts;
    }

}
