/*
 * Holds an immutable comparison of two fingerprints at a single resolution. It carries the
 * resolution identifier and title, the left and right fingerprint strings at that resolution, a
 * match flag, and the parameters that resolution leaves out. In JSON the list's key is
 * excluded_parameters. The nested Builder gathers the six values, and build() checks that all were
 * set before constructing. matches is a primitive boolean that cannot be null, so the builder
 * tracks whether it was set with a bit in set$0 instead of a null check. equals, hashCode and
 * toString cover all six fields.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_FingerprintResolutionComparisonResponse extends FingerprintResolutionComparisonResponse {

  private final String resolution;

  private final String title;

  private final String left;

  private final String right;

  /**
   * Taken as supplied to the builder; nothing in this class derives it from left and right.
   */
  private final boolean matches;

  private final List<FingerprintParameterReferenceResponse> excludedParameters;

  private AutoValue_FingerprintResolutionComparisonResponse(
      String resolution,
      String title,
      String left,
      String right,
      boolean matches,
      List<FingerprintParameterReferenceResponse> excludedParameters) {
    this.resolution = resolution;
    this.title = title;
    this.left = left;
    this.right = right;
    this.matches = matches;
    this.excludedParameters = excludedParameters;
  }

  @JsonProperty(value = "resolution")
  @Override
  public String resolution() {
    return resolution;
  }

  @JsonProperty(value = "title")
  @Override
  public String title() {
    return title;
  }

  @io.swagger.v3.oas.annotations.media.Schema(description =
        "The left fingerprint at this resolution.")
  @JsonProperty(value = "left")
  @Override
  public String left() {
    return left;
  }

  @io.swagger.v3.oas.annotations.media.Schema(description =
        "The right fingerprint at this resolution.")
  @JsonProperty(value = "right")
  @Override
  public String right() {
    return right;
  }

  @JsonProperty(value = "matches")
  @Override
  public boolean matches() {
    return matches;
  }

  @io.swagger.v3.oas.annotations.media.Schema(description = "Parameters this resolution leaves out.")
  @JsonProperty(value = "excluded_parameters")
  @Override
  public List<FingerprintParameterReferenceResponse> excludedParameters() {
    return excludedParameters;
  }

  @Override
  public String toString() {
    return "FingerprintResolutionComparisonResponse{"
        + "resolution=" + resolution + ", "
        + "title=" + title + ", "
        + "left=" + left + ", "
        + "right=" + right + ", "
        + "matches=" + matches + ", "
        + "excludedParameters=" + excludedParameters
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares by value against any FingerprintResolutionComparisonResponse through its accessors.
    // The excluded parameter lists must match element by element in order.
    if (o instanceof FingerprintResolutionComparisonResponse) {
      FingerprintResolutionComparisonResponse that = (FingerprintResolutionComparisonResponse) o;
      return this.resolution.equals(that.resolution())
          && this.title.equals(that.title())
          && this.left.equals(that.left())
          && this.right.equals(that.right())
          && this.matches == that.matches()
          && this.excludedParameters.equals(that.excludedParameters());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= resolution.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= left.hashCode();
    h$ *= 1000003;
    h$ ^= right.hashCode();
    h$ *= 1000003;
    // A boolean maps to 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
    // It then joins the multiply-and-XOR chain like the other fields.
    h$ ^= matches ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= excludedParameters.hashCode();
    return h$;
  }

  static final class Builder extends FingerprintResolutionComparisonResponse.Builder {
    private @Nullable String resolution;
    private @Nullable String title;
    private @Nullable String left;
    private @Nullable String right;
    private boolean matches;
    private @Nullable List<FingerprintParameterReferenceResponse> excludedParameters;
    /**
     * Bit 0 records that matches() was called. Without it, the primitive's default of false could
     * not be told apart from an explicit false.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public FingerprintResolutionComparisonResponse.Builder resolution(String resolution) {
      if (resolution == null) {
        throw new NullPointerException("Null resolution");
      }
      this.resolution = resolution;
      return this;
    }
    @Override
    public FingerprintResolutionComparisonResponse.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public FingerprintResolutionComparisonResponse.Builder left(String left) {
      if (left == null) {
        throw new NullPointerException("Null left");
      }
      this.left = left;
      return this;
    }
    @Override
    public FingerprintResolutionComparisonResponse.Builder right(String right) {
      if (right == null) {
        throw new NullPointerException("Null right");
      }
      this.right = right;
      return this;
    }
    @Override
    public FingerprintResolutionComparisonResponse.Builder matches(boolean matches) {
      this.matches = matches;
      // The bit is set even for false, so build() accepts an explicit false as a set value.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public FingerprintResolutionComparisonResponse.Builder excludedParameters(List<FingerprintParameterReferenceResponse> excludedParameters) {
      if (excludedParameters == null) {
        throw new NullPointerException("Null excludedParameters");
      }
      this.excludedParameters = excludedParameters;
      return this;
    }
    @Override
    public FingerprintResolutionComparisonResponse build() {
      // No other bit of set$0 is ever set, so set$0 != 1 holds exactly when matches() was never
      // called.
      if (set$0 != 1
          || this.resolution == null
          || this.title == null
          || this.left == null
          || this.right == null
          || this.excludedParameters == null) {
        StringBuilder missing = new StringBuilder();
        if (this.resolution == null) {
          missing.append(" resolution");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.left == null) {
          missing.append(" left");
        }
        if (this.right == null) {
          missing.append(" right");
        }
        // For example, a builder with all five reference-typed properties set but matches() never
        // called has set$0 equal to 0. It fails with "Missing required properties: matches".
        if ((set$0 & 1) == 0) {
          missing.append(" matches");
        }
        if (this.excludedParameters == null) {
          missing.append(" excludedParameters");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FingerprintResolutionComparisonResponse(
          this.resolution,
          this.title,
          this.left,
          this.right,
          this.matches,
          this.excludedParameters);
    }
  }

}
