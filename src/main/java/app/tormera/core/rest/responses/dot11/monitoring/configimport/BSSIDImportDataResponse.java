/*
 * One BSSID of the config import data, with the fingerprints it had and whether they were cut
 * off at the limit or could not be read.
 */
package app.tormera.core.rest.responses.dot11.monitoring.configimport;

import app.tormera.core.rest.responses.dot11.Dot11MacAddressResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@AutoValue
public abstract class BSSIDImportDataResponse {

    /**
     * A required address object; null is rejected by its setter.
     */
    @JsonProperty("bssid")
    public abstract Dot11MacAddressResponse bssid();

    /**
     * Required, so a BSSID without fingerprints needs an empty list, because null is rejected.
     */
    @JsonProperty("fingerprints")
    public abstract List<FingerprintImportDataResponse> fingerprints();

    @JsonProperty("exists")
    public abstract boolean exists();

    /**
     * With a limit of 10 and 14 fingerprints in the window, the list holds at most 10 and this
     * flag is true.
     */
    @JsonProperty("fingerprints_limited")
    @Schema(description = "True if the BSSID had more fingerprints in the last 24 hours than are returned.")
    public abstract boolean fingerprintsLimited();

    @JsonProperty("fingerprints_limit")
    @Schema(description = "The most fingerprints that are returned for a BSSID.")
    public abstract int fingerprintsLimit();

    /**
     * When this flag is true no fingerprints are returned, so fingerprints must then be an empty
     * list, because the property cannot be null.
     */
    @JsonProperty("fingerprints_unavailable")
    @Schema(description = "True if the fingerprints of the BSSID could not be read in time. None are returned then.")
    public abstract boolean fingerprintsUnavailable();

    /**
     * Routes through the builder rather than the generated constructor. The result is the same
     * value either way.
     */
    public static BSSIDImportDataResponse create(Dot11MacAddressResponse bssid,
                                                 List<FingerprintImportDataResponse> fingerprints,
                                                 boolean exists,
                                                 boolean fingerprintsLimited,
                                                 int fingerprintsLimit,
                                                 boolean fingerprintsUnavailable) {
        // All six properties are set here, so build() cannot fail for a missing value. A null
        // bssid or fingerprints list still throws in its setter.
        return builder()
                .bssid(bssid)
                .fingerprints(fingerprints)
                .exists(exists)
                .fingerprintsLimited(fingerprintsLimited)
                .fingerprintsLimit(fingerprintsLimit)
                .fingerprintsUnavailable(fingerprintsUnavailable)
                .build();
    }

    /**
     * Starts an empty builder with no defaults. Every property, including the three booleans and
     * the int, must be set before build(), or it throws an IllegalStateException.
     */
    public static Builder builder() {
        return new AutoValue_BSSIDImportDataResponse.Builder();
    }

    /**
     * Each setter returns the builder for chaining, and a repeated call overwrites the earlier
     * value.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder bssid(Dot11MacAddressResponse bssid);
        public abstract Builder fingerprints(List<FingerprintImportDataResponse> fingerprints);
        public abstract Builder exists(boolean exists);
        public abstract Builder fingerprintsLimited(boolean fingerprintsLimited);
        public abstract Builder fingerprintsLimit(int fingerprintsLimit);
        public abstract Builder fingerprintsUnavailable(boolean fingerprintsUnavailable);
        public abstract BSSIDImportDataResponse build();
    }

}
