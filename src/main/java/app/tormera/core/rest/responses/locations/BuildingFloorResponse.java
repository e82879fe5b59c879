/*
 * One floor of a building with its shapes, or the floor whose layout it uses.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Immutable value in which name and layoutFloorId may be null and every other reference property
 * is required.
 */
@AutoValue
public abstract class BuildingFloorResponse {

    @JsonProperty("id")
    public abstract UUID id();

    @JsonProperty("number")
    public abstract long number();

    @JsonProperty("name")
    @Nullable
    public abstract String name();

    @JsonProperty("ceiling_height")
    public abstract float ceilingHeight();

    @JsonProperty("path_loss_exponent")
    public abstract float pathLossExponent();

    /**
     * Null when no other floor is referenced. Nothing here checks that the id names an existing
     * floor, or how it relates to shapes.
     */
    @JsonProperty("layout_floor_id")
    @Nullable
    public abstract UUID layoutFloorId();

    @JsonProperty("shapes")
    public abstract List<FloorShapeResponse> shapes();

    @JsonProperty("created_at")
    public abstract DateTime createdAt();

    @JsonProperty("updated_at")
    public abstract DateTime updatedAt();

    /**
     * The generated constructor throws NullPointerException on a null id, shapes, createdAt or
     * updatedAt, and accepts an empty shapes list.
     */
    public static BuildingFloorResponse create(
            UUID id,
            long number,
            @Nullable String name,
            float ceilingHeight,
            float pathLossExponent,
            @Nullable UUID layoutFloorId,
            List<FloorShapeResponse> shapes,
            DateTime createdAt,
            DateTime updatedAt) {
        return new AutoValue_BuildingFloorResponse(id, number, name, ceilingHeight, pathLossExponent, layoutFloorId, shapes, createdAt, updatedAt);
    }

}
