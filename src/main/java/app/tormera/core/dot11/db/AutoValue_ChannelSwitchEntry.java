/*
 * Holds one immutable channel-switch record of 24 values, and a builder that assembles it. Callers
 * set values on Builder through chained setters, each returning the same builder, then call build.
 * build checks that every required value was supplied and passes them all to the private
 * constructor. Eleven primitive values are tracked by bits in setFlags because their default of
 * zero cannot signal absence; six required object values are checked for null instead, and seven
 * nullable ones may stay unset. equals and hashCode cover all 24 values, so two records with
 * identical contents behave as the same key in hash-based collections.
 */
package app.tormera.core.dot11.db;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Final with a private constructor, so instances can only be created by code inside this class,
 * which here means Builder.build; every field is final and assigned exactly once.
 */
final class AutoValue_ChannelSwitchEntry extends ChannelSwitchEntry {

  /**
   * Primitive fields like this one have no null state, so whether they were supplied is known only
   * to the builder's flag bits.
   */
  private final long id;

  private final UUID tapUuid;

  private final String bssid;

  private final String frameType;

  private final String announcementType;

  private final int switchMode;

  private final @Nullable Integer frequency;

  private final @Nullable Integer newOperatingClass;

  private final int newChannel;

  private final @Nullable Integer newFrequency;

  private final int countMin;

  private final int countMax;

  private final long frameCount;

  private final int peakFramesPerSecond;

  private final int timestampRepetitions;

  private final long timestampMismatchFrames;

  private final long interleavedBeacons;

  private final long trailingElementFrames;

  /**
   * Never null in a built instance, because the builder's setter rejects null and build reports it
   * as missing if it was never set.
   */
  private final List<String> anomalies;

  private final @Nullable String outcome;

  private final @Nullable Integer signalStrengthMin;

  private final @Nullable Integer signalStrengthMax;

  /**
   * Compared with Float.equals, so two NaN averages count as equal while 0.0f and -0.0f do not,
   * and hashCode follows the same rule.
   */
  private final @Nullable Float signalStrengthAverage;

  private final DateTime createdAt;

  /**
   * Stores its arguments without checking them; the non-null guarantee for required values rests
   * entirely on build validating them first, so any other caller added here must check them the
   * same way.
   */
  private AutoValue_ChannelSwitchEntry(
      long id,
      UUID tapUuid,
      String bssid,
      String frameType,
      String announcementType,
      int switchMode,
      @Nullable Integer frequency,
      @Nullable Integer newOperatingClass,
      int newChannel,
      @Nullable Integer newFrequency,
      int countMin,
      int countMax,
      long frameCount,
      int peakFramesPerSecond,
      int timestampRepetitions,
      long timestampMismatchFrames,
      long interleavedBeacons,
      long trailingElementFrames,
      List<String> anomalies,
      @Nullable String outcome,
      @Nullable Integer signalStrengthMin,
      @Nullable Integer signalStrengthMax,
      @Nullable Float signalStrengthAverage,
      DateTime createdAt) {
    this.id = id;
    this.tapUuid = tapUuid;
    this.bssid = bssid;
    this.frameType = frameType;
    this.announcementType = announcementType;
    this.switchMode = switchMode;
    this.frequency = frequency;
    this.newOperatingClass = newOperatingClass;
    this.newChannel = newChannel;
    this.newFrequency = newFrequency;
    this.countMin = countMin;
    this.countMax = countMax;
    this.frameCount = frameCount;
    this.peakFramesPerSecond = peakFramesPerSecond;
    this.timestampRepetitions = timestampRepetitions;
    this.timestampMismatchFrames = timestampMismatchFrames;
    this.interleavedBeacons = interleavedBeacons;
    this.trailingElementFrames = trailingElementFrames;
    this.anomalies = anomalies;
    this.outcome = outcome;
    this.signalStrengthMin = signalStrengthMin;
    this.signalStrengthMax = signalStrengthMax;
    this.signalStrengthAverage = signalStrengthAverage;
    this.createdAt = createdAt;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public UUID tapUuid() {
    return tapUuid;
  }

  @Override
  public String bssid() {
    return bssid;
  }

  @Override
  public String frameType() {
    return frameType;
  }

  @Override
  public String announcementType() {
    return announcementType;
  }

  @Override
  public int switchMode() {
    return switchMode;
  }

  @Override
  public @Nullable Integer frequency() {
    return frequency;
  }

  @Override
  public @Nullable Integer newOperatingClass() {
    return newOperatingClass;
  }

  @Override
  public int newChannel() {
    return newChannel;
  }

  @Override
  public @Nullable Integer newFrequency() {
    return newFrequency;
  }

  @Override
  public int countMin() {
    return countMin;
  }

  @Override
  public int countMax() {
    return countMax;
  }

  @Override
  public long frameCount() {
    return frameCount;
  }

  @Override
  public int peakFramesPerSecond() {
    return peakFramesPerSecond;
  }

  @Override
  public int timestampRepetitions() {
    return timestampRepetitions;
  }

  @Override
  public long timestampMismatchFrames() {
    return timestampMismatchFrames;
  }

  @Override
  public long interleavedBeacons() {
    return interleavedBeacons;
  }

  @Override
  public long trailingElementFrames() {
    return trailingElementFrames;
  }

  @Override
  public List<String> anomalies() {
    // Returns the stored list object itself, the same one passed to the builder's anomalies
    // setter.
    return anomalies;
  }

  @Override
  public @Nullable String outcome() {
    return outcome;
  }

  @Override
  public @Nullable Integer signalStrengthMin() {
    return signalStrengthMin;
  }

  @Override
  public @Nullable Integer signalStrengthMax() {
    return signalStrengthMax;
  }

  @Override
  public @Nullable Float signalStrengthAverage() {
    return signalStrengthAverage;
  }

  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @Override
  public String toString() {
    // String concatenation prints unset nullable values as the text null and the list through its
    // own toString; the label uses the abstract type's name rather than this class's.
    return "ChannelSwitchEntry{"
        + "id=" + id
        + ", tapUuid=" + tapUuid
        + ", bssid=" + bssid
        + ", frameType=" + frameType
        + ", announcementType=" + announcementType
        + ", switchMode=" + switchMode
        + ", frequency=" + frequency
        + ", newOperatingClass=" + newOperatingClass
        + ", newChannel=" + newChannel
        + ", newFrequency=" + newFrequency
        + ", countMin=" + countMin
        + ", countMax=" + countMax
        + ", frameCount=" + frameCount
        + ", peakFramesPerSecond=" + peakFramesPerSecond
        + ", timestampRepetitions=" + timestampRepetitions
        + ", timestampMismatchFrames=" + timestampMismatchFrames
        + ", interleavedBeacons=" + interleavedBeacons
        + ", trailingElementFrames=" + trailingElementFrames
        + ", anomalies=" + anomalies
        + ", outcome=" + outcome
        + ", signalStrengthMin=" + signalStrengthMin
        + ", signalStrengthMax=" + signalStrengthMax
        + ", signalStrengthAverage=" + signalStrengthAverage
        + ", createdAt=" + createdAt
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    // The same reference skips all 24 field comparisons.
    if (o == this) {
      return true;
    }
    // Accepts any ChannelSwitchEntry, not only this class, and reads the other side through its
    // accessors, so a different implementation holding equal values compares equal.
    if (o instanceof ChannelSwitchEntry) {
      ChannelSwitchEntry that = (ChannelSwitchEntry) o;
      // Required object fields call equals directly because build guarantees they are non-null;
      // each nullable field instead treats two nulls as equal and a null against a value as
      // unequal.
      return this.id == that.id()
          && this.tapUuid.equals(that.tapUuid())
          && this.bssid.equals(that.bssid())
          && this.frameType.equals(that.frameType())
          && this.announcementType.equals(that.announcementType())
          && this.switchMode == that.switchMode()
          && (this.frequency == null ? that.frequency() == null : this.frequency.equals(that.frequency()))
          && (this.newOperatingClass == null ? that.newOperatingClass() == null : this.newOperatingClass.equals(that.newOperatingClass()))
          && this.newChannel == that.newChannel()
          && (this.newFrequency == null ? that.newFrequency() == null : this.newFrequency.equals(that.newFrequency()))
          && this.countMin == that.countMin()
          && this.countMax == that.countMax()
          && this.frameCount == that.frameCount()
          && this.peakFramesPerSecond == that.peakFramesPerSecond()
          && this.timestampRepetitions == that.timestampRepetitions()
          && this.timestampMismatchFrames == that.timestampMismatchFrames()
          && this.interleavedBeacons == that.interleavedBeacons()
          && this.trailingElementFrames == that.trailingElementFrames()
          && this.anomalies.equals(that.anomalies())
          && (this.outcome == null ? that.outcome() == null : this.outcome.equals(that.outcome()))
          && (this.signalStrengthMin == null ? that.signalStrengthMin() == null : this.signalStrengthMin.equals(that.signalStrengthMin()))
          && (this.signalStrengthMax == null ? that.signalStrengthMax() == null : this.signalStrengthMax.equals(that.signalStrengthMax()))
          && (this.signalStrengthAverage == null ? that.signalStrengthAverage() == null : this.signalStrengthAverage.equals(that.signalStrengthAverage()))
          && this.createdAt.equals(that.createdAt());
    }
    // Anything that is not a ChannelSwitchEntry, including null, fails the instanceof test and is
    // unequal.
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
    // that field's hash; int overflow wraps silently. Reordering the fields changes every
    // resulting hash.
    int h = 1;
    h *= 1000003;
    // A long is folded by XORing its high and low 32-bit halves and truncating: id 0x100000002
    // gives 0x1 ^ 0x100000002 = 0x100000003, which casts to int 3.
    h ^= (int) ((id >>> 32) ^ id);
    h *= 1000003;
    h ^= tapUuid.hashCode();
    h *= 1000003;
    h ^= bssid.hashCode();
    h *= 1000003;
    h ^= frameType.hashCode();
    h *= 1000003;
    h ^= announcementType.hashCode();
    h *= 1000003;
    // Int fields are XORed in directly, their value serving as their own hash.
    h ^= switchMode;
    h *= 1000003;
    // An unset nullable value contributes 0, consistent with equals treating two nulls as equal.
    h ^= (frequency == null) ? 0 : frequency.hashCode();
    h *= 1000003;
    h ^= (newOperatingClass == null) ? 0 : newOperatingClass.hashCode();
    h *= 1000003;
    h ^= newChannel;
    h *= 1000003;
    h ^= (newFrequency == null) ? 0 : newFrequency.hashCode();
    h *= 1000003;
    h ^= countMin;
    h *= 1000003;
    h ^= countMax;
    h *= 1000003;
    h ^= (int) ((frameCount >>> 32) ^ frameCount);
    h *= 1000003;
    h ^= peakFramesPerSecond;
    h *= 1000003;
    h ^= timestampRepetitions;
    h *= 1000003;
    h ^= (int) ((timestampMismatchFrames >>> 32) ^ timestampMismatchFrames);
    h *= 1000003;
    h ^= (int) ((interleavedBeacons >>> 32) ^ interleavedBeacons);
    h *= 1000003;
    h ^= (int) ((trailingElementFrames >>> 32) ^ trailingElementFrames);
    h *= 1000003;
    // Uses the list's own hashCode, which agrees with the list equality used in equals, so equal
    // records always hash alike.
    h ^= anomalies.hashCode();
    h *= 1000003;
    h ^= (outcome == null) ? 0 : outcome.hashCode();
    h *= 1000003;
    h ^= (signalStrengthMin == null) ? 0 : signalStrengthMin.hashCode();
    h *= 1000003;
    h ^= (signalStrengthMax == null) ? 0 : signalStrengthMax.hashCode();
    h *= 1000003;
    h ^= (signalStrengthAverage == null) ? 0 : signalStrengthAverage.hashCode();
    h *= 1000003;
    h ^= createdAt.hashCode();
    return h;
  }

  /**
   * Collects values across separate setter calls and validates nothing across fields. build does
   * not clear the builder's state, so calling it again yields another instance with the same
   * values.
   */
  static final class Builder extends ChannelSwitchEntry.Builder {
    private long id;
    private UUID tapUuid;
    private String bssid;
    private String frameType;
    private String announcementType;
    private int switchMode;
    /**
     * Object values are boxed here so that an unset one stays null until assigned, while primitive
     * values default to 0 and need the flag bits.
     */
    private Integer frequency;
    private Integer newOperatingClass;
    private int newChannel;
    private Integer newFrequency;
    private int countMin;
    private int countMax;
    private long frameCount;
    private int peakFramesPerSecond;
    private int timestampRepetitions;
    private long timestampMismatchFrames;
    private long interleavedBeacons;
    private long trailingElementFrames;
    private List<String> anomalies;
    private String outcome;
    private Integer signalStrengthMin;
    private Integer signalStrengthMax;
    private Float signalStrengthAverage;
    private DateTime createdAt;
    // One bit per required primitive property that has been set.
    private short setFlags;
    @Override
    public ChannelSwitchEntry.Builder id(long id) {
      this.id = id;
      // Bits 1, 2, 4 up to 1024 mark, in order, id, switchMode, newChannel, countMin, countMax,
      // frameCount, peakFramesPerSecond, timestampRepetitions, timestampMismatchFrames,
      // interleavedBeacons and trailingElementFrames; setting a value twice just sets the same bit
      // again, and no bit is ever cleared.
      setFlags |= 1;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder tapUuid(UUID tapUuid) {
      // Null is rejected immediately with NullPointerException rather than at build time; tapUuid,
      // bssid, frameType, announcementType, anomalies and createdAt all follow this rule.
      if (tapUuid == null) {
        throw new NullPointerException("Null tapUuid");
      }
      this.tapUuid = tapUuid;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder bssid(String bssid) {
      if (bssid == null) {
        throw new NullPointerException("Null bssid");
      }
      this.bssid = bssid;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder frameType(String frameType) {
      if (frameType == null) {
        throw new NullPointerException("Null frameType");
      }
      this.frameType = frameType;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder announcementType(String announcementType) {
      if (announcementType == null) {
        throw new NullPointerException("Null announcementType");
      }
      this.announcementType = announcementType;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder switchMode(int switchMode) {
      this.switchMode = switchMode;
      setFlags |= 2;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder frequency(@Nullable Integer frequency) {
      // Nullable setters store null as given and set no flag, since leaving these values unset is
      // allowed.
      this.frequency = frequency;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder newOperatingClass(@Nullable Integer newOperatingClass) {
      this.newOperatingClass = newOperatingClass;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder newChannel(int newChannel) {
      this.newChannel = newChannel;
      setFlags |= 4;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder newFrequency(@Nullable Integer newFrequency) {
      this.newFrequency = newFrequency;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder countMin(int countMin) {
      this.countMin = countMin;
      setFlags |= 8;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder countMax(int countMax) {
      this.countMax = countMax;
      setFlags |= 16;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder frameCount(long frameCount) {
      this.frameCount = frameCount;
      setFlags |= 32;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder peakFramesPerSecond(int peakFramesPerSecond) {
      this.peakFramesPerSecond = peakFramesPerSecond;
      setFlags |= 64;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder timestampRepetitions(int timestampRepetitions) {
      this.timestampRepetitions = timestampRepetitions;
      setFlags |= 128;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder timestampMismatchFrames(long timestampMismatchFrames) {
      this.timestampMismatchFrames = timestampMismatchFrames;
      setFlags |= 256;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder interleavedBeacons(long interleavedBeacons) {
      this.interleavedBeacons = interleavedBeacons;
      setFlags |= 512;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder trailingElementFrames(long trailingElementFrames) {
      this.trailingElementFrames = trailingElementFrames;
      setFlags |= 1024;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder anomalies(List<String> anomalies) {
      if (anomalies == null) {
        throw new NullPointerException("Null anomalies");
      }
      this.anomalies = anomalies;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder outcome(@Nullable String outcome) {
      this.outcome = outcome;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder signalStrengthMin(@Nullable Integer signalStrengthMin) {
      this.signalStrengthMin = signalStrengthMin;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder signalStrengthMax(@Nullable Integer signalStrengthMax) {
      this.signalStrengthMax = signalStrengthMax;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder signalStrengthAverage(@Nullable Float signalStrengthAverage) {
      this.signalStrengthAverage = signalStrengthAverage;
      return this;
    }
    @Override
    public ChannelSwitchEntry.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public ChannelSwitchEntry build() {
      // All eleven bits set give 1+2+…+1024 = 2047, so any other value means some primitive was
      // never set. The null checks catch required object values that were never set at all, since
      // their setters already refuse null.
      if (setFlags != 2047
          || tapUuid == null
          || bssid == null
          || frameType == null
          || announcementType == null
          || anomalies == null
          || createdAt == null) {
        // The message is built only on failure and lists every missing property in declaration
        // order. With everything set except countMax and createdAt, setFlags is 2047 − 16 = 2031
        // and the exception reads "Missing required properties: countMax createdAt".
        StringBuilder missing = new StringBuilder();
        if ((setFlags & 1) == 0) {
          missing.append(" id");
        }
        if (tapUuid == null) {
          missing.append(" tapUuid");
        }
        if (bssid == null) {
          missing.append(" bssid");
        }
        if (frameType == null) {
          missing.append(" frameType");
        }
        if (announcementType == null) {
          missing.append(" announcementType");
        }
        if ((setFlags & 2) == 0) {
          missing.append(" switchMode");
        }
        if ((setFlags & 4) == 0) {
          missing.append(" newChannel");
        }
        if ((setFlags & 8) == 0) {
          missing.append(" countMin");
        }
        if ((setFlags & 16) == 0) {
          missing.append(" countMax");
        }
        if ((setFlags & 32) == 0) {
          missing.append(" frameCount");
        }
        if ((setFlags & 64) == 0) {
          missing.append(" peakFramesPerSecond");
        }
        if ((setFlags & 128) == 0) {
          missing.append(" timestampRepetitions");
        }
        if ((setFlags & 256) == 0) {
          missing.append(" timestampMismatchFrames");
        }
        if ((setFlags & 512) == 0) {
          missing.append(" interleavedBeacons");
        }
        if ((setFlags & 1024) == 0) {
          missing.append(" trailingElementFrames");
        }
        if (anomalies == null) {
          missing.append(" anomalies");
        }
        if (createdAt == null) {
          missing.append(" createdAt");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Values are passed in the constructor's parameter order. Swapping two values of the same
      // type, such as countMin and countMax, would still compile, so this list must stay aligned
      // with the constructor.
      return new AutoValue_ChannelSwitchEntry(
          this.id,
          this.tapUuid,
          this.bssid,
          this.frameType,
          this.announcementType,
          this.switchMode,
          this.frequency,
          this.newOperatingClass,
          this.newChannel,
          this.newFrequency,
          this.countMin,
          this.countMax,
          this.frameCount,
          this.peakFramesPerSecond,
          this.timestampRepetitions,
          this.timestampMismatchFrames,
          this.interleavedBeacons,
          this.trailingElementFrames,
          this.anomalies,
          this.outcome,
          this.signalStrengthMin,
          this.signalStrengthMax,
          this.signalStrengthAverage,
          this.createdAt);
    }
  }

}
