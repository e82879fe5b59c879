/*
 * A MAC address as the web interface links it: the address with its OUI vendor, whether the
 * selected taps recorded it as an access point, and the context a user stored for it.
 */
package app.tormera.core.rest.responses.dot11;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

@AutoValue
public abstract class Dot11MacLinkMetadataResponse {

    @JsonProperty("address")
    public abstract String address();

    @JsonProperty("oui")
    @Nullable
    public abstract String oui();

    @JsonProperty("is_access_point")
    public abstract boolean isAccessPoint();

    @JsonProperty("context")
    @Nullable
    public abstract Dot11MacAddressContextResponse context();

    public static Dot11MacLinkMetadataResponse create(String address,
                                                      @Nullable String oui,
                                                      boolean isAccessPoint,
                                                      @Nullable Dot11MacAddressContextResponse context) {
        return new AutoValue_Dot11MacLinkMetadataResponse(address, oui, isAccessPoint, context);
    }

}
