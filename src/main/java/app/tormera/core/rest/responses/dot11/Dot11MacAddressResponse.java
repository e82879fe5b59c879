/*
 * An 802.11 MAC address with its vendor and its stored context.
 */
package app.tormera.core.rest.responses.dot11;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

/**
 * An immutable AutoValue value; only address must be non-null.
 */
@AutoValue
public abstract class Dot11MacAddressResponse {

    @JsonProperty("address")
    public abstract String address();

    @JsonProperty("oui")
    @Nullable
    public abstract String oui();

    /**
     * Boxed and nullable, so it has three states: true, false, or null when randomization was not
     * determined.
     */
    @JsonProperty("is_randomized")
    @Nullable
    public abstract Boolean isRandomized();

    @JsonProperty("context")
    @Nullable
    public abstract Dot11MacAddressContextResponse context();

    /**
     * Passing null for context serializes as "context": null, meaning no context was stored for
     * the address.
     */
    public static Dot11MacAddressResponse create(
            String address,
            @Nullable String oui,
            @Nullable Boolean isRandomized,
            @Nullable Dot11MacAddressContextResponse context) {
        return new AutoValue_Dot11MacAddressResponse(address, oui, isRandomized, context);
    }

}
