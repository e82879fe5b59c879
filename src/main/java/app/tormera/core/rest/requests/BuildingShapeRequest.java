/*
 * One shape of a floor layout in a building save, with its points as [x, y] pairs in meters.
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Immutable AutoValue value; every component is nullable, so a shape with any property missing
 * still deserializes.
 */
@AutoValue
public abstract class BuildingShapeRequest {

    @Nullable
    public abstract String kind();

    @Nullable
    public abstract String outdoorType();

    @Nullable
    public abstract String name();

    /**
     * Boxed Float, so an omitted exponent stays null instead of becoming 0.
     */
    @Nullable
    public abstract Float pathLossExponent();

    /**
     * Nothing here checks that each inner list holds exactly two numbers, so a reader must check
     * the length before indexing.
     */
    @Nullable
    public abstract List<List<Double>> points();

    @Nullable
    public abstract String roomUse();

    @Nullable
    public abstract String color();

    @Nullable
    public abstract String landmarkType();

    /**
     * Jackson maps outdoor_type, path_loss_exponent, room_use and landmark_type from snake_case; a
     * missing property arrives as null.
     */
    @JsonCreator
    public static BuildingShapeRequest create(
            @JsonProperty("kind") @Nullable String kind,
            @JsonProperty("outdoor_type") @Nullable String outdoorType,
            @JsonProperty("name") @Nullable String name,
            @JsonProperty("path_loss_exponent") @Nullable Float pathLossExponent,
            @JsonProperty("points") @Nullable List<List<Double>> points,
            @JsonProperty("room_use") @Nullable String roomUse,
            @JsonProperty("color") @Nullable String color,
            @JsonProperty("landmark_type") @Nullable String landmarkType) {
        return new AutoValue_BuildingShapeRequest(kind, outdoorType, name, pathLossExponent, points, roomUse, color, landmarkType);
    }

}
