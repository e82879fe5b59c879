/*
 * A located position on a floor, in meters, with its accuracy radius.
 */
package app.tormera.core.rest.responses.floorplans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.UUID;

/**
 * Immutable value in which floorId is the only reference property, and therefore the only one that
 * is checked for null.
 */
@AutoValue
public abstract class TrilaterationPositionResponse {

    @JsonProperty("floor_id")
    public abstract UUID floorId();

    @JsonProperty("x")
    public abstract double x();

    @JsonProperty("y")
    public abstract double y();

    @JsonProperty("accuracy")
    public abstract double accuracy();

    /**
     * Stored exactly as given, not computed from x and y in this class.
     */
    @JsonProperty("is_inside_plan")
    public abstract boolean isInsidePlan();

    @JsonProperty("reference_signal_strength")
    public abstract double referenceSignalStrength();

    /**
     * taps is a count held as an int, not a list of taps.
     */
    @JsonProperty("taps")
    public abstract int taps();

    /**
     * A null floorId makes the generated constructor throw NullPointerException. The numbers are
     * not range-checked, so a negative accuracy or NaN passes through unchanged.
     */
    public static TrilaterationPositionResponse create(
            UUID floorId,
            double x,
            double y,
            double accuracy,
            boolean isInsidePlan,
            double referenceSignalStrength,
            int taps) {
        return new AutoValue_TrilaterationPositionResponse(floorId, x, y, accuracy, isInsidePlan, referenceSignalStrength, taps);
    }

}
