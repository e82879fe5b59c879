/*
 * One floor of a building save: number, name, ceiling height, path loss exponent and either
 * its own shapes or the floor whose layout it uses.
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

@AutoValue
public abstract class BuildingFloorRequest {

    @Nullable
    public abstract UUID id();

    /**
     * Boxed types keep a missing number, height or exponent as null, distinct from 0.
     */
    @Nullable
    public abstract Long number();

    @Nullable
    public abstract String name();

    @Nullable
    public abstract Float ceilingHeight();

    @Nullable
    public abstract Float pathLossExponent();

    /**
     * Names the floor whose layout this floor uses, as an alternative to supplying its own shapes.
     */
    @Nullable
    public abstract UUID layoutFloorId();

    @Nullable
    public abstract List<BuildingShapeRequest> shapes();

    /**
     * JSON snake_case names bind to these parameters by name, so renaming a JSON property needs
     * only its annotation changed.
     */
    @JsonCreator
    public static BuildingFloorRequest create(
            @JsonProperty("id") @Nullable UUID id,
            @JsonProperty("number") @Nullable Long number,
            @JsonProperty("name") @Nullable String name,
            @JsonProperty("ceiling_height") @Nullable Float ceilingHeight,
            @JsonProperty("path_loss_exponent") @Nullable Float pathLossExponent,
            @JsonProperty("layout_floor_id") @Nullable UUID layoutFloorId,
            @JsonProperty("shapes") @Nullable List<BuildingShapeRequest> shapes) {
        // Arguments follow the declaration order of the abstract properties, which the generated
        // constructor expects.
        return new AutoValue_BuildingFloorRequest(id, number, name, ceilingHeight, pathLossExponent, layoutFloorId, shapes);
    }

}
