/*
 * Holds one named field with its value on the left and right side of a comparison, either of which
 * may be null. The name is the only required value, so the Builder checks just that before calling
 * the private constructor.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

/**
 * Only name is guaranteed non-null; both sides may be absent independently.
 */
final class AutoValue_FingerprintFieldComparisonResponse extends FingerprintFieldComparisonResponse {

  private final String name;

  private final @Nullable String left;

  private final @Nullable String right;

  /**
   * Private, so instances come only from Builder.build, which ensures name is set.
   */
  private AutoValue_FingerprintFieldComparisonResponse(
      String name,
      @Nullable String left,
      @Nullable String right) {
    this.name = name;
    this.left = left;
    this.right = right;
  }

  @JsonProperty(value="name")
  @Override public String name() {
    return name;
  }

  @Schema(description = "Null if the left fingerprint does not have this field.")
  @JsonProperty(value="left")
  @Override public @Nullable String left() {
    return left;
  }

  @Schema(description = "Null if the right fingerprint does not have this field.")
  @JsonProperty(value="right")
  @Override public @Nullable String right() {
    return right;
  }

  @Override public String toString() {
    return "FingerprintFieldComparisonResponse{"
        + "name=" + name + ", "
        + "left=" + left + ", "
        + "right=" + right
        + "}";
  }

  /**
   * Compares with any FingerprintFieldComparisonResponse. left and right are compared null-safely,
   * so a field missing on both sides matches, but a field missing on one side and present on the
   * other does not.
   */
  @Override public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FingerprintFieldComparisonResponse) {
      FingerprintFieldComparisonResponse that = (FingerprintFieldComparisonResponse) o;
      return this.name.equals(that.name())
          && (this.left == null ? that.left() == null : this.left.equals(that.left()))
          && (this.right == null ? that.right() == null : this.right.equals(that.right()));
    }
    return false;
  }

  /**
   * Each step multiplies by 1000003 and XORs in the next hash, with null counting as 0. If left
   * and right are both null, the result is ((1 * 1000003 ^ name.hashCode()) * 1000003) * 1000003,
   * with int overflow wrapping.
   */
  @Override public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= (left == null) ? 0 : this.left.hashCode();
    h$ *= 1000003;
    h$ ^= (right == null) ? 0 : this.right.hashCode();
    return h$;
  }

  /**
   * left and right need no set-tracking because null is a valid final value for them.
   */
  static final class Builder extends FingerprintFieldComparisonResponse.Builder {
    private @org.jspecify.annotations.Nullable String name;
    private String left;
    private String right;
    Builder() {
    }
    @Override
    public FingerprintFieldComparisonResponse.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public FingerprintFieldComparisonResponse.Builder left(@Nullable String left) {
      this.left = left;
      return this;
    }
    @Override
    public FingerprintFieldComparisonResponse.Builder right(@Nullable String right) {
      this.right = right;
      return this;
    }
    /**
     * A builder with only left and right set throws IllegalStateException with the message
     * "Missing required properties: name".
     */
    @Override
    public FingerprintFieldComparisonResponse build() {
      if (this.name == null) {
        String missing = " name";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FingerprintFieldComparisonResponse(
          this.name,
          this.left,
          this.right);
    }
  }

}
