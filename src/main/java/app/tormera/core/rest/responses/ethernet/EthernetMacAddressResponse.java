/*
 * A MAC address with its vendor, its asset and its stored context.
 */
package app.tormera.core.rest.responses.ethernet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

/**
 * Immutable value in which address is the only required property; every other property may be
 * null, for instance when no vendor prefix or asset is known.
 */
@AutoValue
public abstract class EthernetMacAddressResponse {

    @JsonProperty("address")
    public abstract String address();

    @JsonProperty("oui")
    @Nullable
    public abstract String oui();

    @JsonProperty("asset_id")
    @Nullable
    public abstract UUID assetId();

    /**
     * Boxed Boolean rather than boolean, so null can be stored as a third state, which a primitive
     * could not hold.
     */
    @JsonProperty("is_asset_active")
    @Nullable
    public abstract Boolean isAssetActive();

    @JsonProperty("context")
    @Nullable
    public abstract EthernetMacAddressContextResponse context();

    /**
     * A null address makes the generated constructor throw NullPointerException; the other four
     * arguments are stored as given, null included.
     */
    public static EthernetMacAddressResponse create(
            String address,
            @Nullable String oui,
            @Nullable UUID assetId,
            @Nullable Boolean isAssetActive,
            @Nullable EthernetMacAddressContextResponse context) {
        return new AutoValue_EthernetMacAddressResponse(address, oui, assetId, isAssetActive, context);
    }

}
