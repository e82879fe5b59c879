/*
 * The access point of a building that a BSSID is assigned to.
 */
package app.tormera.core.rest.responses.locations;

import app.tormera.core.floorplans.FloorPlans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.UUID;

/**
 * Immutable value with no nullable property, so all five values must be present.
 */
@AutoValue
public abstract class BssidAccessPointResponse {

    @JsonProperty("location_id")
    public abstract UUID locationId();

    @JsonProperty("location_name")
    public abstract String locationName();

    @JsonProperty("floor_id")
    public abstract UUID floorId();

    /**
     * When the second create is used, this is filled from infrastructureId of the source record.
     */
    @JsonProperty("access_point_id")
    public abstract UUID accessPointId();

    @JsonProperty("name")
    public abstract String name();

    /**
     * The generated constructor throws NullPointerException on any null argument.
     */
    public static BssidAccessPointResponse create(
            UUID locationId,
            String locationName,
            UUID floorId,
            UUID accessPointId,
            String name) {
        return new AutoValue_BssidAccessPointResponse(locationId, locationName, floorId, accessPointId, name);
    }

    /**
     * Copies a floor-plans record field by field, taking accessPointId from infrastructureId.
     * Because it delegates to the first create, a null field in the record throws
     * NullPointerException, and so does a null accessPoint.
     */
    public static BssidAccessPointResponse create(FloorPlans.AccessPointOfBssid accessPoint) {
        return create(accessPoint.locationId(), accessPoint.locationName(), accessPoint.floorId(),
                accessPoint.infrastructureId(), accessPoint.name());
    }

}
