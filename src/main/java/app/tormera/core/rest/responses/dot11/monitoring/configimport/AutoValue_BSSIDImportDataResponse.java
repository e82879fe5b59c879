/*
 * Holds one BSSID's result in the config import data as an immutable value: its MAC address
 * response, its fingerprint results, whether it exists, and whether its fingerprints were cut off
 * at the limit or could not be read. Jackson writes it out under the snake_case keys from the
 * annotations. Instances come only from the nested Builder, whose build checks that every property
 * was set before it calls the private constructor. equals and hashCode then cover all six
 * properties in the same order.
 */
package app.tormera.core.rest.responses.dot11.monitoring.configimport;

import app.tormera.core.rest.responses.dot11.Dot11MacAddressResponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_BSSIDImportDataResponse extends BSSIDImportDataResponse {

  private final Dot11MacAddressResponse bssid;
  private final List<FingerprintImportDataResponse> fingerprints;
  private final boolean exists;
  private final boolean fingerprintsLimited;
  private final int fingerprintsLimit;
  private final boolean fingerprintsUnavailable;

  /**
   * Only Builder.build calls this private constructor, and it has already rejected a null bssid or
   * fingerprints, so equals and hashCode can call methods on those fields without a null check.
   */
  private AutoValue_BSSIDImportDataResponse(
      Dot11MacAddressResponse bssid,
      List<FingerprintImportDataResponse> fingerprints,
      boolean exists,
      boolean fingerprintsLimited,
      int fingerprintsLimit,
      boolean fingerprintsUnavailable) {
    this.bssid = bssid;
    this.fingerprints = fingerprints;
    this.exists = exists;
    this.fingerprintsLimited = fingerprintsLimited;
    this.fingerprintsLimit = fingerprintsLimit;
    this.fingerprintsUnavailable = fingerprintsUnavailable;
  }

  @Override
  @JsonProperty("bssid")
  public Dot11MacAddressResponse bssid() {
    return bssid;
  }

  @Override
  @JsonProperty("fingerprints")
  public List<FingerprintImportDataResponse> fingerprints() {
    return fingerprints;
  }

  @Override
  @JsonProperty("exists")
  public boolean exists() {
    return exists;
  }

  @Override
  @JsonProperty("fingerprints_limited")
  @Schema(description = "True if the BSSID had more fingerprints in the last 24 hours than are returned.")
  public boolean fingerprintsLimited() {
    return fingerprintsLimited;
  }

  @Override
  @JsonProperty("fingerprints_limit")
  @Schema(description = "The most fingerprints that are returned for a BSSID.")
  public int fingerprintsLimit() {
    return fingerprintsLimit;
  }

  @Override
  @JsonProperty("fingerprints_unavailable")
  @Schema(description = "True if the fingerprints of the BSSID could not be read in time. None are returned then.")
  public boolean fingerprintsUnavailable() {
    return fingerprintsUnavailable;
  }

  @Override
  public String toString() {
    return "BSSIDImportDataResponse{"
        + "bssid=" + bssid + ", "
        + "fingerprints=" + fingerprints + ", "
        + "exists=" + exists + ", "
        + "fingerprintsLimited=" + fingerprintsLimited + ", "
        + "fingerprintsLimit=" + fingerprintsLimit + ", "
        + "fingerprintsUnavailable=" + fingerprintsUnavailable
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any BSSIDImportDataResponse, not only this class, and reads the other side through
    // its accessors, so two objects holding the same six values are equal whatever their concrete
    // type.
    if (o instanceof BSSIDImportDataResponse that) {
      return this.bssid.equals(that.bssid())
          && this.fingerprints.equals(that.fingerprints())
          && this.exists == that.exists()
          && this.fingerprintsLimited == that.fingerprintsLimited()
          && this.fingerprintsLimit == that.fingerprintsLimit()
          && this.fingerprintsUnavailable == that.fingerprintsUnavailable();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and XORs in the next property's hash, in
    // the same order equals compares them, so equal objects hash equally. 1231 and 1237 are what
    // Boolean.hashCode returns for true and false, and int overflow just wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= bssid.hashCode();
    h$ *= 1000003;
    h$ ^= fingerprints.hashCode();
    h$ *= 1000003;
    h$ ^= exists ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= fingerprintsLimited ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= fingerprintsLimit;
    h$ *= 1000003;
    h$ ^= fingerprintsUnavailable ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends BSSIDImportDataResponse.Builder {
    private @Nullable Dot11MacAddressResponse bssid;
    private @Nullable List<FingerprintImportDataResponse> fingerprints;
    private boolean exists;
    private boolean fingerprintsLimited;
    private int fingerprintsLimit;
    private boolean fingerprintsUnavailable;
    /**
     * Bit mask of the primitive properties that were set: 1 is exists, 2 is fingerprintsLimited, 4
     * is fingerprintsLimit and 8 is fingerprintsUnavailable. A primitive left at false or 0 looks
     * the same as one set to that value, so only these bits tell them apart; bssid and
     * fingerprints are tracked by null instead.
     */
    private byte set$0;
    @Override
    public BSSIDImportDataResponse.Builder bssid(Dot11MacAddressResponse bssid) {
      // Rejecting null here means a null bssid in build can only mean this setter was never
      // called.
      if (bssid == null) {
        throw new NullPointerException("Null bssid");
      }
      this.bssid = bssid;
      return this;
    }
    @Override
    public BSSIDImportDataResponse.Builder fingerprints(
        List<FingerprintImportDataResponse> fingerprints) {
      if (fingerprints == null) {
        throw new NullPointerException("Null fingerprints");
      }
      this.fingerprints = fingerprints;
      return this;
    }
    @Override
    public BSSIDImportDataResponse.Builder exists(boolean exists) {
      this.exists = exists;
      set$0 |= 1;
      return this;
    }
    @Override
    public BSSIDImportDataResponse.Builder fingerprintsLimited(boolean fingerprintsLimited) {
      this.fingerprintsLimited = fingerprintsLimited;
      set$0 |= 2;
      return this;
    }
    @Override
    public BSSIDImportDataResponse.Builder fingerprintsLimit(int fingerprintsLimit) {
      this.fingerprintsLimit = fingerprintsLimit;
      set$0 |= 4;
      return this;
    }
    @Override
    public BSSIDImportDataResponse.Builder fingerprintsUnavailable(boolean fingerprintsUnavailable) {
      this.fingerprintsUnavailable = fingerprintsUnavailable;
      set$0 |= 8;
      return this;
    }
    @Override
    public BSSIDImportDataResponse build() {
      // 15 means all four bits are set. Example: with bssid, fingerprints and exists set, set$0 is
      // 1, and the exception reads "Missing required properties: fingerprintsLimited
      // fingerprintsLimit fingerprintsUnavailable".
      if (set$0 != 15
          || bssid == null
          || fingerprints == null) {
        StringBuilder missing = new StringBuilder();
        if (bssid == null) {
          missing.append(" bssid");
        }
        if (fingerprints == null) {
          missing.append(" fingerprints");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" exists");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" fingerprintsLimited");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" fingerprintsLimit");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" fingerprintsUnavailable");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Setters may be called again, and the last value wins. build does not reset the builder, so
      // a second call yields an equal object.
      return new AutoValue_BSSIDImportDataResponse(
          bssid,
          fingerprints,
          exists,
          fingerprintsLimited,
          fingerprintsLimit,
          fingerprintsUnavailable);
    }
  }

}
