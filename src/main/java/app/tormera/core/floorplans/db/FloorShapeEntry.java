/*
 * One shape of a floor's layout as stored: an outline, room, staircase, wall, outdoor area or
 * landmark, with its points in meters.
 */
package app.tormera.core.floorplans.db;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

/**
 * points holds [x, y] pairs.
 */
public record FloorShapeEntry(UUID uuid,
                              UUID floorId,
                              String kind,
                              @Nullable String outdoorType,
                              @Nullable String name,
                              boolean closed,
                              @Nullable Float pathLossExponent,
                              List<List<Double>> points,
                              @Nullable String roomUse,
                              @Nullable String color,
                              @Nullable String landmarkType) {
}
