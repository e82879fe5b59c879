/*
 * One connection between two infrastructure devices of a building as stored.
 */
package app.tormera.core.floorplans.db;

import jakarta.annotation.Nullable;

import java.util.UUID;

public record ConnectionEntry(UUID uuid,
                              UUID infrastructureAId,
                              UUID infrastructureBId,
                              @Nullable Integer speedMbps) {
}
