/*
 * The building of a location: revision, north, floors with their shapes, infrastructure devices,
 * connections and the taps of the tenant.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Immutable value that groups the whole building view. The lists are independent and not
 * cross-checked here, so a connection could name an infrastructure id that is absent from
 * infrastructure.
 */
@AutoValue
public abstract class BuildingResponse {

    @JsonProperty("revision")
    public abstract long revision();

    /**
     * Boxed Double so that a building without a north value is written as null.
     */
    @JsonProperty("north")
    @Nullable
    public abstract Double north();

    @JsonProperty("floors")
    public abstract List<BuildingFloorResponse> floors();

    @JsonProperty("infrastructure")
    public abstract List<InfrastructureResponse> infrastructure();

    @JsonProperty("connections")
    public abstract List<ConnectionResponse> connections();

    @JsonProperty("taps")
    public abstract List<BuildingTapResponse> taps();

    /**
     * A null floors, infrastructure, connections or taps list makes the generated constructor
     * throw NullPointerException. Empty lists are accepted, and north is the only argument that
     * may be null.
     */
    public static BuildingResponse create(
            long revision,
            @Nullable Double north,
            List<BuildingFloorResponse> floors,
            List<InfrastructureResponse> infrastructure,
            List<ConnectionResponse> connections,
            List<BuildingTapResponse> taps) {
        return new AutoValue_BuildingResponse(revision, north, floors, infrastructure, connections, taps);
    }

}
