/*
 * One BSSID of a monitored network import: the BSSID, the fingerprints to import for it and,
 * optionally, frame type counts.
 */
package app.tormera.core.rest.requests;

import app.tormera.core.rest.constraints.MacAddress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

@AutoValue
public abstract class ImportMonitoredNetworkDataBSSIDRequest {

    @MacAddress
    public abstract String bssid();

    @NotNull
    public abstract List<String> fingerprints();

    /**
     * Frame counts keyed by frame type, read from frame_types; null when the import carries none.
     */
    @Nullable
    public abstract Map<String, Integer> frameTypes();

    @JsonCreator
    public static ImportMonitoredNetworkDataBSSIDRequest create(
            @JsonProperty("bssid") @MacAddress String bssid,
            @JsonProperty("fingerprints") @NotNull List<String> fingerprints,
            @JsonProperty("frame_types") @Nullable Map<String, Integer> frameTypes) {
        // A missing bssid or fingerprints property makes the matching setter throw
        // NullPointerException while Jackson builds the object.
        return builder()
                .bssid(bssid)
                .fingerprints(fingerprints)
                .frameTypes(frameTypes)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_ImportMonitoredNetworkDataBSSIDRequest.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder bssid(String bssid);
        public abstract Builder fingerprints(@NotNull List<String> fingerprints);
        public abstract Builder frameTypes(@Nullable Map<String, Integer> frameTypes);
        /**
         * Throws IllegalStateException when bssid or fingerprints was never set; frameTypes may
         * stay null.
         */
        public abstract ImportMonitoredNetworkDataBSSIDRequest build();
    }

}
