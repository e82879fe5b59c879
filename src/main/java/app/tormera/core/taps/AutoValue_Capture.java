/*
 * Holds one immutable snapshot of a capture's state and counters, and the nested Builder is the
 * only way to create one because the constructor is private. Each Builder setter rejects null at
 * once, except the one for offloads. build then checks that every required property was set before
 * passing all eleven values to the constructor. Accessors return the stored references unchanged.
 * equals and hashCode both cover all eleven properties and treat a null offloads list as a value
 * of its own, so two snapshots with identical contents behave as the same key in hash-based
 * collections.
 */
package app.tormera.core.taps;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Concrete implementation of Capture whose equals accepts any Capture object and compares it
 * through its accessors rather than its fields.
 */
final class AutoValue_Capture extends Capture {

  private final UUID uuid;

  private final String interfaceName;

  private final String captureType;

  private final Boolean isRunning;

  private final Long received;

  private final Long droppedBuffer;

  private final Long droppedInterface;

  private final Integer cycleTime;

  /**
   * The only property allowed to stay null; build does not check it, and equals, hashCode and
   * toString each handle the null case.
   */
  private final @Nullable List<CaptureOffload> offloads;

  private final DateTime updatedAt;

  private final DateTime createdAt;

  /**
   * Private, so instances come only from Builder.build, which has already ensured that every
   * argument except offloads is non-null.
   */
  private AutoValue_Capture(
      UUID uuid,
      String interfaceName,
      String captureType,
      Boolean isRunning,
      Long received,
      Long droppedBuffer,
      Long droppedInterface,
      Integer cycleTime,
      @Nullable List<CaptureOffload> offloads,
      DateTime updatedAt,
      DateTime createdAt) {
    this.uuid = uuid;
    this.interfaceName = interfaceName;
    this.captureType = captureType;
    this.isRunning = isRunning;
    this.received = received;
    this.droppedBuffer = droppedBuffer;
    this.droppedInterface = droppedInterface;
    this.cycleTime = cycleTime;
    this.offloads = offloads;
    this.updatedAt = updatedAt;
    this.createdAt = createdAt;
  }

  @Override
  public UUID uuid() {
    return uuid;
  }

  @Override
  public String interfaceName() {
    return interfaceName;
  }

  @Override
  public String captureType() {
    return captureType;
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
  public Integer cycleTime() {
    return cycleTime;
  }

  @Override
  public @Nullable List<CaptureOffload> offloads() {
    return offloads;
  }

  @Override
  public DateTime updatedAt() {
    return updatedAt;
  }

  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @Override
  public String toString() {
    // A null offloads list prints as "offloads=null" through string concatenation rather than
    // throwing.
    return "Capture{"
        + "uuid=" + uuid + ", "
        + "interfaceName=" + interfaceName + ", "
        + "captureType=" + captureType + ", "
        + "isRunning=" + isRunning + ", "
        + "received=" + received + ", "
        + "droppedBuffer=" + droppedBuffer + ", "
        + "droppedInterface=" + droppedInterface + ", "
        + "cycleTime=" + cycleTime + ", "
        + "offloads=" + offloads + ", "
        + "updatedAt=" + updatedAt + ", "
        + "createdAt=" + createdAt
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Null fails this instanceof test, so equals(null) returns false without reaching the field
    // comparisons.
    if (o instanceof Capture) {
      Capture that = (Capture) o;
      // Calling equals on each field cannot throw here, since build guarantees these fields are
      // non-null; offloads alone needs the explicit null branch.
      return this.uuid.equals(that.uuid())
          && this.interfaceName.equals(that.interfaceName())
          && this.captureType.equals(that.captureType())
          && this.isRunning.equals(that.isRunning())
          && this.received.equals(that.received())
          && this.droppedBuffer.equals(that.droppedBuffer())
          && this.droppedInterface.equals(that.droppedInterface())
          && this.cycleTime.equals(that.cycleTime())
          && (this.offloads == null ? that.offloads() == null : this.offloads.equals(that.offloads()))
          && this.updatedAt.equals(that.updatedAt())
          && this.createdAt.equals(that.createdAt());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each step multiplies the running value by 1000003 and then XORs in the next field's hash,
    // with int overflow wrapping silently. For example, the first step turns 1 into 1000003 before
    // the uuid hash is mixed in. Field order matters, so reordering these lines changes every hash
    // value.
    h$ *= 1000003;
    h$ ^= this.uuid.hashCode();
    h$ *= 1000003;
    h$ ^= this.interfaceName.hashCode();
    h$ *= 1000003;
    h$ ^= this.captureType.hashCode();
    h$ *= 1000003;
    h$ ^= this.isRunning.hashCode();
    h$ *= 1000003;
    h$ ^= this.received.hashCode();
    h$ *= 1000003;
    h$ ^= this.droppedBuffer.hashCode();
    h$ *= 1000003;
    h$ ^= this.droppedInterface.hashCode();
    h$ *= 1000003;
    h$ ^= this.cycleTime.hashCode();
    h$ *= 1000003;
    // A null list contributes 0, which matches equals, where two null lists count as equal.
    h$ ^= (offloads == null) ? 0 : this.offloads.hashCode();
    h$ *= 1000003;
    h$ ^= this.updatedAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.createdAt.hashCode();
    return h$;
  }

  /**
   * Mutable and not synchronized. Setters return the same builder so calls can be chained, and
   * calling a setter twice keeps the last value.
   */
  static final class Builder extends Capture.Builder {
    private @org.jspecify.annotations.Nullable UUID uuid;
    private @org.jspecify.annotations.Nullable String interfaceName;
    private @org.jspecify.annotations.Nullable String captureType;
    private @org.jspecify.annotations.Nullable Boolean isRunning;
    private @org.jspecify.annotations.Nullable Long received;
    private @org.jspecify.annotations.Nullable Long droppedBuffer;
    private @org.jspecify.annotations.Nullable Long droppedInterface;
    private @org.jspecify.annotations.Nullable Integer cycleTime;
    /**
     * Has no nullable annotation or null check, yet an unset list stays null and is passed through
     * build as is.
     */
    private List<CaptureOffload> offloads;
    private @org.jspecify.annotations.Nullable DateTime updatedAt;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    @Override
    public Capture.Builder uuid(UUID uuid) {
      // Rejecting null here reports the failure at the call that caused it instead of later at
      // build.
      if (uuid == null) {
        throw new NullPointerException("Null uuid");
      }
      this.uuid = uuid;
      return this;
    }
    @Override
    public Capture.Builder interfaceName(String interfaceName) {
      if (interfaceName == null) {
        throw new NullPointerException("Null interfaceName");
      }
      this.interfaceName = interfaceName;
      return this;
    }
    @Override
    public Capture.Builder captureType(String captureType) {
      if (captureType == null) {
        throw new NullPointerException("Null captureType");
      }
      this.captureType = captureType;
      return this;
    }
    @Override
    public Capture.Builder isRunning(Boolean isRunning) {
      if (isRunning == null) {
        throw new NullPointerException("Null isRunning");
      }
      this.isRunning = isRunning;
      return this;
    }
    @Override
    public Capture.Builder received(Long received) {
      if (received == null) {
        throw new NullPointerException("Null received");
      }
      this.received = received;
      return this;
    }
    @Override
    public Capture.Builder droppedBuffer(Long droppedBuffer) {
      if (droppedBuffer == null) {
        throw new NullPointerException("Null droppedBuffer");
      }
      this.droppedBuffer = droppedBuffer;
      return this;
    }
    @Override
    public Capture.Builder droppedInterface(Long droppedInterface) {
      if (droppedInterface == null) {
        throw new NullPointerException("Null droppedInterface");
      }
      this.droppedInterface = droppedInterface;
      return this;
    }
    @Override
    public Capture.Builder cycleTime(Integer cycleTime) {
      if (cycleTime == null) {
        throw new NullPointerException("Null cycleTime");
      }
      this.cycleTime = cycleTime;
      return this;
    }
    @Override
    public Capture.Builder offloads(List<CaptureOffload> offloads) {
      // Null is accepted. The list reference is stored and later handed to the constructor as is,
      // so changes made to that list afterwards show through the built object's offloads accessor.
      this.offloads = offloads;
      return this;
    }
    @Override
    public Capture.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }
    @Override
    public Capture.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public Capture build() {
      // Only required properties are checked. offloads is absent from this list, so a builder with
      // every other property set succeeds even when offloads was never called.
      if (uuid == null
          || interfaceName == null
          || captureType == null
          || isRunning == null
          || received == null
          || droppedBuffer == null
          || droppedInterface == null
          || cycleTime == null
          || updatedAt == null
          || createdAt == null) {
        // Names every missing property in declaration order, not just the first. For example, a
        // builder lacking uuid and createdAt throws "Missing required properties: uuid createdAt",
        // with each name preceded by a space.
        StringBuilder missing = new StringBuilder();
        if (uuid == null) {
          missing.append(" uuid");
        }
        if (interfaceName == null) {
          missing.append(" interfaceName");
        }
        if (captureType == null) {
          missing.append(" captureType");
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
        if (cycleTime == null) {
          missing.append(" cycleTime");
        }
        if (updatedAt == null) {
          missing.append(" updatedAt");
        }
        if (createdAt == null) {
          missing.append(" createdAt");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder keeps its values after this call, so build can be repeated, giving a new
      // instance each time that shares the same field references.
      return new AutoValue_Capture(
          uuid,
          interfaceName,
          captureType,
          isRunning,
          received,
          droppedBuffer,
          droppedInterface,
          cycleTime,
          offloads,
          updatedAt,
          createdAt);
    }
  }

}
