/*
 * Request body for saving the building of a location as a whole: the revision it was read
 * with, the north direction and all floors, infrastructure devices, connections and tap placements.
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

@AutoValue
public abstract class BuildingRequest {

    @Nullable
    public abstract Long revision();

    @Nullable
    public abstract Double north();

    @Nullable
    public abstract List<BuildingFloorRequest> floors();

    @Nullable
    public abstract List<BuildingInfrastructureRequest> infrastructure();

    @Nullable
    public abstract List<BuildingConnectionRequest> connections();

    @Nullable
    public abstract List<BuildingTapRequest> taps();

    @JsonCreator
    public static BuildingRequest create(
            @JsonProperty("revision") @Nullable Long revision,
            @JsonProperty("north") @Nullable Double north,
            @JsonProperty("floors") @Nullable List<BuildingFloorRequest> floors,
            @JsonProperty("infrastructure") @Nullable List<BuildingInfrastructureRequest> infrastructure,
            @JsonProperty("connections") @Nullable List<BuildingConnectionRequest> connections,
            @JsonProperty("taps") @Nullable List<BuildingTapRequest> taps) {
        return new AutoValue_BuildingRequest(revision, north, floors, infrastructure, connections, taps);
    }

}
