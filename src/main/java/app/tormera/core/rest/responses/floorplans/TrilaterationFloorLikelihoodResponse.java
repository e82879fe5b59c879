/*
 * How likely the source was on a floor, with the likely cells of the floor.
 */
package app.tormera.core.rest.responses.floorplans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.UUID;

/**
 * Immutable value in which floorId and cells must be non-null, while cellSize and share are plain
 * doubles stored as given.
 */
@AutoValue
public abstract class TrilaterationFloorLikelihoodResponse {

    @JsonProperty("floor_id")
    public abstract UUID floorId();

    @JsonProperty("cell_size")
    public abstract double cellSize();

    @JsonProperty("share")
    public abstract double share();

    @JsonProperty("cells")
    public abstract List<TrilaterationCellResponse> cells();

    /**
     * A null floorId or cells makes the generated constructor throw NullPointerException; an empty
     * cells list is accepted.
     */
    public static TrilaterationFloorLikelihoodResponse create(
            UUID floorId,
            double cellSize,
            double share,
            List<TrilaterationCellResponse> cells) {
        return new AutoValue_TrilaterationFloorLikelihoodResponse(floorId, cellSize, share, cells);
    }

}
