/*
 * Holds one floor of a tenant location as read from the database, including an optional reference
 * to another floor whose layout it reuses.
 */
package app.tormera.core.floorplans.db;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * name and layoutFloorId may be null; number, ceiling height and path loss exponent are
 * primitives.
 */
public record TenantLocationFloorEntry(long id,
                                       UUID uuid,
                                       UUID locationId,
                                       long number,
                                       @Nullable String name,
                                       float ceilingHeight,
                                       float pathLossExponent,
                                       @Nullable UUID layoutFloorId,
                                       DateTime createdAt,
                                       DateTime updatedAt) {

    /**
     * The entity ID to read this floor's layout under: the layout source floor if one is set, otherwise this
     * floor's own UUID.
     */
    public UUID layoutSourceId() {
        // Example: a floor with uuid A and layoutFloorId B reads its layout under B; with
        // layoutFloorId null it reads under A.
        return layoutFloorId == null ? uuid : layoutFloorId;
    }

}
