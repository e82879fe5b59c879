/*
 * Holds an immutable fingerprint at one resolution, with the resolution identifier, its title and
 * the parameters that resolution excludes. These are written to JSON under resolution, title,
 * fingerprint and excluded_parameters. The nested Builder requires all four properties. Its
 * setters throw NullPointerException on null, so a bad value fails where it is passed. build()
 * then throws IllegalStateException naming each property never set. equals and hashCode combine
 * all four fields, so two responses for the same resolution differ if either their fingerprint
 * strings or their excluded lists differ.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_FingerprintResolutionResponse extends FingerprintResolutionResponse {

  private final String resolution;

  private final String title;

  private final String fingerprint;

  /**
   * May be empty but never null in a built instance. equals compares it by content and order.
   */
  private final List<FingerprintParameterReferenceResponse> excludedParameters;

  private AutoValue_FingerprintResolutionResponse(
      String resolution,
      String title,
      String fingerprint,
      List<FingerprintParameterReferenceResponse> excludedParameters) {
    this.resolution = resolution;
    this.title = title;
    this.fingerprint = fingerprint;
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
        "The fingerprint at this resolution. At the HIGH resolution, it is the fingerprint itself.")
  @JsonProperty(value = "fingerprint")
  @Override
  public String fingerprint() {
    return fingerprint;
  }

  @io.swagger.v3.oas.annotations.media.Schema(description = "Parameters this resolution leaves out.")
  @JsonProperty(value = "excluded_parameters")
  @Override
  public List<FingerprintParameterReferenceResponse> excludedParameters() {
    return excludedParameters;
  }

  @Override
  public String toString() {
    return "FingerprintResolutionResponse{"
        + "resolution=" + resolution + ", "
        + "title=" + title + ", "
        + "fingerprint=" + fingerprint + ", "
        + "excludedParameters=" + excludedParameters
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares by value against any FingerprintResolutionResponse, using the other object's
    // accessors rather than its fields.
    if (o instanceof FingerprintResolutionResponse) {
      FingerprintResolutionResponse that = (FingerprintResolutionResponse) o;
      return this.resolution.equals(that.resolution())
          && this.title.equals(that.title())
          && this.fingerprint.equals(that.fingerprint())
          && this.excludedParameters.equals(that.excludedParameters());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Four rounds of multiplying by 1000003 and XORing in the next field's hash. Changing the
    // field order changes the numbers produced, but the result stays consistent with equals as
    // long as the same four fields take part.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= resolution.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= fingerprint.hashCode();
    h$ *= 1000003;
    h$ ^= excludedParameters.hashCode();
    return h$;
  }

  static final class Builder extends FingerprintResolutionResponse.Builder {
    private @Nullable String resolution;
    private @Nullable String title;
    private @Nullable String fingerprint;
    private @Nullable List<FingerprintParameterReferenceResponse> excludedParameters;
    Builder() {
    }
    @Override
    public FingerprintResolutionResponse.Builder resolution(String resolution) {
      if (resolution == null) {
        throw new NullPointerException("Null resolution");
      }
      this.resolution = resolution;
      return this;
    }
    @Override
    public FingerprintResolutionResponse.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public FingerprintResolutionResponse.Builder fingerprint(String fingerprint) {
      // Rejecting null here means build() only has to detect setters that were never called.
      if (fingerprint == null) {
        throw new NullPointerException("Null fingerprint");
      }
      this.fingerprint = fingerprint;
      return this;
    }
    @Override
    public FingerprintResolutionResponse.Builder excludedParameters(List<FingerprintParameterReferenceResponse> excludedParameters) {
      if (excludedParameters == null) {
        throw new NullPointerException("Null excludedParameters");
      }
      this.excludedParameters = excludedParameters;
      return this;
    }
    @Override
    public FingerprintResolutionResponse build() {
      // Every property is required, so any one left unset sends build() into the error branch.
      if (this.resolution == null
          || this.title == null
          || this.fingerprint == null
          || this.excludedParameters == null) {
        // Example: with resolution and title set only, the message is "Missing required
        // properties: fingerprint excludedParameters".
        StringBuilder missing = new StringBuilder();
        if (this.resolution == null) {
          missing.append(" resolution");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if (this.fingerprint == null) {
          missing.append(" fingerprint");
        }
        if (this.excludedParameters == null) {
          missing.append(" excludedParameters");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Each build() call creates a new instance from the builder's current values. One builder
      // can therefore yield several responses, and later setter calls only replace the builder's
      // references, not those in instances already built.
      return new AutoValue_FingerprintResolutionResponse(
          this.resolution,
          this.title,
          this.fingerprint,
          this.excludedParameters);
    }
  }

}
