/*
 * Holds one parameter of a fingerprint comparison. It carries the parameter key, its title, a
 * differs flag, the hex values of both sides, optional readable summaries, and the list of decoded
 * fields that differ. The nested Builder requires every value except the two summaries, tracking
 * the primitive differs flag with a bit, and only its build method can reach the private
 * constructor. equals and hashCode use the same eight values in the same order, so objects that
 * compare equal also hash alike.
 */
package app.tormera.core.rest.responses.dot11.fingerprints;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Implements the accessors of FingerprintParameterComparisonResponse over final fields, which
 * Jackson serializes under their JsonProperty names.
 */
final class AutoValue_FingerprintParameterComparisonResponse extends FingerprintParameterComparisonResponse {

  private final String parameter;

  private final String title;

  private final boolean differs;

  private final String leftValue;

  private final String rightValue;

  /**
   * The two summaries are the only values here that may be null.
   */
  private final @Nullable String leftSummary;

  private final @Nullable String rightSummary;

  private final List<FingerprintFieldComparisonResponse> differingFields;

  /**
   * Private; Builder.build calls it only after checking that parameter, title, both values,
   * differingFields and the differs flag were set.
   */
  private AutoValue_FingerprintParameterComparisonResponse(
      String parameter,
      String title,
      boolean differs,
      String leftValue,
      String rightValue,
      @Nullable String leftSummary,
      @Nullable String rightSummary,
      List<FingerprintFieldComparisonResponse> differingFields) {
    this.parameter = parameter;
    this.title = title;
    this.differs = differs;
    this.leftValue = leftValue;
    this.rightValue = rightValue;
    this.leftSummary = leftSummary;
    this.rightSummary = rightSummary;
    this.differingFields = differingFields;
  }

  @JsonProperty(value="parameter")
  @Override public String parameter() {
    return parameter;
  }

  @JsonProperty(value="title")
  @Override public String title() {
    return title;
  }

  @JsonProperty(value="differs")
  @Override public boolean differs() {
    return differs;
  }

  @Schema(description = "The bytes of the parameter as they are hashed, in hexadecimal.")
  @JsonProperty(value="left_value")
  @Override public String leftValue() {
    return leftValue;
  }

  @Schema(description = "The bytes of the parameter as they are hashed, in hexadecimal.")
  @JsonProperty(value="right_value")
  @Override public String rightValue() {
    return rightValue;
  }

  @JsonProperty(value="left_summary")
  @Override public @Nullable String leftSummary() {
    return leftSummary;
  }

  @JsonProperty(value="right_summary")
  @Override public @Nullable String rightSummary() {
    return rightSummary;
  }

  @Schema(description = "The decoded fields whose values differ. Empty for a parameter that has no fields.")
  @JsonProperty(value="differing_fields")
  @Override public List<FingerprintFieldComparisonResponse> differingFields() {
    return differingFields;
  }

  @Override public String toString() {
    return "FingerprintParameterComparisonResponse{"
        + "parameter=" + parameter + ", "
        + "title=" + title + ", "
        + "differs=" + differs + ", "
        + "leftValue=" + leftValue + ", "
        + "rightValue=" + rightValue + ", "
        + "leftSummary=" + leftSummary + ", "
        + "rightSummary=" + rightSummary + ", "
        + "differingFields=" + differingFields
        + "}";
  }

  /**
   * Accepts any FingerprintParameterComparisonResponse and compares through its accessors.
   * Required strings and the list use equals directly; the summaries use a null-safe check, so two
   * missing summaries count as equal.
   */
  @Override public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof FingerprintParameterComparisonResponse) {
      FingerprintParameterComparisonResponse that = (FingerprintParameterComparisonResponse) o;
      return this.parameter.equals(that.parameter())
          && this.title.equals(that.title())
          && this.differs == that.differs()
          && this.leftValue.equals(that.leftValue())
          && this.rightValue.equals(that.rightValue())
          && (this.leftSummary == null ? that.leftSummary() == null : this.leftSummary.equals(that.leftSummary()))
          && (this.rightSummary == null ? that.rightSummary() == null : this.rightSummary.equals(that.rightSummary()))
          && this.differingFields.equals(that.differingFields());
    }
    return false;
  }

  /**
   * Folds the eight values in with multiply-by-1000003 and XOR. differs adds 1231 or 1237, as
   * Boolean.hashCode would, and each null summary adds 0. Example: two objects differing only in a
   * null versus a non-null leftSummary will generally hash differently, matching equals, which
   * treats them as unequal.
   */
  @Override public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.parameter.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= this.differs ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.leftValue.hashCode();
    h$ *= 1000003;
    h$ ^= this.rightValue.hashCode();
    h$ *= 1000003;
    h$ ^= (leftSummary == null) ? 0 : this.leftSummary.hashCode();
    h$ *= 1000003;
    h$ ^= (rightSummary == null) ? 0 : this.rightSummary.hashCode();
    h$ *= 1000003;
    h$ ^= this.differingFields.hashCode();
    return h$;
  }

  /**
   * Holds values as the setters are called; required reference setters throw NullPointerException
   * on null immediately.
   */
  static final class Builder extends FingerprintParameterComparisonResponse.Builder {
    private @org.jspecify.annotations.Nullable String parameter;
    private @org.jspecify.annotations.Nullable String title;
    private boolean differs;
    private @org.jspecify.annotations.Nullable String leftValue;
    private @org.jspecify.annotations.Nullable String rightValue;
    private String leftSummary;
    private String rightSummary;
    private @org.jspecify.annotations.Nullable List<FingerprintFieldComparisonResponse> differingFields;
    /**
     * Bit 1 marks that differs was called; the mask is needed because the default false of an
     * unset boolean looks like a value.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public FingerprintParameterComparisonResponse.Builder parameter(String parameter) {
      if (parameter == null) {
        throw new NullPointerException("Null parameter");
      }
      this.parameter = parameter;
      return this;
    }
    @Override
    public FingerprintParameterComparisonResponse.Builder title(String title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }
    @Override
    public FingerprintParameterComparisonResponse.Builder differs(boolean differs) {
      this.differs = differs;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public FingerprintParameterComparisonResponse.Builder leftValue(String leftValue) {
      if (leftValue == null) {
        throw new NullPointerException("Null leftValue");
      }
      this.leftValue = leftValue;
      return this;
    }
    @Override
    public FingerprintParameterComparisonResponse.Builder rightValue(String rightValue) {
      if (rightValue == null) {
        throw new NullPointerException("Null rightValue");
      }
      this.rightValue = rightValue;
      return this;
    }
    /**
     * This setter and rightSummary are optional and accept null, so an uncalled one leaves its
     * summary null.
     */
    @Override
    public FingerprintParameterComparisonResponse.Builder leftSummary(@Nullable String leftSummary) {
      this.leftSummary = leftSummary;
      return this;
    }
    @Override
    public FingerprintParameterComparisonResponse.Builder rightSummary(@Nullable String rightSummary) {
      this.rightSummary = rightSummary;
      return this;
    }
    @Override
    public FingerprintParameterComparisonResponse.Builder differingFields(List<FingerprintFieldComparisonResponse> differingFields) {
      if (differingFields == null) {
        throw new NullPointerException("Null differingFields");
      }
      this.differingFields = differingFields;
      return this;
    }
    @Override
    public FingerprintParameterComparisonResponse build() {
      // set$0 must be exactly 1, so differs must have been called, and all five required
      // references must be non-null. Calling differs(false) counts as set.
      if (set$0 != 1
          || this.parameter == null
          || this.title == null
          || this.leftValue == null
          || this.rightValue == null
          || this.differingFields == null) {
        // Reports every missing value in declaration order, each after a space. For example, if
        // title and differs were never set, the message reads "Missing required properties: title
        // differs".
        StringBuilder missing = new StringBuilder();
        if (this.parameter == null) {
          missing.append(" parameter");
        }
        if (this.title == null) {
          missing.append(" title");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" differs");
        }
        if (this.leftValue == null) {
          missing.append(" leftValue");
        }
        if (this.rightValue == null) {
          missing.append(" rightValue");
        }
        if (this.differingFields == null) {
          missing.append(" differingFields");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its values afterwards, so build can be called again to obtain another
      // equal instance.
      return new AutoValue_FingerprintParameterComparisonResponse(
          this.parameter,
          this.title,
          this.differs,
          this.leftValue,
          this.rightValue,
          this.leftSummary,
          this.rightSummary,
          this.differingFields);
    }
  }

}
