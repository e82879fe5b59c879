/*
 * Holds an immutable description of a single fingerprint for a REST response. It carries the
 * fingerprint string, whether its parameters are known, its parameter and resolution lists, and an
 * optional shareable text. The nested Builder gathers the values, and build refuses to create an
 * instance unless the fingerprint, the parametersKnown flag and both lists were supplied. equals,
 * hashCode and toString all work over the five values in the same order.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Implements the accessors of FingerprintDetailsResponse over final fields, and each accessor is
 * written to JSON under its JsonProperty name.
 */
final class AutoValue_FingerprintDetailsResponse extends FingerprintDetailsResponse {

  private final String fingerprint;

  private final boolean parametersKnown;

  private final List<FingerprintParameterResponse> parameters;

  private final List<FingerprintResolutionResponse> resolutions;

  /**
   * May be null; it is the only reference value that build leaves unchecked.
   */
  private final @Nullable String shareable;

  /**
   * Private, so every instance passes through Builder.build, which guarantees that fingerprint,
   * parameters and resolutions are non-null.
   */
  private AutoValue_FingerprintDetailsResponse(
      String fingerprint,
      boolean parametersKnown,
      List<FingerprintParameterResponse> parameters,
      List<FingerprintResolutionResponse> resolutions,
      @Nullable String shareable) {
    this.fingerprint = fingerprint;
    this.parametersKnown = parametersKnown;
    this.parameters = parameters;
    this.resolutions = resolutions;
    this.shareable = shareable;
  }

  @JsonProperty(value="fingerprint")
  @Override public String fingerprint() {
    return fingerprint;
  }

  @Schema(description = "False if none of the selected taps reported the parameters of this fingerprint. The lists are empty then.")
  @JsonProperty(value="parameters_known")
  @Override public boolean parametersKnown() {
    return parametersKnown;
  }

  @JsonProperty(value="parameters")
  @Override public List<FingerprintParameterResponse> parameters() {
    return parameters;
  }

  @JsonProperty(value="resolutions")
  @Override public List<FingerprintResolutionResponse> resolutions() {
    return resolutions;
  }

  @Schema(description = "The fingerprint and its parameter values in the order they are hashed, as one line of text to pass on, for example to support. Null if the parameters are not known.")
  @JsonProperty(value="shareable")
  @Override public @Nullable String shareable() {
    return shareable;
  }

  @Override public String toString() {
    return "FingerprintDetailsResponse{"
        + "fingerprint=" + fingerprint + ", "
        + "parametersKnown=" + parametersKnown + ", "
        + "parameters=" + parameters + ", "
        + "resolutions=" + resolutions + ", "
        + "shareable=" + shareable
        + "}";
  }

  /**
   * Compares with any FingerprintDetailsResponse through its accessors. Only shareable needs a
   * null-safe comparison, because build has already rejected null for the other references.
   */
  @Override public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FingerprintDetailsResponse) {
      FingerprintDetailsResponse that = (FingerprintDetailsResponse) o;
      return this.fingerprint.equals(that.fingerprint())
          && this.parametersKnown == that.parametersKnown()
          && this.parameters.equals(that.parameters())
          && this.resolutions.equals(that.resolutions())
          && (this.shareable == null ? that.shareable() == null : this.shareable.equals(that.shareable()));
    }
    return false;
  }

  /**
   * Multiplies by 1000003 and XORs in each field's hash, in the same order equals uses, so equal
   * objects hash alike. parametersKnown adds 1231 for true and 1237 for false; a null shareable
   * adds 0.
   */
  @Override public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.fingerprint.hashCode();
    h$ *= 1000003;
    h$ ^= this.parametersKnown ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.parameters.hashCode();
    h$ *= 1000003;
    h$ ^= this.resolutions.hashCode();
    h$ *= 1000003;
    h$ ^= (shareable == null) ? 0 : this.shareable.hashCode();
    return h$;
  }

  /**
   * Setters for fingerprint, parameters and resolutions throw NullPointerException on null, so any
   * null a caller passes fails at the setter rather than at build.
   */
  static final class Builder extends FingerprintDetailsResponse.Builder {
    private @org.jspecify.annotations.Nullable String fingerprint;
    private boolean parametersKnown;
    private @org.jspecify.annotations.Nullable List<FingerprintParameterResponse> parameters;
    private @org.jspecify.annotations.Nullable List<FingerprintResolutionResponse> resolutions;
    private String shareable;
    /**
     * Bit 1 is set once parametersKnown has been called; without it, a false value could not be
     * told apart from the default of an unset boolean.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public FingerprintDetailsResponse.Builder fingerprint(String fingerprint) {
      if (fingerprint == null) {
        throw new NullPointerException("Null fingerprint");
      }
      this.fingerprint = fingerprint;
      return this;
    }
    @Override
    public FingerprintDetailsResponse.Builder parametersKnown(boolean parametersKnown) {
      this.parametersKnown = parametersKnown;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public FingerprintDetailsResponse.Builder parameters(List<FingerprintParameterResponse> parameters) {
      if (parameters == null) {
        throw new NullPointerException("Null parameters");
      }
      this.parameters = parameters;
      return this;
    }
    @Override
    public FingerprintDetailsResponse.Builder resolutions(List<FingerprintResolutionResponse> resolutions) {
      if (resolutions == null) {
        throw new NullPointerException("Null resolutions");
      }
      this.resolutions = resolutions;
      return this;
    }
    /**
     * Optional setter that accepts null; leaving it uncalled also yields null.
     */
    @Override
    public FingerprintDetailsResponse.Builder shareable(@Nullable String shareable) {
      this.shareable = shareable;
      return this;
    }
    @Override
    public FingerprintDetailsResponse build() {
      // Fails if the flag bit is missing or any required reference is still null. For example, a
      // builder that has every value except resolutions throws IllegalStateException here.
      if (set$0 != 1
          || this.fingerprint == null
          || this.parameters == null
          || this.resolutions == null) {
        // Lists each missing property in declaration order, each after a space. A fresh builder
        // with only shareable set reports " fingerprint parametersKnown parameters resolutions".
        StringBuilder missing = new StringBuilder();
        if (this.fingerprint == null) {
          missing.append(" fingerprint");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" parametersKnown");
        }
        if (this.parameters == null) {
          missing.append(" parameters");
        }
        if (this.resolutions == null) {
          missing.append(" resolutions");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder is not cleared afterwards, so a later build with changed setters gives a
      // separate instance.
      return new AutoValue_FingerprintDetailsResponse(
          this.fingerprint,
          this.parametersKnown,
          this.parameters,
          this.resolutions,
          this.shareable);
    }
  }

}
