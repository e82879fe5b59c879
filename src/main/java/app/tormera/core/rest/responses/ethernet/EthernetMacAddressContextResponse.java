/*
 * The context a user stored for a MAC address.
 */
package app.tormera.core.rest.responses.ethernet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

/**
 * Immutable value in which only name is required; description and notes may be null.
 */
@AutoValue
public abstract class EthernetMacAddressContextResponse {

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonProperty("notes")
    @Nullable
    public abstract String notes();

    /**
     * A null name makes the generated constructor throw NullPointerException, while a null
     * description or notes is stored and returned as null.
     */
    public static EthernetMacAddressContextResponse create(
            String name,
            @Nullable String description,
            @Nullable String notes) {
        return new AutoValue_EthernetMacAddressContextResponse(name, description, notes);
    }

}
