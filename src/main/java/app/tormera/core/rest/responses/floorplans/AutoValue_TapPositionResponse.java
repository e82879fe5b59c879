/*
 * Holds where one tap sits on a floor plan as an immutable value: its id, name, x and y
 * coordinates, when it last reported, and whether it is active. Jackson writes each accessor out
 * under the key in its JsonProperty annotation. Instances come only from the nested Builder, whose
 * build checks that every property except lastReport was set before it calls the private
 * constructor. equals accepts any TapPositionResponse and compares through its accessors, and
 * hashCode is kept consistent with it field by field.
 */
package app.tormera.core.rest.responses.floorplans;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

final class AutoValue_TapPositionResponse extends TapPositionResponse {

  private final UUID uuid;

  private final String name;

  private final double x;

  private final double y;

  /**
   * The only property allowed to be null. It is written as a null last_report, and neither the
   * builder nor equals nor hashCode requires it.
   */
  private final @Nullable DateTime lastReport;

  private final boolean active;

  private AutoValue_TapPositionResponse(
      UUID uuid,
      String name,
      double x,
      double y,
      @Nullable DateTime lastReport,
      boolean active) {
    this.uuid = uuid;
    this.name = name;
    this.x = x;
    this.y = y;
    this.lastReport = lastReport;
    this.active = active;
  }

  @JsonProperty("uuid")
  @Override
  public UUID uuid() {
    return uuid;
  }

  @JsonProperty("name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty("x")
  @Override
  public double x() {
    return x;
  }

  @JsonProperty("y")
  @Override
  public double y() {
    return y;
  }

  @JsonProperty("last_report")
  @Override
  public @Nullable DateTime lastReport() {
    return lastReport;
  }

  @JsonProperty("active")
  @Override
  public boolean active() {
    return active;
  }

  @Override
  public String toString() {
    return "TapPositionResponse{"
        + "uuid=" + uuid + ", "
        + "name=" + name + ", "
        + "x=" + x + ", "
        + "y=" + y + ", "
        + "lastReport=" + lastReport + ", "
        + "active=" + active
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TapPositionResponse) {
      TapPositionResponse that = (TapPositionResponse) o;
      // Coordinates are compared by their bit patterns, the same way hashCode hashes them, so NaN
      // equals NaN while 0.0 and -0.0 differ. The null check on lastReport keeps a missing report
      // from throwing.
      return this.uuid.equals(that.uuid())
          && this.name.equals(that.name())
          && Double.doubleToLongBits(this.x) == Double.doubleToLongBits(that.x())
          && Double.doubleToLongBits(this.y) == Double.doubleToLongBits(that.y())
          && (this.lastReport == null ? that.lastReport() == null : this.lastReport.equals(that.lastReport()))
          && this.active == that.active();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies the running value by 1000003 and XORs in one field's hash, in
    // declaration order, and overflow simply wraps around.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= uuid.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    // Folds the 64 bits of the coordinate into 32 by XORing the high half onto the low half, as
    // Double.hashCode does.
    h$ ^= (int) ((Double.doubleToLongBits(x) >>> 32) ^ Double.doubleToLongBits(x));
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(y) >>> 32) ^ Double.doubleToLongBits(y));
    h$ *= 1000003;
    h$ ^= (lastReport == null) ? 0 : lastReport.hashCode();
    h$ *= 1000003;
    h$ ^= active ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends TapPositionResponse.Builder {
    private @org.jspecify.annotations.Nullable UUID uuid;
    private @org.jspecify.annotations.Nullable String name;
    private double x;
    private double y;
    private DateTime lastReport;
    private boolean active;
    /**
     * Bit mask of which primitive properties were set: 1 for x, 2 for y and 4 for active. A double
     * or boolean field has no null, so without the mask an unset value could not be told apart
     * from zero or false.
     */
    private byte set$0;
    @Override
    public TapPositionResponse.Builder uuid(UUID uuid) {
      if (uuid == null) {
        throw new NullPointerException("Null uuid");
      }
      this.uuid = uuid;
      return this;
    }
    @Override
    public TapPositionResponse.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public TapPositionResponse.Builder x(double x) {
      this.x = x;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public TapPositionResponse.Builder y(double y) {
      this.y = y;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public TapPositionResponse.Builder lastReport(DateTime lastReport) {
      // No null check here, unlike uuid and name, because lastReport is optional.
      this.lastReport = lastReport;
      return this;
    }
    @Override
    public TapPositionResponse.Builder active(boolean active) {
      this.active = active;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public TapPositionResponse build() {
      // 7 means all three bits are set. For example, after setting only uuid, name, x and active,
      // set$0 is 1|4 = 5, so the message becomes "Missing required properties: y".
      if (set$0 != 7
          || uuid == null
          || name == null) {
        StringBuilder missing = new StringBuilder();
        if (uuid == null) {
          missing.append(" uuid");
        }
        if (name == null) {
          missing.append(" name");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" x");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" y");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" active");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TapPositionResponse(
          this.uuid,
          this.name,
          this.x,
          this.y,
          this.lastReport,
          this.active);
    }
  }

}
