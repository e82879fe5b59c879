/*
 * Holds one fingerprint's result in the config import data as an immutable value: the fingerprint
 * string, whether it exists, whether it was seen in beacons and in probe responses, and whether
 * its parameters are known. Jackson writes it under the annotated snake_case keys. The nested
 * Builder collects the five properties, and build refuses to create an instance until all of them
 * are set. equals and hashCode cover all five in the same order.
 */
package app.tormera.core.rest.responses.dot11.monitoring.configimport;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;

final class AutoValue_FingerprintImportDataResponse extends FingerprintImportDataResponse {

  private final String fingerprint;
  private final boolean exists;
  private final boolean inBeacons;
  private final boolean inProbeResponses;
  private final boolean parametersKnown;

  /**
   * Only build calls this private constructor, after checking that fingerprint is non-null, which
   * lets equals and hashCode use that field without a null check.
   */
  private AutoValue_FingerprintImportDataResponse(
      String fingerprint,
      boolean exists,
      boolean inBeacons,
      boolean inProbeResponses,
      boolean parametersKnown) {
    this.fingerprint = fingerprint;
    this.exists = exists;
    this.inBeacons = inBeacons;
    this.inProbeResponses = inProbeResponses;
    this.parametersKnown = parametersKnown;
  }

  @Override
  @JsonProperty("fingerprint")
  public String fingerprint() {
    return fingerprint;
  }

  @Override
  @JsonProperty("exists")
  public boolean exists() {
    return exists;
  }

  @Override
  @JsonProperty("in_beacons")
  @Schema(description = "True if beacons of the BSSID had this fingerprint.")
  public boolean inBeacons() {
    return inBeacons;
  }

  @Override
  @JsonProperty("in_probe_responses")
  @Schema(description = "True if probe responses of the BSSID had this fingerprint.")
  public boolean inProbeResponses() {
    return inProbeResponses;
  }

  @Override
  @JsonProperty("parameters_known")
  @Schema(description = "False if no tap reported the parameters of the fingerprint. It can be imported, but is only compared at the high resolution.")
  public boolean parametersKnown() {
    return parametersKnown;
  }

  @Override
  public String toString() {
    // toString uses the Java property names, such as inBeacons, not the JSON keys such as
    // in_beacons.
    return "FingerprintImportDataResponse{"
        + "fingerprint=" + fingerprint + ", "
        + "exists=" + exists + ", "
        + "inBeacons=" + inBeacons + ", "
        + "inProbeResponses=" + inProbeResponses + ", "
        + "parametersKnown=" + parametersKnown
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares against any FingerprintImportDataResponse through its accessors, so equality
    // depends only on the five values, not on the concrete class.
    if (o instanceof FingerprintImportDataResponse that) {
      return this.fingerprint.equals(that.fingerprint())
          && this.exists == that.exists()
          && this.inBeacons == that.inBeacons()
          && this.inProbeResponses == that.inProbeResponses()
          && this.parametersKnown == that.parametersKnown();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and then XORs in each property, in the order equals compares them.
    // Booleans add 1231 for true and 1237 for false, as Boolean.hashCode does, so objects that are
    // equal under equals hash equally.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= fingerprint.hashCode();
    h$ *= 1000003;
    h$ ^= exists ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= inBeacons ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= inProbeResponses ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= parametersKnown ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends FingerprintImportDataResponse.Builder {
    private @Nullable String fingerprint;
    private boolean exists;
    private boolean inBeacons;
    private boolean inProbeResponses;
    private boolean parametersKnown;
    /**
     * Bits 1, 2, 4 and 8 mark exists, inBeacons, inProbeResponses and parametersKnown as set,
     * because a primitive left at false cannot otherwise be told from one set to false.
     * fingerprint is tracked by null instead.
     */
    private byte set$0;
    @Override
    public FingerprintImportDataResponse.Builder fingerprint(String fingerprint) {
      if (fingerprint == null) {
        throw new NullPointerException("Null fingerprint");
      }
      this.fingerprint = fingerprint;
      return this;
    }
    @Override
    public FingerprintImportDataResponse.Builder exists(boolean exists) {
      this.exists = exists;
      set$0 |= 1;
      return this;
    }
    @Override
    public FingerprintImportDataResponse.Builder inBeacons(boolean inBeacons) {
      this.inBeacons = inBeacons;
      set$0 |= 2;
      return this;
    }
    @Override
    public FingerprintImportDataResponse.Builder inProbeResponses(boolean inProbeResponses) {
      this.inProbeResponses = inProbeResponses;
      set$0 |= 4;
      return this;
    }
    @Override
    public FingerprintImportDataResponse.Builder parametersKnown(boolean parametersKnown) {
      this.parametersKnown = parametersKnown;
      set$0 |= 8;
      return this;
    }
    @Override
    public FingerprintImportDataResponse build() {
      // Example: if only fingerprint and inBeacons were set, set$0 is 2, and the message lists
      // exists, inProbeResponses and parametersKnown in that order.
      if (set$0 != 15
          || fingerprint == null) {
        StringBuilder missing = new StringBuilder();
        if (fingerprint == null) {
          missing.append(" fingerprint");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" exists");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" inBeacons");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" inProbeResponses");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" parametersKnown");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FingerprintImportDataResponse(
          fingerprint,
          exists,
          inBeacons,
          inProbeResponses,
          parametersKnown);
    }
  }

}
