/*
 * Per-tenant key/value registry stored in the registry_value table. The stored key is the
 * registry key scoped by organization and tenant.
 */
package app.tormera.core.registry;

import app.tormera.plugin.RegistryKey;
import org.jdbi.v3.core.Jdbi;

import java.util.Optional;
import java.util.UUID;

public class DatabaseCoreRegistry {

    private final Jdbi database;

    public DatabaseCoreRegistry(Jdbi database) {
        this.database = database;
    }

    /**
     * Empty when no row exists for the scoped key. The caller passes the bare key, and scoping is
     * done here.
     */
    public Optional<String> getValue(String key, UUID organizationId, UUID tenantId) {
        return database.withHandle(handle ->
                handle.createQuery("SELECT value FROM registry_value WHERE registry_key = :key")
                        .bind("key", scoped(key, organizationId, tenantId))
                        .mapTo(String.class)
                        .findOne());
    }

    // A stored value wins over the key's default.
    public String getValueOrDefault(RegistryKey key, UUID organizationId, UUID tenantId) {
        // The default is read only when nothing is stored. With neither a stored value nor a
        // default, orElseThrow throws NoSuchElementException.
        return getValue(key.key(), organizationId, tenantId).orElseGet(() -> key.defaultValue().orElseThrow());
    }

    public void setValue(String key, String value, UUID organizationId, UUID tenantId) {
        // This is a PostgreSQL-style upsert that relies on a unique constraint on registry_key.
        // Writing the same key twice replaces the value instead of adding a row.
        database.useHandle(handle ->
                handle.createUpdate("INSERT INTO registry_value(registry_key, value) VALUES(:key, :value) " +
                                "ON CONFLICT (registry_key) DO UPDATE SET value = :value")
                        .bind("key", scoped(key, organizationId, tenantId))
                        .bind("value", value)
                        .execute());
    }

    /**
     * For organization O, tenant T and key "k", the stored key is "O/T/k". The same key under two
     * tenants therefore maps to two separate rows.
     */
    private static String scoped(String key, UUID organizationId, UUID tenantId) {
        return organizationId + "/" + tenantId + "/" + key;
    }

}
