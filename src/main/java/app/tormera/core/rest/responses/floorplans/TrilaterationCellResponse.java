/*
 * One cell of a floor with its likelihood relative to the most likely cell.
 */
package app.tormera.core.rest.responses.floorplans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class TrilaterationCellResponse {

    @JsonProperty("x")
    public abstract double x();

    @JsonProperty("y")
    public abstract double y();

    @JsonProperty("likelihood")
    public abstract double likelihood();

    public static TrilaterationCellResponse create(
            double x,
            double y,
            double likelihood) {
        return new AutoValue_TrilaterationCellResponse(x, y, likelihood);
    }

}
