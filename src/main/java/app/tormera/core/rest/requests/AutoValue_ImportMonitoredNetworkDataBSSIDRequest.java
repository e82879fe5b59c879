/*
 * Holds the immutable values of one BSSID entry in an import request: a BSSID string, a required
 * list of fingerprint strings and an optional map of String keys to Integer values. The nested
 * Builder gathers these values, and build() will not create an instance until both bssid and
 * fingerprints are set, while frameTypes may stay null. The list and the map are kept as the very
 * references passed in, so later changes to them show through the accessors, equals and hashCode.
 */
package app.tormera.core.rest.requests;

import app.tormera.core.rest.constraints.MacAddress;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

final class AutoValue_ImportMonitoredNetworkDataBSSIDRequest extends ImportMonitoredNetworkDataBSSIDRequest {

  private final String bssid;

  private final @NotNull List<String> fingerprints;

  private final @Nullable Map<String, Integer> frameTypes;

  private AutoValue_ImportMonitoredNetworkDataBSSIDRequest(
      String bssid,
      @NotNull List<String> fingerprints,
      @Nullable Map<String, Integer> frameTypes) {
    this.bssid = bssid;
    this.fingerprints = fingerprints;
    this.frameTypes = frameTypes;
  }

  /**
   * The MacAddress constraint sits on this accessor. The builder checks bssid only for null, never
   * its format.
   */
  @MacAddress
  @Override
  public String bssid() {
    return bssid;
  }

  @NotNull
  @Override
  public List<String> fingerprints() {
    return fingerprints;
  }

  @Nullable
  @Override
  public Map<String, Integer> frameTypes() {
    return frameTypes;
  }

  @Override
  public String toString() {
    return "ImportMonitoredNetworkDataBSSIDRequest{"
        + "bssid=" + bssid + ", "
        + "fingerprints=" + fingerprints + ", "
        + "frameTypes=" + frameTypes
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ImportMonitoredNetworkDataBSSIDRequest) {
      ImportMonitoredNetworkDataBSSIDRequest that = (ImportMonitoredNetworkDataBSSIDRequest) o;
      // bssid and fingerprints are compared without null guards because build() guarantees both
      // are set, and only frameTypes is null-safe. List equality depends on order, so the same
      // fingerprints in another order make two requests unequal.
      return this.bssid.equals(that.bssid())
          && this.fingerprints.equals(that.fingerprints())
          && (this.frameTypes == null ? that.frameTypes() == null : this.frameTypes.equals(that.frameTypes()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR fold over bssid, fingerprints and frameTypes, in
    // that order. A null frameTypes adds 0, so the last step leaves the product unchanged.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.bssid.hashCode();
    h$ *= 1000003;
    h$ ^= this.fingerprints.hashCode();
    h$ *= 1000003;
    h$ ^= this.frameTypes == null ? 0 : this.frameTypes.hashCode();
    return h$;
  }

  static final class Builder extends ImportMonitoredNetworkDataBSSIDRequest.Builder {
    private @org.jspecify.annotations.Nullable String bssid;
    private @NotNull @org.jspecify.annotations.Nullable List<String> fingerprints;
    private Map<String, Integer> frameTypes;
    Builder() {
    }
    @Override
    public ImportMonitoredNetworkDataBSSIDRequest.Builder bssid(String bssid) {
      if (bssid == null) {
        throw new NullPointerException("Null bssid");
      }
      this.bssid = bssid;
      return this;
    }
    @Override
    public ImportMonitoredNetworkDataBSSIDRequest.Builder fingerprints(@NotNull List<String> fingerprints) {
      if (fingerprints == null) {
        throw new NullPointerException("Null fingerprints");
      }
      this.fingerprints = fingerprints;
      return this;
    }
    @Override
    public ImportMonitoredNetworkDataBSSIDRequest.Builder frameTypes(@Nullable Map<String, Integer> frameTypes) {
      this.frameTypes = frameTypes;
      return this;
    }
    @Override
    public ImportMonitoredNetworkDataBSSIDRequest build() {
      // Every missing required name is collected before the exception is thrown. With neither
      // value set, the message reads "Missing required properties: bssid fingerprints".
      if (this.bssid == null || this.fingerprints == null) {
        StringBuilder missing = new StringBuilder();
        if (this.bssid == null) {
          missing.append(" bssid");
        }
        if (this.fingerprints == null) {
          missing.append(" fingerprints");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ImportMonitoredNetworkDataBSSIDRequest(
          this.bssid,
          this.fingerprints,
          this.frameTypes);
    }
  }

}
