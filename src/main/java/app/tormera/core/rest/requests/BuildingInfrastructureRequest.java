/*
 * One infrastructure device of a building save, placed on a floor, with the BSSIDs of an
 * access point.
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

/**
 * Immutable value generated by AutoValue; every component is nullable, so a JSON object that omits
 * any property still deserializes and nothing in this class rejects a missing value.
 */
@AutoValue
public abstract class BuildingInfrastructureRequest {

    @Nullable
    public abstract UUID id();

    @Nullable
    public abstract UUID floorId();

    @Nullable
    public abstract String type();

    @Nullable
    public abstract String typeLabel();

    @Nullable
    public abstract String name();

    @Nullable
    public abstract String macAddress();

    /**
     * Boxed Double, so an absent coordinate stays null instead of becoming 0.
     */
    @Nullable
    public abstract Double x();

    @Nullable
    public abstract Double y();

    /**
     * BSSIDs exactly as sent; no format check or upper-casing happens here.
     */
    @Nullable
    public abstract List<String> bssids();

    /**
     * Jackson calls this with snake_case properties such as floor_id and mac_address mapped to the
     * parameters; any property missing from the JSON arrives as null.
     */
    @JsonCreator
    public static BuildingInfrastructureRequest create(
            @JsonProperty("id") @Nullable UUID id,
            @JsonProperty("floor_id") @Nullable UUID floorId,
            @JsonProperty("type") @Nullable String type,
            @JsonProperty("type_label") @Nullable String typeLabel,
            @JsonProperty("name") @Nullable String name,
            @JsonProperty("mac_address") @Nullable String macAddress,
            @JsonProperty("x") @Nullable Double x,
            @JsonProperty("y") @Nullable Double y,
            @JsonProperty("bssids") @Nullable List<String> bssids) {
        return new AutoValue_BuildingInfrastructureRequest(id, floorId, type, typeLabel, name, macAddress, x, y, bssids);
    }

}
