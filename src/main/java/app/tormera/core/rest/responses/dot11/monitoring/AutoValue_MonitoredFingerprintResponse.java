/*
 * Holds one expected fingerprint of a monitored BSSID as an immutable value serialized by Jackson:
 * a UUID, the high-resolution fingerprint, optional medium and low variants, and three flags. A
 * nested Builder null-checks uuid and fingerprint when they are set and records in bits of set$0
 * which of the three booleans were set. Its build() calls the private constructor only when all of
 * these are present. equals and hashCode cover all seven values and treat two null medium or low
 * fingerprints as equal.
 */
package app.tormera.core.rest.responses.dot11.monitoring;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.UUID;

final class AutoValue_MonitoredFingerprintResponse extends MonitoredFingerprintResponse {

  private final UUID uuid;

  private final String fingerprint;

  /**
   * fingerprintMedium and fingerprintLow are the only fields that may be null; per the schema,
   * both are null when the fingerprint's parameters were not known.
   */
  @Nullable
  private final String fingerprintMedium;

  @Nullable
  private final String fingerprintLow;

  private final boolean inBeacons;

  private final boolean inProbeResponses;

  private final boolean parametersKnown;

  /**
   * Assigns without checks, because build() is the only caller shown and has already enforced the
   * required values.
   */
  private AutoValue_MonitoredFingerprintResponse(
      UUID uuid,
      String fingerprint,
      @Nullable String fingerprintMedium,
      @Nullable String fingerprintLow,
      boolean inBeacons,
      boolean inProbeResponses,
      boolean parametersKnown) {
    this.uuid = uuid;
    this.fingerprint = fingerprint;
    this.fingerprintMedium = fingerprintMedium;
    this.fingerprintLow = fingerprintLow;
    this.inBeacons = inBeacons;
    this.inProbeResponses = inProbeResponses;
    this.parametersKnown = parametersKnown;
  }

  @Override
  @JsonProperty("uuid")
  public UUID uuid() {
    return uuid;
  }

  @Schema(
      description = "The fingerprint at the high resolution."
  )
  @Override
  @JsonProperty("fingerprint")
  public String fingerprint() {
    return fingerprint;
  }

  @Schema(
      description = "The fingerprint at the medium resolution. Null if the parameters of the fingerprint are not known."
  )
  @Nullable
  @Override
  @JsonProperty("fingerprint_medium")
  public String fingerprintMedium() {
    return fingerprintMedium;
  }

  @Schema(
      description = "The fingerprint at the low resolution. Null if the parameters of the fingerprint are not known."
  )
  @Nullable
  @Override
  @JsonProperty("fingerprint_low")
  public String fingerprintLow() {
    return fingerprintLow;
  }

  @Schema(
      description = "True if the fingerprint is expected in beacons."
  )
  @Override
  @JsonProperty("in_beacons")
  public boolean inBeacons() {
    return inBeacons;
  }

  @Schema(
      description = "True if the fingerprint is expected in probe responses."
  )
  @Override
  @JsonProperty("in_probe_responses")
  public boolean inProbeResponses() {
    return inProbeResponses;
  }

  @Schema(
      description = "False if no tap had reported the parameters of the fingerprint when it was added. "
          + "Such a fingerprint is only compared at the high resolution, whatever the resolution of its BSSID."
  )
  @Override
  @JsonProperty("parameters_known")
  public boolean parametersKnown() {
    return parametersKnown;
  }

  @Override
  public String toString() {
    // A null medium or low fingerprint prints as the text null through string concatenation.
    return "MonitoredFingerprintResponse{"
        + "uuid=" + uuid + ", "
        + "fingerprint=" + fingerprint + ", "
        + "fingerprintMedium=" + fingerprintMedium + ", "
        + "fingerprintLow=" + fingerprintLow + ", "
        + "inBeacons=" + inBeacons + ", "
        + "inProbeResponses=" + inProbeResponses + ", "
        + "parametersKnown=" + parametersKnown
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MonitoredFingerprintResponse) {
      // Reads the other side through its accessors, so any implementation of
      // MonitoredFingerprintResponse can compare equal; the two nullable strings are matched
      // null-safely.
      MonitoredFingerprintResponse that = (MonitoredFingerprintResponse) o;
      return this.uuid.equals(that.uuid())
          && this.fingerprint.equals(that.fingerprint())
          && (this.fingerprintMedium == null ? that.fingerprintMedium() == null : this.fingerprintMedium.equals(that.fingerprintMedium()))
          && (this.fingerprintLow == null ? that.fingerprintLow() == null : this.fingerprintLow.equals(that.fingerprintLow()))
          && this.inBeacons == that.inBeacons()
          && this.inProbeResponses == that.inProbeResponses()
          && this.parametersKnown == that.parametersKnown();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same fold as the BSSID response: multiply by 1000003, then XOR in each value, with
    // 0 for a null string and 1231 or 1237 for true or false.
    int h = 1;
    h *= 1000003;
    h ^= this.uuid.hashCode();
    h *= 1000003;
    h ^= this.fingerprint.hashCode();
    h *= 1000003;
    h ^= (fingerprintMedium == null) ? 0 : this.fingerprintMedium.hashCode();
    h *= 1000003;
    h ^= (fingerprintLow == null) ? 0 : this.fingerprintLow.hashCode();
    h *= 1000003;
    h ^= this.inBeacons ? 1231 : 1237;
    h *= 1000003;
    h ^= this.inProbeResponses ? 1231 : 1237;
    h *= 1000003;
    h ^= this.parametersKnown ? 1231 : 1237;
    return h;
  }

  /**
   * Each boolean has its own bit in set$0, 1 for inBeacons, 2 for inProbeResponses and 4 for
   * parametersKnown, since a primitive field cannot show whether it was set.
   */
  static final class Builder extends MonitoredFingerprintResponse.Builder {
    private @org.jspecify.annotations.Nullable UUID uuid;
    private @org.jspecify.annotations.Nullable String fingerprint;
    private String fingerprintMedium;
    private String fingerprintLow;
    private boolean inBeacons;
    private boolean inProbeResponses;
    private boolean parametersKnown;
    private byte set$0;

    @Override
    public MonitoredFingerprintResponse.Builder uuid(UUID uuid) {
      if (uuid == null) {
        throw new NullPointerException("Null uuid");
      }
      this.uuid = uuid;
      return this;
    }

    @Override
    public MonitoredFingerprintResponse.Builder fingerprint(String fingerprint) {
      if (fingerprint == null) {
        throw new NullPointerException("Null fingerprint");
      }
      this.fingerprint = fingerprint;
      return this;
    }

    @Override
    public MonitoredFingerprintResponse.Builder fingerprintMedium(@Nullable String fingerprintMedium) {
      // No null check, so passing null or never calling this leaves the medium fingerprint null;
      // fingerprintLow below works the same way.
      this.fingerprintMedium = fingerprintMedium;
      return this;
    }

    @Override
    public MonitoredFingerprintResponse.Builder fingerprintLow(@Nullable String fingerprintLow) {
      this.fingerprintLow = fingerprintLow;
      return this;
    }

    @Override
    public MonitoredFingerprintResponse.Builder inBeacons(boolean inBeacons) {
      this.inBeacons = inBeacons;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public MonitoredFingerprintResponse.Builder inProbeResponses(boolean inProbeResponses) {
      this.inProbeResponses = inProbeResponses;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public MonitoredFingerprintResponse.Builder parametersKnown(boolean parametersKnown) {
      this.parametersKnown = parametersKnown;
      // Setting a bit a second time has no further effect, and the last value passed is kept.
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public MonitoredFingerprintResponse build() {
      // 7 is 1|2|4, so all three booleans must have been set. Example: calling inBeacons and
      // parametersKnown but not inProbeResponses leaves set$0 at 5, and build skips to the error
      // path.
      if (set$0 == 7
          && uuid != null
          && fingerprint != null) {
        return new AutoValue_MonitoredFingerprintResponse(
            this.uuid,
            this.fingerprint,
            this.fingerprintMedium,
            this.fingerprintLow,
            this.inBeacons,
            this.inProbeResponses,
            this.parametersKnown);
      }
      // Each missing name gets a leading space; with only inProbeResponses missing, the message is
      // "Missing required properties: inProbeResponses".
      StringBuilder missing = new StringBuilder();
      if (uuid == null) {
        missing.append(" uuid");
      }
      if (fingerprint == null) {
        missing.append(" fingerprint");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" inBeacons");
      }
      if ((set$0 & 2) == 0) {
        missing.append(" inProbeResponses");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" parametersKnown");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
