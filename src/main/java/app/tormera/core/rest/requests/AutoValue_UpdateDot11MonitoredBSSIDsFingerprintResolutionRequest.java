/*
 * Holds the immutable values of a request that sets one fingerprint resolution for a list of
 * monitored BSSIDs, identified by UUID. Both properties are required: the Builder's setters reject
 * null, and build() reports whichever are still unset. The UUID list is stored as passed in, so
 * later changes to it show through bssids(), equals and hashCode.
 */
package app.tormera.core.rest.requests;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

final class AutoValue_UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest extends UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest {

  private final @NotNull List<UUID> bssids;

  private final @NotEmpty String resolution;

  private AutoValue_UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest(
      @NotNull List<UUID> bssids,
      @NotEmpty String resolution) {
    this.bssids = bssids;
    this.resolution = resolution;
  }

  @NotNull
  @Override
  public List<UUID> bssids() {
    return bssids;
  }

  @NotEmpty
  @Override
  public String resolution() {
    return resolution;
  }

  @Override
  public String toString() {
    return "UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest{"
        + "bssids=" + bssids + ", "
        + "resolution=" + resolution
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest) {
      UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest that = (UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest) o;
      // Neither field needs a null guard, since build() guarantees both. The list comparison
      // depends on order, so the same UUIDs in another order make two requests unequal.
      return this.bssids.equals(that.bssids())
          && this.resolution.equals(that.resolution());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts from 1 and, for bssids and then resolution, multiplies by 1000003 and XORs in that
    // field's hash. Swapping the two steps would give different values for the same data.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.bssids.hashCode();
    h$ *= 1000003;
    h$ ^= this.resolution.hashCode();
    return h$;
  }

  static final class Builder extends UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest.Builder {
    private @NotNull @Nullable List<UUID> bssids;
    private @NotEmpty @Nullable String resolution;
    Builder() {
    }
    @Override
    public UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest.Builder bssids(@NotNull List<UUID> bssids) {
      // The setter fails fast on null. An empty list is accepted here and passed on to build()
      // unchanged.
      if (bssids == null) {
        throw new NullPointerException("Null bssids");
      }
      this.bssids = bssids;
      return this;
    }
    @Override
    public UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest.Builder resolution(@NotEmpty String resolution) {
      if (resolution == null) {
        throw new NullPointerException("Null resolution");
      }
      this.resolution = resolution;
      return this;
    }
    @Override
    public UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest build() {
      // Both names are checked so that one exception lists every gap. With only bssids set, the
      // message reads "Missing required properties: resolution".
      if (this.bssids == null || this.resolution == null) {
        StringBuilder missing = new StringBuilder();
        if (this.bssids == null) {
          missing.append(" bssids");
        }
        if (this.resolution == null) {
          missing.append(" resolution");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_UpdateDot11MonitoredBSSIDsFingerprintResolutionRequest(
          this.bssids,
          this.resolution);
    }
  }

}
