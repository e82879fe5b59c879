/*
 * One infrastructure device of a building, with its MAC address details and BSSIDs.
 */
package app.tormera.core.rest.responses.locations;

import app.tormera.core.rest.responses.ethernet.EthernetMacAddressResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

/**
 * Immutable value in which id, floorId, type, name and bssids are required, while typeLabel and
 * macAddress may be null.
 */
@AutoValue
public abstract class InfrastructureResponse {

    @JsonProperty("id")
    public abstract UUID id();

    @JsonProperty("floor_id")
    public abstract UUID floorId();

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("type_label")
    @Nullable
    public abstract String typeLabel();

    @JsonProperty("name")
    public abstract String name();

    /**
     * Nests the whole EthernetMacAddressResponse, so vendor prefix, asset and context are written
     * together with the address.
     */
    @JsonProperty("mac_address")
    @Nullable
    public abstract EthernetMacAddressResponse macAddress();

    @JsonProperty("x")
    public abstract double x();

    @JsonProperty("y")
    public abstract double y();

    /**
     * BSSIDs are held here as plain strings, not as the Dot11MacAddressResponse values that
     * AccessPointBssidResponse uses.
     */
    @JsonProperty("bssids")
    public abstract List<String> bssids();

    /**
     * A null id, floorId, type, name or bssids makes the generated constructor throw
     * NullPointerException; an empty bssids list is accepted.
     */
    public static InfrastructureResponse create(
            UUID id,
            UUID floorId,
            String type,
            @Nullable String typeLabel,
            String name,
            @Nullable EthernetMacAddressResponse macAddress,
            double x,
            double y,
            List<String> bssids) {
        return new AutoValue_InfrastructureResponse(id, floorId, type, typeLabel, name, macAddress, x, y, bssids);
    }

}
