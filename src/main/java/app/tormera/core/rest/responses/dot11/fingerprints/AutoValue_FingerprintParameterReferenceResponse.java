/*
 * Holds an immutable pair of a parameter identifier and its display title, written to JSON under
 * the keys parameter and title. Instances are made only through the nested Builder. Its setters
 * store the values, and build() checks that both were set before it calls the private constructor.
 * equals, hashCode and toString all read the same two fields.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_FingerprintParameterReferenceResponse extends FingerprintParameterReferenceResponse {

  private final String parameter;

  private final String title;

  private AutoValue_FingerprintParameterReferenceResponse(
      String parameter,
      String title) {
    this.parameter = parameter;
    this.title = title;
  }

  @JsonProperty(value = "parameter")
  @Override
  public String parameter() {
    return parameter;
  }

  @JsonProperty(value = "title")
  @Override
  public String title() {
    return title;
  }

  @Override
  public String toString() {
    return "FingerprintParameterReferenceResponse{"
        + "parameter=" + parameter + ", "
        + "title=" + title
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any FingerprintParameterReferenceResponse, not just this class, and compares through
    // the other object's accessors. Two objects with equal parameter and title strings are
    // therefore equal whatever their concrete class.
    if (o instanceof FingerprintParameterReferenceResponse) {
      FingerprintParameterReferenceResponse that = (FingerprintParameterReferenceResponse) o;
      return this.parameter.equals(that.parameter())
          && this.title.equals(that.title());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
    // field's hash, letting int overflow wrap. The first step gives 1000003 ^
    // parameter.hashCode(), so the same two strings placed in swapped fields usually hash
    // differently.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= parameter.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    return h$;
  }

  static final class Builder extends FingerprintParameterReferenceResponse.Builder {
    private @Nullable String parameter;
    private @Nullable String title;
    Builder() {
    }
    @Override
    public FingerprintParameterReferenceResponse.Builder parameter(String parameter) {
      // Null is rejected here at once, so a null field in build() can only mean this setter was
      // never called.
      if (parameter == null) {
        throw new NullPointerException("Null parameter");
      }
      this.parameter = parameter;
      return this;
    }
    @Override
    public FingerprintParameterReferenceResponse.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public FingerprintParameterReferenceResponse build() {
      if (this.parameter == null
          || this.title == null) {
        // Names every unset property with a leading space. With only title set, the message is
        // "Missing required properties: parameter".
        StringBuilder missing = new StringBuilder();
        if (this.parameter == null) {
          missing.append(" parameter");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FingerprintParameterReferenceResponse(
          this.parameter,
          this.title);
    }
  }

}
