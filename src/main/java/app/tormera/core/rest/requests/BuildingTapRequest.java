/*
 * Placement of one tap in a building save: a floor with a position and an optional attachment.
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

@AutoValue
public abstract class BuildingTapRequest {

    /**
     * The tap itself is identified by uuid, while floorId references the floor it is placed on.
     */
    @Nullable
    public abstract UUID uuid();

    @Nullable
    public abstract UUID floorId();

    @Nullable
    public abstract Double x();

    @Nullable
    public abstract Double y();

    /**
     * Null when the JSON carries no attachment object.
     */
    @Nullable
    public abstract TapAttachmentRequest attachment();

    /**
     * Jackson calls this with floor_id mapped to floorId; every property is optional and arrives
     * as null when missing.
     */
    @JsonCreator
    public static BuildingTapRequest create(
            @JsonProperty("uuid") @Nullable UUID uuid,
            @JsonProperty("floor_id") @Nullable UUID floorId,
            @JsonProperty("x") @Nullable Double x,
            @JsonProperty("y") @Nullable Double y,
            @JsonProperty("attachment") @Nullable TapAttachmentRequest attachment) {
        return new AutoValue_BuildingTapRequest(uuid, floorId, x, y, attachment);
    }

}
