/*
 * One tenant as stored in auth_tenants: its UUID and the UUID of the organization it belongs to.
 * The periodicals run their detectors once per tenant entry.
 */
package app.tormera.core.security.authentication.db;

import com.google.auto.value.AutoValue;

import java.util.UUID;

@AutoValue
public abstract class TenantEntry {

    public abstract UUID uuid();

    public abstract UUID organizationUuid();

    public static TenantEntry create(UUID uuid, UUID organizationUuid) {
        return builder()
                .uuid(uuid)
                .organizationUuid(organizationUuid)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_TenantEntry.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder uuid(UUID uuid);

        public abstract Builder organizationUuid(UUID organizationUuid);

        public abstract TenantEntry build();
    }

}
