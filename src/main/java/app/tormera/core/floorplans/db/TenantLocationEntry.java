/*
 * One location of a tenant as stored in auth_tenants_locations: internal id, UUID, name, optional
 * description and coordinates, whether its severe environmental alerts raise detection events,
 * and when it was created and last changed.
 */
package app.tormera.core.floorplans.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * AutoValue generates the immutable subclass AutoValue_TenantLocationEntry, with equals, hashCode
 * and toString comparing every property, so two entries built from the same values are equal.
 */
@AutoValue
public abstract class TenantLocationEntry {

    /**
     * Internal row id, kept apart from uuid(). As a primitive it has no null state, yet build()
     * still fails if it was never set.
     */
    public abstract long id();

    public abstract UUID uuid();

    public abstract String name();

    @Nullable
    public abstract String description();

    /**
     * Latitude and longitude are each nullable on their own, and nothing here requires both to be
     * present together.
     */
    @Nullable
    public abstract Double latitude();

    @Nullable
    public abstract Double longitude();

    public abstract boolean environmentalAlertEventingEnabled();

    public abstract DateTime createdAt();

    public abstract DateTime updatedAt();

    /**
     * Every property is set, so build() cannot fail for an unset one. Passing null for uuid, name,
     * createdAt or updatedAt makes the generated setter throw NullPointerException.
     */
    public static TenantLocationEntry create(long id,
                                             UUID uuid,
                                             String name,
                                             @Nullable String description,
                                             @Nullable Double latitude,
                                             @Nullable Double longitude,
                                             boolean environmentalAlertEventingEnabled,
                                             DateTime createdAt,
                                             DateTime updatedAt) {
        return builder()
                .id(id)
                .uuid(uuid)
                .name(name)
                .description(description)
                .latitude(latitude)
                .longitude(longitude)
                .environmentalAlertEventingEnabled(environmentalAlertEventingEnabled)
                .createdAt(createdAt)
                .updatedAt(updatedAt)
                .build();
    }

    /**
     * Each call returns a new, empty builder that shares no state with earlier ones.
     */
    public static Builder builder() {
        return new AutoValue_TenantLocationEntry.Builder();
    }

    /**
     * build() throws IllegalStateException naming any unset required property: id, uuid, name,
     * environmentalAlertEventingEnabled, createdAt or updatedAt. Unset nullable properties become
     * null.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(long id);

        public abstract Builder uuid(UUID uuid);

        public abstract Builder name(String name);

        public abstract Builder description(@Nullable String description);

        public abstract Builder latitude(@Nullable Double latitude);

        public abstract Builder longitude(@Nullable Double longitude);

        public abstract Builder environmentalAlertEventingEnabled(boolean environmentalAlertEventingEnabled);

        public abstract Builder createdAt(DateTime createdAt);

        public abstract Builder updatedAt(DateTime updatedAt);

        public abstract TenantLocationEntry build();
    }

}
