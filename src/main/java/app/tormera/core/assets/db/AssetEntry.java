/*
 * An asset of a tenant (assets): a device known by its MAC address.
 */
package app.tormera.core.assets.db;

import com.google.auto.value.AutoValue;

import java.util.UUID;

@AutoValue
public abstract class AssetEntry {

    public abstract long id();
    public abstract UUID organizationId();
    public abstract UUID tenantId();
    public abstract String mac();

    public static AssetEntry create(long id, UUID organizationId, UUID tenantId, String mac) {
        return new AutoValue_AssetEntry(id, organizationId, tenantId, mac);
    }

}
