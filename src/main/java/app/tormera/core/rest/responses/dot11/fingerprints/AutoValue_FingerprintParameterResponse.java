/*
 * Holds an immutable description of one fingerprint parameter: its identifier, title, hexadecimal
 * value, an optional readable summary and a list of decoded fields. These are written to JSON
 * under parameter, title, value, summary and fields. The nested Builder collects the values, and
 * its build() demands every property except summary before handing them to the private
 * constructor. The setters reject null and build() rejects unset properties, so in a built
 * instance only summary can be null. For that reason equals, hashCode and toString handle a null
 * summary, while they read the other four fields directly.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

final class AutoValue_FingerprintParameterResponse extends FingerprintParameterResponse {

  private final String parameter;

  private final String title;

  private final String value;

  /**
   * The one optional property. It stays null when the builder's summary() is never called or is
   * passed null.
   */
  private final @Nullable String summary;

  private final List<FingerprintFieldResponse> fields;

  private AutoValue_FingerprintParameterResponse(
      String parameter,
      String title,
      String value,
      @Nullable String summary,
      List<FingerprintFieldResponse> fields) {
    this.parameter = parameter;
    this.title = title;
    this.value = value;
    this.summary = summary;
    this.fields = fields;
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

  @io.swagger.v3.oas.annotations.media.Schema(description =
        "The bytes of the parameter as they are hashed, in hexadecimal.")
  @JsonProperty(value = "value")
  @Override
  public String value() {
    return value;
  }

  @io.swagger.v3.oas.annotations.media.Schema(description =
        "The value in readable form, for parameters that have one.")
  @JsonProperty(value = "summary")
  @Override
  public @Nullable String summary() {
    return summary;
  }

  @io.swagger.v3.oas.annotations.media.Schema(description = "The fields decoded from the value.")
  @JsonProperty(value = "fields")
  @Override
  public List<FingerprintFieldResponse> fields() {
    return fields;
  }

  @Override
  public String toString() {
    return "FingerprintParameterResponse{"
        + "parameter=" + parameter + ", "
        + "title=" + title + ", "
        + "value=" + value + ", "
        + "summary=" + summary + ", "
        + "fields=" + fields
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Equality is by value against any FingerprintParameterResponse, read through its accessors.
    // summary is compared null-safely, so two null summaries count as equal. The fields lists must
    // hold equal elements in the same order.
    if (o instanceof FingerprintParameterResponse) {
      FingerprintParameterResponse that = (FingerprintParameterResponse) o;
      return this.parameter.equals(that.parameter())
          && this.title.equals(that.title())
          && this.value.equals(that.value())
          && (this.summary == null ? that.summary() == null : this.summary.equals(that.summary()))
          && this.fields.equals(that.fields());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= parameter.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= value.hashCode();
    h$ *= 1000003;
    // A null summary contributes 0 to the chain. The multiply by 1000003 before fields still keeps
    // each field's position in the result.
    h$ ^= (summary == null) ? 0 : summary.hashCode();
    h$ *= 1000003;
    h$ ^= fields.hashCode();
    return h$;
  }

  static final class Builder extends FingerprintParameterResponse.Builder {
    private @org.jspecify.annotations.Nullable String parameter;
    private @org.jspecify.annotations.Nullable String title;
    private @org.jspecify.annotations.Nullable String value;
    private String summary;
    private @org.jspecify.annotations.Nullable List<FingerprintFieldResponse> fields;
    Builder() {
    }
    @Override
    public FingerprintParameterResponse.Builder parameter(String parameter) {
      if (parameter == null) {
        throw new NullPointerException("Null parameter");
      }
      this.parameter = parameter;
      return this;
    }
    @Override
    public FingerprintParameterResponse.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public FingerprintParameterResponse.Builder value(String value) {
      if (value == null) {
        throw new NullPointerException("Null value");
      }
      this.value = value;
      return this;
    }
    /**
     * Unlike the other setters, this one has no null check because summary is optional. Calling it
     * with null after a value clears the earlier value.
     */
    @Override
    public FingerprintParameterResponse.Builder summary(@Nullable String summary) {
      this.summary = summary;
      return this;
    }
    @Override
    public FingerprintParameterResponse.Builder fields(List<FingerprintFieldResponse> fields) {
      if (fields == null) {
        throw new NullPointerException("Null fields");
      }
      this.fields = fields;
      return this;
    }
    @Override
    public FingerprintParameterResponse build() {
      // summary is left out of this check, so a builder that never sets it still builds.
      if (this.parameter == null
          || this.title == null
          || this.value == null
          || this.fields == null) {
        // Names are appended in declaration order. For example, with parameter and fields set but
        // title and value not, the message reads "Missing required properties: title value".
        StringBuilder missing = new StringBuilder();
        if (this.parameter == null) {
          missing.append(" parameter");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.value == null) {
          missing.append(" value");
        }
        if (this.fields == null) {
          missing.append(" fields");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_FingerprintParameterResponse(
          this.parameter,
          this.title,
          this.value,
          this.summary,
          this.fields);
    }
  }

}
