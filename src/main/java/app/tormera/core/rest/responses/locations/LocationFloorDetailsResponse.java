/*
 * One floor in a location summary, with whether it has a layout and how many taps are placed on it.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.UUID;

@AutoValue
public abstract class LocationFloorDetailsResponse {

    @JsonProperty("id")
    public abstract UUID id();

    @JsonProperty("number")
    public abstract long number();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("has_layout")
    public abstract boolean hasLayout();

    @JsonProperty("tap_count")
    public abstract int tapCount();

    public static LocationFloorDetailsResponse create(
            UUID id,
            long number,
            String name,
            boolean hasLayout,
            int tapCount) {
        return new AutoValue_LocationFloorDetailsResponse(id, number, name, hasLayout, tapCount);
    }

}
