/*
 * One tap of the tenant in the building view: where it is and, at this location, its floor,
 * position and attachment.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

/**
 * Immutable value in which uuid, name and active are always present and every placement property
 * may be null.
 */
@AutoValue
public abstract class BuildingTapResponse {

    @JsonProperty("uuid")
    public abstract UUID uuid();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("active")
    public abstract boolean active();

    /**
     * Each placement property is nullable on its own; nothing enforces that floorId, x and y are
     * all set together or all null together.
     */
    @JsonProperty("location_id")
    @Nullable
    public abstract UUID locationId();

    @JsonProperty("location_name")
    @Nullable
    public abstract String locationName();

    @JsonProperty("floor_id")
    @Nullable
    public abstract UUID floorId();

    /**
     * Boxed Double, unlike the primitive coordinates of TapPositionResponse, so a tap can have no
     * position at all.
     */
    @JsonProperty("x")
    @Nullable
    public abstract Double x();

    @JsonProperty("y")
    @Nullable
    public abstract Double y();

    @JsonProperty("attachment")
    @Nullable
    public abstract TapAttachmentResponse attachment();

    /**
     * Only uuid and name are null-checked by the generated constructor; the six other reference
     * arguments are stored as given.
     */
    public static BuildingTapResponse create(
            UUID uuid,
            String name,
            boolean active,
            @Nullable UUID locationId,
            @Nullable String locationName,
            @Nullable UUID floorId,
            @Nullable Double x,
            @Nullable Double y,
            @Nullable TapAttachmentResponse attachment) {
        return new AutoValue_BuildingTapResponse(uuid, name, active, locationId, locationName, floorId, x, y, attachment);
    }

}
