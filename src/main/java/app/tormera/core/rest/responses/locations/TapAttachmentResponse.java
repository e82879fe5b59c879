/*
 * Attachment of a tap to an infrastructure device or to a connection.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

/**
 * Immutable AutoValue type. The type is a free string, and nothing here checks it against which of
 * the two ids is set.
 */
@AutoValue
public abstract class TapAttachmentResponse {

    @JsonProperty("type")
    public abstract String type();

    /**
     * Both ids are nullable and independent, so any combination of set and unset, including
     * neither, is accepted.
     */
    @JsonProperty("infrastructure_id")
    @Nullable
    public abstract UUID infrastructureId();

    @JsonProperty("connection_id")
    @Nullable
    public abstract UUID connectionId();

    public static TapAttachmentResponse create(
            String type,
            @Nullable UUID infrastructureId,
            @Nullable UUID connectionId) {
        // Rejects a null type. Either id may be null.
        return new AutoValue_TapAttachmentResponse(type, infrastructureId, connectionId);
    }

}
