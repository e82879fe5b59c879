/*
 * Defines the request body for adding an expected fingerprint to a BSSID of a monitored WiFi
 * network. Jackson builds it through create(), which maps the JSON keys fingerprint, in_beacons
 * and in_probe_responses onto the builder and calls build(). A missing fingerprint therefore makes
 * build() throw IllegalStateException, while absent flags arrive as null.
 */
package app.tormera.core.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotEmpty;

@Schema(description = "Body for adding an expected fingerprint to a BSSID of a monitored WiFi network.")
@AutoValue
public abstract class CreateDot11MonitoredBSSIDFingerprintRequest {

    @NotEmpty
    public abstract String fingerprint();

    @Nullable
    public abstract Boolean inBeacons();

    @Nullable
    public abstract Boolean inProbeResponses();

    @JsonCreator
    public static CreateDot11MonitoredBSSIDFingerprintRequest create(
            @Schema(description = "Expected WiFi fingerprint of the access point, at the high resolution.", requiredMode = Schema.RequiredMode.REQUIRED)
            @JsonProperty("fingerprint") @NotEmpty String fingerprint,
            @Schema(description = "Whether the fingerprint is expected in beacons. Defaults to true.")
            @JsonProperty("in_beacons") @Nullable Boolean inBeacons,
            @Schema(description = "Whether the fingerprint is expected in probe responses. Defaults to true.")
            @JsonProperty("in_probe_responses") @Nullable Boolean inProbeResponses
    ) {
        // Going through the builder reuses its null check on fingerprint. No default is put in
        // place of a missing flag.
        return builder()
                .fingerprint(fingerprint)
                .inBeacons(inBeacons)
                .inProbeResponses(inProbeResponses)
                .build();
    }

    /**
     * Each call returns a new, independent builder with every property unset.
     */
    public static Builder builder() {
        return new AutoValue_CreateDot11MonitoredBSSIDFingerprintRequest.Builder();
    }

    /**
     * The nested Builder of the AutoValue_ class implements these methods. fingerprint must be set
     * before build(), and the two flags are optional.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder fingerprint(@NotEmpty String fingerprint);
        public abstract Builder inBeacons(@Nullable Boolean inBeacons);
        public abstract Builder inProbeResponses(@Nullable Boolean inProbeResponses);
        public abstract CreateDot11MonitoredBSSIDFingerprintRequest build();
    }

}
