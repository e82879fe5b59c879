/*
 * Holds one immutable row of per-frame signal data for a JSON response: eighteen values fixed at
 * construction and exposed through accessors whose @JsonProperty names give the snake_case keys
 * written out. Instances come from the nested Builder, since the constructor is private and build
 * is its only caller here. The builder collects values through chained setters and rejects null
 * for the three required object values at once. It also records in a bit mask which of the five
 * primitive values were given, and build checks both before creating the value. equals, hashCode
 * and toString cover all eighteen values in declaration order.
 */
package app.tormera.core.rest.responses.dot11.signal;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Final, with every field final and assigned once in the constructor, so no field of an instance
 * can be reassigned after build returns.
 */
final class AutoValue_FrameSignalFrameResponse extends FrameSignalFrameResponse {

  private final DateTime timestamp;

  private final String transmitter;

  /**
   * May be null; equals treats two nulls as equal and hashCode gives null a contribution of 0.
   */
  private final @Nullable String receiver;

  private final boolean isBroadcast;

  private final String frameType;

  private final @Nullable Integer reasonCode;

  private final @Nullable Integer newChannel;

  private final boolean isProtected;

  private final long frameCount;

  /**
   * A primitive double, so it always holds a value, while the bounds beside it are nullable
   * Integer values.
   */
  private final double signal;

  private final @Nullable Integer signalMin;

  private final @Nullable Integer signalMax;

  /**
   * Holds the same map reference the builder received, with no copy made, so equals, hashCode and
   * toString read the map's contents at the time they are called.
   */
  private final @Nullable Map<Integer, Long> signalHistogram;

  private final @Nullable Double reference;

  private final @Nullable Integer referenceMin;

  private final @Nullable Integer referenceMax;

  private final @Nullable Double difference;

  private final boolean isMismatch;

  /**
   * Does no null checks of its own; timestamp, transmitter and frameType are non-null only because
   * build checks them before calling here.
   */
  private AutoValue_FrameSignalFrameResponse(
      DateTime timestamp,
      String transmitter,
      @Nullable String receiver,
      boolean isBroadcast,
      String frameType,
      @Nullable Integer reasonCode,
      @Nullable Integer newChannel,
      boolean isProtected,
      long frameCount,
      double signal,
      @Nullable Integer signalMin,
      @Nullable Integer signalMax,
      @Nullable Map<Integer, Long> signalHistogram,
      @Nullable Double reference,
      @Nullable Integer referenceMin,
      @Nullable Integer referenceMax,
      @Nullable Double difference,
      boolean isMismatch) {
    this.timestamp = timestamp;
    this.transmitter = transmitter;
    this.receiver = receiver;
    this.isBroadcast = isBroadcast;
    this.frameType = frameType;
    this.reasonCode = reasonCode;
    this.newChannel = newChannel;
    this.isProtected = isProtected;
    this.frameCount = frameCount;
    this.signal = signal;
    this.signalMin = signalMin;
    this.signalMax = signalMax;
    this.signalHistogram = signalHistogram;
    this.reference = reference;
    this.referenceMin = referenceMin;
    this.referenceMax = referenceMax;
    this.difference = difference;
    this.isMismatch = isMismatch;
  }

  @JsonProperty("timestamp")
  @Override
  public DateTime timestamp() {
    return timestamp;
  }

  @JsonProperty("transmitter")
  @Override
  public String transmitter() {
    return transmitter;
  }

  @JsonProperty("receiver")
  @Nullable
  @Override
  public String receiver() {
    return receiver;
  }

  @JsonProperty("is_broadcast")
  @Override
  public boolean isBroadcast() {
    return isBroadcast;
  }

  @JsonProperty("frame_type")
  @Override
  public String frameType() {
    return frameType;
  }

  @JsonProperty("reason_code")
  @Nullable
  @Override
  public Integer reasonCode() {
    return reasonCode;
  }

  @JsonProperty("new_channel")
  @Nullable
  @Override
  public Integer newChannel() {
    return newChannel;
  }

  @JsonProperty("is_protected")
  @Override
  public boolean isProtected() {
    return isProtected;
  }

  @JsonProperty("frame_count")
  @Override
  public long frameCount() {
    return frameCount;
  }

  @JsonProperty("signal")
  @Override
  public double signal() {
    return signal;
  }

  @JsonProperty("signal_min")
  @Nullable
  @Override
  public Integer signalMin() {
    return signalMin;
  }

  @JsonProperty("signal_max")
  @Nullable
  @Override
  public Integer signalMax() {
    return signalMax;
  }

  @JsonProperty("signal_histogram")
  @Nullable
  @Override
  public Map<Integer, Long> signalHistogram() {
    return signalHistogram;
  }

  @JsonProperty("reference")
  @Nullable
  @Override
  public Double reference() {
    return reference;
  }

  @JsonProperty("reference_min")
  @Nullable
  @Override
  public Integer referenceMin() {
    return referenceMin;
  }

  @JsonProperty("reference_max")
  @Nullable
  @Override
  public Integer referenceMax() {
    return referenceMax;
  }

  @JsonProperty("difference")
  @Nullable
  @Override
  public Double difference() {
    return difference;
  }

  @JsonProperty("is_mismatch")
  @Override
  public boolean isMismatch() {
    return isMismatch;
  }

  @Override
  public String toString() {
    // Lists every value in declaration order; null fields print as the text null and the histogram
    // prints through the map's own toString.
    return "FrameSignalFrameResponse{"
        + "timestamp=" + timestamp + ", "
        + "transmitter=" + transmitter + ", "
        + "receiver=" + receiver + ", "
        + "isBroadcast=" + isBroadcast + ", "
        + "frameType=" + frameType + ", "
        + "reasonCode=" + reasonCode + ", "
        + "newChannel=" + newChannel + ", "
        + "isProtected=" + isProtected + ", "
        + "frameCount=" + frameCount + ", "
        + "signal=" + signal + ", "
        + "signalMin=" + signalMin + ", "
        + "signalMax=" + signalMax + ", "
        + "signalHistogram=" + signalHistogram + ", "
        + "reference=" + reference + ", "
        + "referenceMin=" + referenceMin + ", "
        + "referenceMax=" + referenceMax + ", "
        + "difference=" + difference + ", "
        + "isMismatch=" + isMismatch
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any FrameSignalFrameResponse and reads the other side through its accessors, so the
    // other object need not be this exact class.
    if (o instanceof FrameSignalFrameResponse) {
      FrameSignalFrameResponse that = (FrameSignalFrameResponse) o;
      // timestamp, transmitter and frameType are compared without null guards because build
      // rejects null for them, while the nullable values use the null-safe ternary form. signal is
      // compared by its bit pattern rather than with ==, so two NaN values count as equal while
      // 0.0 and -0.0 do not.
      return this.timestamp.equals(that.timestamp())
          && this.transmitter.equals(that.transmitter())
          && (this.receiver == null ? that.receiver() == null : this.receiver.equals(that.receiver()))
          && this.isBroadcast == that.isBroadcast()
          && this.frameType.equals(that.frameType())
          && (this.reasonCode == null ? that.reasonCode() == null : this.reasonCode.equals(that.reasonCode()))
          && (this.newChannel == null ? that.newChannel() == null : this.newChannel.equals(that.newChannel()))
          && this.isProtected == that.isProtected()
          && this.frameCount == that.frameCount()
          && Double.doubleToLongBits(this.signal) == Double.doubleToLongBits(that.signal())
          && (this.signalMin == null ? that.signalMin() == null : this.signalMin.equals(that.signalMin()))
          && (this.signalMax == null ? that.signalMax() == null : this.signalMax.equals(that.signalMax()))
          && (this.signalHistogram == null ? that.signalHistogram() == null : this.signalHistogram.equals(that.signalHistogram()))
          && (this.reference == null ? that.reference() == null : this.reference.equals(that.reference()))
          && (this.referenceMin == null ? that.referenceMin() == null : this.referenceMin.equals(that.referenceMin()))
          && (this.referenceMax == null ? that.referenceMax() == null : this.referenceMax.equals(that.referenceMax()))
          && (this.difference == null ? that.difference() == null : this.difference.equals(that.difference()))
          && this.isMismatch == that.isMismatch();
    }
    // Null and objects of any other type fall through to false.
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each of the eighteen values in field order, multiplies by 1000003 and
    // XORs in that value's hash, so swapping two steps would change the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= timestamp.hashCode();
    h$ *= 1000003;
    h$ ^= transmitter.hashCode();
    h$ *= 1000003;
    // A null value contributes 0, in line with equals treating two nulls as equal.
    h$ ^= (receiver == null) ? 0 : receiver.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= isBroadcast ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= frameType.hashCode();
    h$ *= 1000003;
    h$ ^= (reasonCode == null) ? 0 : reasonCode.hashCode();
    h$ *= 1000003;
    h$ ^= (newChannel == null) ? 0 : newChannel.hashCode();
    h$ *= 1000003;
    h$ ^= isProtected ? 1231 : 1237;
    h$ *= 1000003;
    // Folds the 64-bit count into 32 bits by XORing its high half onto its low half, as
    // Long.hashCode does; for a frameCount of 5 the high half is 0 and the folded value is 5.
    h$ ^= (int) ((frameCount >>> 32) ^ frameCount);
    h$ *= 1000003;
    // Hashes the same bit pattern that equals compares, so values equal there also hash alike,
    // folded the same way as the long above.
    h$ ^= (int) ((Double.doubleToLongBits(signal) >>> 32) ^ Double.doubleToLongBits(signal));
    h$ *= 1000003;
    h$ ^= (signalMin == null) ? 0 : signalMin.hashCode();
    h$ *= 1000003;
    h$ ^= (signalMax == null) ? 0 : signalMax.hashCode();
    h$ *= 1000003;
    h$ ^= (signalHistogram == null) ? 0 : signalHistogram.hashCode();
    h$ *= 1000003;
    h$ ^= (reference == null) ? 0 : reference.hashCode();
    h$ *= 1000003;
    h$ ^= (referenceMin == null) ? 0 : referenceMin.hashCode();
    h$ *= 1000003;
    h$ ^= (referenceMax == null) ? 0 : referenceMax.hashCode();
    h$ *= 1000003;
    h$ ^= (difference == null) ? 0 : difference.hashCode();
    h$ *= 1000003;
    h$ ^= isMismatch ? 1231 : 1237;
    return h$;
  }

  /**
   * Fields start at Java defaults, so a boolean false or a numeric 0 looks the same whether it was
   * set or never given, which is why the primitive values are tracked in set$0.
   */
  static final class Builder extends FrameSignalFrameResponse.Builder {
    private @org.jspecify.annotations.Nullable DateTime timestamp;
    private @org.jspecify.annotations.Nullable String transmitter;
    /**
     * The optional values carry no null annotation here and stay null unless their setter is
     * called.
     */
    private String receiver;
    private boolean isBroadcast;
    private @org.jspecify.annotations.Nullable String frameType;
    private Integer reasonCode;
    private Integer newChannel;
    private boolean isProtected;
    private long frameCount;
    private double signal;
    private Integer signalMin;
    private Integer signalMax;
    private Map<Integer, Long> signalHistogram;
    private Double reference;
    private Integer referenceMin;
    private Integer referenceMax;
    private Double difference;
    private boolean isMismatch;
    /**
     * Bit mask of primitive values already given: 1 isBroadcast, 2 isProtected, 4 frameCount, 8
     * signal, 16 isMismatch; all five given makes 31.
     */
    private byte set$0;
    @Override
    public FrameSignalFrameResponse.Builder timestamp(DateTime timestamp) {
      // Required values fail right here with a NullPointerException naming the value, before build
      // is ever reached.
      if (timestamp == null) {
        throw new NullPointerException("Null timestamp");
      }
      this.timestamp = timestamp;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder transmitter(String transmitter) {
      if (transmitter == null) {
        throw new NullPointerException("Null transmitter");
      }
      this.transmitter = transmitter;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder receiver(String receiver) {
      // Optional setters accept null and simply overwrite any earlier value.
      this.receiver = receiver;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder isBroadcast(boolean isBroadcast) {
      this.isBroadcast = isBroadcast;
      // Marks isBroadcast as given even when the value is false, which the field's default alone
      // could not show.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder frameType(String frameType) {
      if (frameType == null) {
        throw new NullPointerException("Null frameType");
      }
      this.frameType = frameType;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder reasonCode(Integer reasonCode) {
      this.reasonCode = reasonCode;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder newChannel(Integer newChannel) {
      this.newChannel = newChannel;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder isProtected(boolean isProtected) {
      this.isProtected = isProtected;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder frameCount(long frameCount) {
      this.frameCount = frameCount;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder signal(double signal) {
      this.signal = signal;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder signalMin(Integer signalMin) {
      this.signalMin = signalMin;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder signalMax(Integer signalMax) {
      this.signalMax = signalMax;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder signalHistogram(Map<Integer, Long> signalHistogram) {
      // The map is stored as passed, not copied, so the built value shares it with the caller.
      this.signalHistogram = signalHistogram;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder reference(Double reference) {
      this.reference = reference;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder referenceMin(Integer referenceMin) {
      this.referenceMin = referenceMin;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder referenceMax(Integer referenceMax) {
      this.referenceMax = referenceMax;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder difference(Double difference) {
      this.difference = difference;
      return this;
    }
    @Override
    public FrameSignalFrameResponse.Builder isMismatch(boolean isMismatch) {
      this.isMismatch = isMismatch;
      set$0 |= (byte) 16;
      return this;
    }
    @Override
    public FrameSignalFrameResponse build() {
      // Checks everything in one condition and builds the list of missing names only on failure.
      // Example: timestamp null and frameCount and signal never called leave set$0 at 1|2|16 = 19,
      // so the message reads "Missing required properties: timestamp frameCount signal".
      if (set$0 != 31
          || this.timestamp == null
          || this.transmitter == null
          || this.frameType == null) {
        StringBuilder missing = new StringBuilder();
        if (this.timestamp == null) {
          missing.append(" timestamp");
        }
        if (this.transmitter == null) {
          missing.append(" transmitter");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" isBroadcast");
        }
        if (this.frameType == null) {
          missing.append(" frameType");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" isProtected");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" frameCount");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" signal");
        }
        if ((set$0 & 16) == 0) {
          missing.append(" isMismatch");
        }
        // The builder keeps its values after this exception, so the missing ones can still be set
        // and build called again.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Nothing is reset after building, so calling build again returns a separate, equal value.
      return new AutoValue_FrameSignalFrameResponse(
          this.timestamp,
          this.transmitter,
          this.receiver,
          this.isBroadcast,
          this.frameType,
          this.reasonCode,
          this.newChannel,
          this.isProtected,
          this.frameCount,
          this.signal,
          this.signalMin,
          this.signalMax,
          this.signalHistogram,
          this.reference,
          this.referenceMin,
          this.referenceMax,
          this.difference,
          this.isMismatch);
    }
  }

}
