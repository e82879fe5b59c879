/*
 * Attachment of a tap to an infrastructure device or to a connection in a building save.
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

@AutoValue
public abstract class TapAttachmentRequest {

    /**
     * A free string; nothing here ties its value to which of the two IDs is set.
     */
    @Nullable
    public abstract String type();

    /**
     * Both IDs are nullable and independent, so an attachment may carry either, both or neither.
     */
    @Nullable
    public abstract UUID infrastructureId();

    @Nullable
    public abstract UUID connectionId();

    /**
     * Jackson maps infrastructure_id and connection_id from snake_case; a missing property arrives
     * as null.
     */
    @JsonCreator
    public static TapAttachmentRequest create(
            @JsonProperty("type") @Nullable String type,
            @JsonProperty("infrastructure_id") @Nullable UUID infrastructureId,
            @JsonProperty("connection_id") @Nullable UUID connectionId) {
        return new AutoValue_TapAttachmentRequest(type, infrastructureId, connectionId);
    }

}
