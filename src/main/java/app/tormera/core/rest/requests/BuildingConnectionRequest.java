/*
 * One connection between two infrastructure devices of a building save.
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

@AutoValue
public abstract class BuildingConnectionRequest {

    @Nullable
    public abstract UUID id();

    @Nullable
    public abstract UUID infrastructureAId();

    @Nullable
    public abstract UUID infrastructureBId();

    /**
     * Boxed, so a missing speed stays null rather than turning into 0.
     */
    @Nullable
    public abstract Integer speedMbps();

    /**
     * Jackson maps the snake_case JSON names onto these parameters; a property absent from the
     * body arrives as null.
     */
    @JsonCreator
    public static BuildingConnectionRequest create(
            @JsonProperty("id") @Nullable UUID id,
            @JsonProperty("infrastructure_a_id") @Nullable UUID infrastructureAId,
            @JsonProperty("infrastructure_b_id") @Nullable UUID infrastructureBId,
            @JsonProperty("speed_mbps") @Nullable Integer speedMbps) {
        return new AutoValue_BuildingConnectionRequest(id, infrastructureAId, infrastructureBId, speedMbps);
    }

}
