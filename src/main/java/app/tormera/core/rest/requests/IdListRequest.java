/*
 * Request body carrying a list of numeric IDs, for example of records to delete. Jackson builds
 * it through create().
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

@AutoValue
public abstract class IdListRequest {

    @Nullable
    @JsonProperty("ids")
    public abstract List<Long> ids();

    @JsonCreator
    public static IdListRequest create(@JsonProperty("ids") @Nullable List<Long> ids) {
        return new AutoValue_IdListRequest(ids);
    }

}
