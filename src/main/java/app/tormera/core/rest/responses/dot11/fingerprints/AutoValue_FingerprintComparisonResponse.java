/*
 * Holds one immutable comparison of two fingerprints, a left and a right, for a REST response. It
 * carries both fingerprint strings, whether each side's parameters are known, the per-parameter
 * and per-resolution comparison lists, and an optional shareable text. Instances are made only
 * through the nested Builder: its build method checks that every required property was set and
 * then calls the private constructor, so left, right and both lists are never null in a built
 * object. Jackson writes each accessor under its snake_case JsonProperty key, and equals, hashCode
 * and toString cover all seven values in one fixed order.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Implements the accessors of FingerprintComparisonResponse over final fields, so a built object
 * cannot be changed through its own methods.
 */
final class AutoValue_FingerprintComparisonResponse extends FingerprintComparisonResponse {

  private final String left;

  private final String right;

  private final boolean leftParametersKnown;

  private final boolean rightParametersKnown;

  private final List<FingerprintParameterComparisonResponse> parameters;

  private final List<FingerprintResolutionComparisonResponse> resolutions;

  /**
   * The only reference field that may be null, and the only one that build does not check.
   */
  private final @Nullable String shareable;

  /**
   * Private, so Builder.build is the only caller and its checks always run first; the list
   * references are stored exactly as the builder received them.
   */
  private AutoValue_FingerprintComparisonResponse(
      String left,
      String right,
      boolean leftParametersKnown,
      boolean rightParametersKnown,
      List<FingerprintParameterComparisonResponse> parameters,
      List<FingerprintResolutionComparisonResponse> resolutions,
      @Nullable String shareable) {
    this.left = left;
    this.right = right;
    this.leftParametersKnown = leftParametersKnown;
    this.rightParametersKnown = rightParametersKnown;
    this.parameters = parameters;
    this.resolutions = resolutions;
    this.shareable = shareable;
  }

  @JsonProperty(value="left")
  @Override public String left() {
    return left;
  }

  @JsonProperty(value="right")
  @Override public String right() {
    return right;
  }

  @Schema(description = "False if none of the selected taps reported the parameters of the left fingerprint.")
  @JsonProperty(value="left_parameters_known")
  @Override public boolean leftParametersKnown() {
    return leftParametersKnown;
  }

  @Schema(description = "False if none of the selected taps reported the parameters of the right fingerprint.")
  @JsonProperty(value="right_parameters_known")
  @Override public boolean rightParametersKnown() {
    return rightParametersKnown;
  }

  @Schema(description = "All parameters in the order they are hashed. Empty unless the parameters of both fingerprints are known.")
  @JsonProperty(value="parameters")
  @Override public List<FingerprintParameterComparisonResponse> parameters() {
    return parameters;
  }

  @Schema(description = "Empty unless the parameters of both fingerprints are known.")
  @JsonProperty(value="resolutions")
  @Override public List<FingerprintResolutionComparisonResponse> resolutions() {
    return resolutions;
  }

  @Schema(description = "Both fingerprints with their parameter values in the order they are hashed, one line of text each, to pass on, for example to support. Null unless the parameters of both fingerprints are known.")
  @JsonProperty(value="shareable")
  @Override public @Nullable String shareable() {
    return shareable;
  }

  @Override public String toString() {
    return "FingerprintComparisonResponse{"
        + "left=" + left + ", "
        + "right=" + right + ", "
        + "leftParametersKnown=" + leftParametersKnown + ", "
        + "rightParametersKnown=" + rightParametersKnown + ", "
        + "parameters=" + parameters + ", "
        + "resolutions=" + resolutions + ", "
        + "shareable=" + shareable
        + "}";
  }

  /**
   * Accepts any FingerprintComparisonResponse, not only this class, and reads the other object
   * through its accessors. The required fields are compared without null checks because build
   * rules out null for them. The shareable text is compared so that two nulls count as equal and
   * null against text does not.
   */
  @Override public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FingerprintComparisonResponse) {
      FingerprintComparisonResponse that = (FingerprintComparisonResponse) o;
      return this.left.equals(that.left())
          && this.right.equals(that.right())
          && this.leftParametersKnown == that.leftParametersKnown()
          && this.rightParametersKnown == that.rightParametersKnown()
          && this.parameters.equals(that.parameters())
          && this.resolutions.equals(that.resolutions())
          && (this.shareable == null ? that.shareable() == null : this.shareable.equals(that.shareable()));
    }
    return false;
  }

  /**
   * Starts at 1 and, for each field in the order equals uses, multiplies by 1000003 and then XORs
   * in that field's hash; int overflow simply wraps. The booleans contribute 1231 or 1237, as
   * Boolean.hashCode does, and a null shareable contributes 0, so for that field the last step is
   * just h$ * 1000003.
   */
  @Override public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.left.hashCode();
    h$ *= 1000003;
    h$ ^= this.right.hashCode();
    h$ *= 1000003;
    h$ ^= this.leftParametersKnown ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.rightParametersKnown ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.parameters.hashCode();
    h$ *= 1000003;
    h$ ^= this.resolutions.hashCode();
    h$ *= 1000003;
    h$ ^= (shareable == null) ? 0 : this.shareable.hashCode();
    return h$;
  }

  /**
   * Collects values in mutable fields that stay null until set; the setters for required
   * references throw NullPointerException at once rather than waiting for build.
   */
  static final class Builder extends FingerprintComparisonResponse.Builder {
    private @org.jspecify.annotations.Nullable String left;
    private @org.jspecify.annotations.Nullable String right;
    private boolean leftParametersKnown;
    private boolean rightParametersKnown;
    private @org.jspecify.annotations.Nullable List<FingerprintParameterComparisonResponse> parameters;
    private @org.jspecify.annotations.Nullable List<FingerprintResolutionComparisonResponse> resolutions;
    private String shareable;
    /**
     * Bit 1 records that leftParametersKnown was called and bit 2 records rightParametersKnown.
     * The mask is needed because an unset boolean field already reads false and looks like a real
     * value.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public FingerprintComparisonResponse.Builder left(String left) {
      if (left == null) {
        throw new NullPointerException("Null left");
      }
      this.left = left;
      return this;
    }
    @Override
    public FingerprintComparisonResponse.Builder right(String right) {
      if (right == null) {
        throw new NullPointerException("Null right");
      }
      this.right = right;
      return this;
    }
    @Override
    public FingerprintComparisonResponse.Builder leftParametersKnown(boolean leftParametersKnown) {
      this.leftParametersKnown = leftParametersKnown;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public FingerprintComparisonResponse.Builder rightParametersKnown(boolean rightParametersKnown) {
      this.rightParametersKnown = rightParametersKnown;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public FingerprintComparisonResponse.Builder parameters(List<FingerprintParameterComparisonResponse> parameters) {
      if (parameters == null) {
        throw new NullPointerException("Null parameters");
      }
      this.parameters = parameters;
      return this;
    }
    @Override
    public FingerprintComparisonResponse.Builder resolutions(List<FingerprintResolutionComparisonResponse> resolutions) {
      if (resolutions == null) {
        throw new NullPointerException("Null resolutions");
      }
      this.resolutions = resolutions;
      return this;
    }
    /**
     * Optional: if it is never called, shareable stays null, and passing null is allowed.
     */
    @Override
    public FingerprintComparisonResponse.Builder shareable(@Nullable String shareable) {
      this.shareable = shareable;
      return this;
    }
    @Override
    public FingerprintComparisonResponse build() {
      // Both booleans must have been set, so set$0 must equal 3. If only leftParametersKnown was
      // called, set$0 is 1 and the build fails even when every other value is present.
      if (set$0 != 3
          || this.left == null
          || this.right == null
          || this.parameters == null
          || this.resolutions == null) {
        // Names every missing property in declaration order, each with a leading space. If left
        // and rightParametersKnown are missing, the message is "Missing required properties: left
        // rightParametersKnown".
        StringBuilder missing = new StringBuilder();
        if (this.left == null) {
          missing.append(" left");
        }
        if (this.right == null) {
          missing.append(" right");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" leftParametersKnown");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" rightParametersKnown");
        }
        if (this.parameters == null) {
          missing.append(" parameters");
        }
        if (this.resolutions == null) {
          missing.append(" resolutions");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // build does not reset the builder, so calling it again returns a new, equal instance built
      // from the same values.
      return new AutoValue_FingerprintComparisonResponse(
          this.left,
          this.right,
          this.leftParametersKnown,
          this.rightParametersKnown,
          this.parameters,
          this.resolutions,
          this.shareable);
    }
  }

}
