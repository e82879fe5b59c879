/*
 * Attachment of a tap to an infrastructure device or to a connection of a building, as stored.
 */
package app.tormera.core.floorplans.db;

import jakarta.annotation.Nullable;

import java.util.UUID;

public record TapAttachmentEntry(UUID tapUuid,
                                 String attachmentType,
                                 @Nullable UUID infrastructureId,
                                 @Nullable UUID connectionId) {
}
