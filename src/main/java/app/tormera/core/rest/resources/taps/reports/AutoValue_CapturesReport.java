/*
 * Holds one capture's report values behind the accessors of CapturesReport: type, interface,
 * running flag, received and dropped counters, and an optional offload list. It also gives
 * value-based equals, hashCode and toString. Instances come from the nested Builder, whose setters
 * reject null for every field except offloads. Its build() checks that the six required slots are
 * set before passing them to the private constructor. Because of that check, equals and hashCode
 * dereference the six required fields without null guards and treat only offloads as possibly
 * null.
 */
package app.tormera.core.rest.resources.taps.reports;

import jakarta.annotation.Nullable;

import java.util.List;

final class AutoValue_CapturesReport extends CapturesReport {

  private final String captureType;

  private final String interfaceName;

  private final Boolean isRunning;

  private final Long received;

  private final Long droppedBuffer;

  private final Long droppedInterface;

  /**
   * The only field that may be null; equals, hashCode and toString each handle null here.
   */
  private final @Nullable List<CaptureOffloadReport> offloads;

  /**
   * Reached from Builder.build(), which has already verified that the six required values are
   * non-null. Values are stored as given, so if a caller later changes the offloads list it passed
   * in, this report returns the changed list.
   */
  private AutoValue_CapturesReport(
      String captureType,
      String interfaceName,
      Boolean isRunning,
      Long received,
      Long droppedBuffer,
      Long droppedInterface,
      @Nullable List<CaptureOffloadReport> offloads) {
    this.captureType = captureType;
    this.interfaceName = interfaceName;
    this.isRunning = isRunning;
    this.received = received;
    this.droppedBuffer = droppedBuffer;
    this.droppedInterface = droppedInterface;
    this.offloads = offloads;
  }

  @Override
  public String captureType() {
    return captureType;
  }

  @Override
  public String interfaceName() {
    return interfaceName;
  }

  @Override
  public Boolean isRunning() {
    return isRunning;
  }

  @Override
  public Long received() {
    return received;
  }

  @Override
  public Long droppedBuffer() {
    return droppedBuffer;
  }

  @Override
  public Long droppedInterface() {
    return droppedInterface;
  }

  @Override
  public @Nullable List<CaptureOffloadReport> offloads() {
    return offloads;
  }

  @Override
  public String toString() {
    // Fields print in declaration order; a null offloads prints as offloads=null through string
    // concatenation.
    return "CapturesReport{"
        + "captureType=" + captureType + ", "
        + "interfaceName=" + interfaceName + ", "
        + "isRunning=" + isRunning + ", "
        + "received=" + received + ", "
        + "droppedBuffer=" + droppedBuffer + ", "
        + "droppedInterface=" + droppedInterface + ", "
        + "offloads=" + offloads
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any CapturesReport, not only this class, and reads the other side through its
    // accessors, so two implementations holding equal values compare equal.
    if (o instanceof CapturesReport) {
      CapturesReport that = (CapturesReport) o;
      // Two null offload lists count as equal, but a null on one side and an empty list on the
      // other do not.
      return this.captureType.equals(that.captureType())
          && this.interfaceName.equals(that.interfaceName())
          && this.isRunning.equals(that.isRunning())
          && this.received.equals(that.received())
          && this.droppedBuffer.equals(that.droppedBuffer())
          && this.droppedInterface.equals(that.droppedInterface())
          && (this.offloads == null ? that.offloads() == null : this.offloads.equals(that.offloads()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiply-then-XOR over the fields in the same order equals uses, so equal reports give equal
    // hashes, and int overflow wraps silently. In the first step h$ becomes 1 * 1000003 = 1000003
    // before captureType's hash is XORed in.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= captureType.hashCode();
    h$ *= 1000003;
    h$ ^= interfaceName.hashCode();
    h$ *= 1000003;
    h$ ^= isRunning.hashCode();
    h$ *= 1000003;
    h$ ^= received.hashCode();
    h$ *= 1000003;
    h$ ^= droppedBuffer.hashCode();
    h$ *= 1000003;
    h$ ^= droppedInterface.hashCode();
    h$ *= 1000003;
    // A null offloads adds 0, matching equals, which treats two nulls as equal.
    h$ ^= (offloads == null) ? 0 : offloads.hashCode();
    return h$;
  }

  /**
   * Holds values until build(), and a second setter call overwrites the earlier value. build()
   * does not reset anything, so one builder can produce several reports with the same values.
   */
  static final class Builder extends CapturesReport.Builder {
    private @org.jspecify.annotations.Nullable String captureType;
    private @org.jspecify.annotations.Nullable String interfaceName;
    private @org.jspecify.annotations.Nullable Boolean isRunning;
    private @org.jspecify.annotations.Nullable Long received;
    private @org.jspecify.annotations.Nullable Long droppedBuffer;
    private @org.jspecify.annotations.Nullable Long droppedInterface;
    /**
     * If never set it stays null, and build() passes null through rather than failing.
     */
    private List<CaptureOffloadReport> offloads;
    @Override
    public CapturesReport.Builder captureType(String captureType) {
      // A null argument fails here with the field's name, so build() only ever sees null for
      // fields whose setter was never called; each required setter below follows the same rule.
      if (captureType == null) {
        throw new NullPointerException("Null captureType");
      }
      this.captureType = captureType;
      return this;
    }
    @Override
    public CapturesReport.Builder interfaceName(String interfaceName) {
      if (interfaceName == null) {
        throw new NullPointerException("Null interfaceName");
      }
      this.interfaceName = interfaceName;
      return this;
    }
    @Override
    public CapturesReport.Builder isRunning(Boolean isRunning) {
      if (isRunning == null) {
        throw new NullPointerException("Null isRunning");
      }
      this.isRunning = isRunning;
      return this;
    }
    @Override
    public CapturesReport.Builder received(Long received) {
      if (received == null) {
        throw new NullPointerException("Null received");
      }
      this.received = received;
      return this;
    }
    @Override
    public CapturesReport.Builder droppedBuffer(Long droppedBuffer) {
      if (droppedBuffer == null) {
        throw new NullPointerException("Null droppedBuffer");
      }
      this.droppedBuffer = droppedBuffer;
      return this;
    }
    @Override
    public CapturesReport.Builder droppedInterface(Long droppedInterface) {
      if (droppedInterface == null) {
        throw new NullPointerException("Null droppedInterface");
      }
      this.droppedInterface = droppedInterface;
      return this;
    }
    @Override
    public CapturesReport.Builder offloads(List<CaptureOffloadReport> offloads) {
      // No null check: null is an accepted value and clears a list set earlier.
      this.offloads = offloads;
      return this;
    }
    @Override
    public CapturesReport build() {
      // Every required slot is checked. For example, if only isRunning and received were never
      // set, the exception reads "Missing required properties: isRunning received", with names in
      // declaration order.
      if (this.captureType == null
          || this.interfaceName == null
          || this.isRunning == null
          || this.received == null
          || this.droppedBuffer == null
          || this.droppedInterface == null) {
        StringBuilder missing = new StringBuilder();
        if (captureType == null) {
          missing.append(" captureType");
        }
        if (interfaceName == null) {
          missing.append(" interfaceName");
        }
        if (isRunning == null) {
          missing.append(" isRunning");
        }
        if (received == null) {
          missing.append(" received");
        }
        if (droppedBuffer == null) {
          missing.append(" droppedBuffer");
        }
        if (droppedInterface == null) {
          missing.append(" droppedInterface");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CapturesReport(
          this.captureType,
          this.interfaceName,
          this.isRunning,
          this.received,
          this.droppedBuffer,
          this.droppedInterface,
          this.offloads);
    }
  }

}
