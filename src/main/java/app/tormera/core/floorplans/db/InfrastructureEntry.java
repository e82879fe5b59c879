/*
 * One infrastructure device of a building as stored, placed on a floor.
 */
package app.tormera.core.floorplans.db;

import jakarta.annotation.Nullable;

import java.util.UUID;

public record InfrastructureEntry(UUID uuid,
                                  UUID floorId,
                                  String deviceType,
                                  @Nullable String typeLabel,
                                  String name,
                                  @Nullable String macAddress,
                                  double x,
                                  double y) {
}
