/*
 * One shape of a floor layout, with its points as [x, y] pairs in meters.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

/**
 * Immutable value in which id, kind, closed and points are required and the other six properties
 * may be null.
 */
@AutoValue
public abstract class FloorShapeResponse {

    @JsonProperty("id")
    public abstract UUID id();

    @JsonProperty("kind")
    public abstract String kind();

    @JsonProperty("outdoor_type")
    @Nullable
    public abstract String outdoorType();

    @JsonProperty("name")
    @Nullable
    public abstract String name();

    @JsonProperty("closed")
    public abstract boolean closed();

    /**
     * Boxed Float, so a shape can leave its path loss exponent unset, whereas the floor itself
     * holds a primitive float.
     */
    @JsonProperty("path_loss_exponent")
    @Nullable
    public abstract Float pathLossExponent();

    /**
     * Each inner list holds one point as x then y, for example [[0.0, 0.0], [4.5, 0.0]]. The
     * length of each pair is not checked in this class.
     */
    @JsonProperty("points")
    public abstract List<List<Double>> points();

    @JsonProperty("room_use")
    @Nullable
    public abstract String roomUse();

    @JsonProperty("color")
    @Nullable
    public abstract String color();

    @JsonProperty("landmark_type")
    @Nullable
    public abstract String landmarkType();

    /**
     * The generated constructor throws NullPointerException on a null id, kind or points, and
     * accepts an empty points list.
     */
    public static FloorShapeResponse create(
            UUID id,
            String kind,
            @Nullable String outdoorType,
            @Nullable String name,
            boolean closed,
            @Nullable Float pathLossExponent,
            List<List<Double>> points,
            @Nullable String roomUse,
            @Nullable String color,
            @Nullable String landmarkType) {
        return new AutoValue_FloorShapeResponse(id, kind, outdoorType, name, closed, pathLossExponent, points, roomUse, color, landmarkType);
    }

}
