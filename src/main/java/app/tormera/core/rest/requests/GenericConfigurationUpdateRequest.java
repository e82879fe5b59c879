/*
 * Request body of a configuration update: the changed registry keys and their new values, wrapped
 * in a change field. Jackson builds it through create().
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.validation.constraints.NotNull;

import java.util.Map;

@AutoValue
public abstract class GenericConfigurationUpdateRequest {

    @JsonProperty("change")
    public abstract Map<String, Object> change();

    @JsonCreator
    public static GenericConfigurationUpdateRequest create(@JsonProperty("change") @NotNull Map<String, Object> change) {
        return new AutoValue_GenericConfigurationUpdateRequest(change);
    }

}
