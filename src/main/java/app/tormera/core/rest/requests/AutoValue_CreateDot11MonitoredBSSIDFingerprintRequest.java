/*
 * Holds the immutable values of a request that adds an expected fingerprint: a required
 * fingerprint string and two optional Boolean flags. The only way to create an instance is through
 * the nested Builder, whose chained setters collect values and whose build() passes them to the
 * private constructor. equals, hashCode and toString cover all three fields, and a null flag
 * counts as its own value, distinct from false.
 */
package app.tormera.core.rest.requests;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotEmpty;

final class AutoValue_CreateDot11MonitoredBSSIDFingerprintRequest extends CreateDot11MonitoredBSSIDFingerprintRequest {

  private final @NotEmpty String fingerprint;

  private final @Nullable Boolean inBeacons;

  private final @Nullable Boolean inProbeResponses;

  private AutoValue_CreateDot11MonitoredBSSIDFingerprintRequest(
      @NotEmpty String fingerprint,
      @Nullable Boolean inBeacons,
      @Nullable Boolean inProbeResponses) {
    this.fingerprint = fingerprint;
    this.inBeacons = inBeacons;
    this.inProbeResponses = inProbeResponses;
  }

  @NotEmpty
  @Override
  public String fingerprint() {
    return fingerprint;
  }

  @Nullable
  @Override
  public Boolean inBeacons() {
    return inBeacons;
  }

  @Nullable
  @Override
  public Boolean inProbeResponses() {
    return inProbeResponses;
  }

  @Override
  public String toString() {
    return "CreateDot11MonitoredBSSIDFingerprintRequest{"
        + "fingerprint=" + fingerprint + ", "
        + "inBeacons=" + inBeacons + ", "
        + "inProbeResponses=" + inProbeResponses
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CreateDot11MonitoredBSSIDFingerprintRequest) {
      CreateDot11MonitoredBSSIDFingerprintRequest that = (CreateDot11MonitoredBSSIDFingerprintRequest) o;
      // The other side is read through its accessors, so any
      // CreateDot11MonitoredBSSIDFingerprintRequest can match. fingerprint needs no null guard
      // because build() never lets it be null. Each flag is compared null-safely, so null matches
      // only null.
      return this.fingerprint.equals(that.fingerprint())
          && (this.inBeacons == null ? that.inBeacons() == null : this.inBeacons.equals(that.inBeacons()))
          && (this.inProbeResponses == null ? that.inProbeResponses() == null : this.inProbeResponses.equals(that.inProbeResponses()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in, in declaration order, by multiplying by 1000003 and then XOR-ing.
    // With fingerprint hash f and both flags null, the result is ((1000003 ^ f) * 1000003) *
    // 1000003, wrapping on int overflow. A TRUE flag adds 1231 and FALSE adds 1237, so null, false
    // and true hash apart.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.fingerprint.hashCode();
    h$ *= 1000003;
    h$ ^= this.inBeacons == null ? 0 : this.inBeacons.hashCode();
    h$ *= 1000003;
    h$ ^= this.inProbeResponses == null ? 0 : this.inProbeResponses.hashCode();
    return h$;
  }

  static final class Builder extends CreateDot11MonitoredBSSIDFingerprintRequest.Builder {
    private @NotEmpty @org.jspecify.annotations.Nullable String fingerprint;
    private Boolean inBeacons;
    private Boolean inProbeResponses;
    Builder() {
    }
    @Override
    public CreateDot11MonitoredBSSIDFingerprintRequest.Builder fingerprint(@NotEmpty String fingerprint) {
      // Null is rejected here, so the failure points at this setter. An empty string still passes.
      if (fingerprint == null) {
        throw new NullPointerException("Null fingerprint");
      }
      this.fingerprint = fingerprint;
      return this;
    }
    @Override
    public CreateDot11MonitoredBSSIDFingerprintRequest.Builder inBeacons(@Nullable Boolean inBeacons) {
      this.inBeacons = inBeacons;
      return this;
    }
    @Override
    public CreateDot11MonitoredBSSIDFingerprintRequest.Builder inProbeResponses(@Nullable Boolean inProbeResponses) {
      this.inProbeResponses = inProbeResponses;
      return this;
    }
    @Override
    public CreateDot11MonitoredBSSIDFingerprintRequest build() {
      // fingerprint is the only required property, and the two flags may reach the instance as
      // null.
      if (this.fingerprint == null) {
        String missing = " fingerprint";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CreateDot11MonitoredBSSIDFingerprintRequest(
          this.fingerprint,
          this.inBeacons,
          this.inProbeResponses);
    }
  }

}
