/*
 * One connection between two infrastructure devices of a building.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

/**
 * Immutable value that links two infrastructure ids, kept in the a and b order they were given.
 */
@AutoValue
public abstract class ConnectionResponse {

    @JsonProperty("id")
    public abstract UUID id();

    @JsonProperty("infrastructure_a_id")
    public abstract UUID infrastructureAId();

    @JsonProperty("infrastructure_b_id")
    public abstract UUID infrastructureBId();

    /**
     * Boxed Integer, so the speed may be absent and written as null.
     */
    @JsonProperty("speed_mbps")
    @Nullable
    public abstract Integer speedMbps();

    /**
     * A null id or a null infrastructure id at either end makes the generated constructor throw
     * NullPointerException.
     */
    public static ConnectionResponse create(
            UUID id,
            UUID infrastructureAId,
            UUID infrastructureBId,
            @Nullable Integer speedMbps) {
        return new AutoValue_ConnectionResponse(id, infrastructureAId, infrastructureBId, speedMbps);
    }

}
