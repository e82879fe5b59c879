/*
 * One page of the floors of a location and the number of all its floors.
 */
package app.tormera.core.rest.responses.floorplans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class TenantLocationFloorListResponse {

    @JsonProperty("total")
    public abstract long total();

    @JsonProperty("floors")
    public abstract List<TenantLocationFloorDetailsResponse> floors();

    public static TenantLocationFloorListResponse create(
            long total,
            List<TenantLocationFloorDetailsResponse> floors) {
        return new AutoValue_TenantLocationFloorListResponse(total, floors);
    }

}
