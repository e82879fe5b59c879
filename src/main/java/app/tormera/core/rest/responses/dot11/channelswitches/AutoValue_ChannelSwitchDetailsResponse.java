/*
 * Holds one channel-switch record as an immutable value that is assembled through the nested
 * Builder and read back through accessors whose @JsonProperty names give the snake_case JSON keys.
 * The Builder collects all 27 properties and then checks in build() that every required one is
 * present before it calls the private constructor, so an instance never holds null in a required
 * reference. Primitive properties cannot be null, so the Builder tracks whether each was set with
 * one bit in setFlags. equals, hashCode and toString each cover all 27 properties in the same
 * declaration order.
 */
package app.tormera.core.rest.responses.dot11.channelswitches;

import app.tormera.core.rest.responses.dot11.Dot11MacLinkMetadataResponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Concrete value type behind the abstract ChannelSwitchDetailsResponse accessors. The constructor
 * is private, so inside this file instances come only from Builder.build(), which is where the
 * required-property checks happen. Fields are final, but the anomalies list is stored as the
 * reference it was given.
 */
final class AutoValue_ChannelSwitchDetailsResponse extends ChannelSwitchDetailsResponse {

  /**
   * Required primitive. It defaults to 0 and cannot signal absence, so the Builder records that it
   * was set with bit 0x1 of setFlags.
   */
  private final long id;

  private final UUID tapUuid;

  /**
   * Optional. The Builder lets it stay null, so equals, hashCode and toString all handle a null
   * value.
   */
  private final @Nullable String tapName;

  private final DateTime timestamp;

  /**
   * Required. Its own equals and hashCode take part in this object's equality and hash, so two
   * records only match if their link metadata objects also match.
   */
  private final Dot11MacLinkMetadataResponse bssid;

  private final String frameType;

  private final String announcementType;

  /**
   * Required primitive, tracked by bit 0x2 in the Builder.
   */
  private final int switchMode;

  /**
   * Optional boxed Integer. Null here means "not set", which a primitive int could not express.
   */
  private final @Nullable Integer frequency;

  private final @Nullable Integer newOperatingClass;

  private final int newChannel;

  private final @Nullable Integer newFrequency;

  /**
   * Required, Builder bit 0x8. Nothing here checks how it relates to countMax, so countMin greater
   * than countMax is accepted as given.
   */
  private final int countMin;

  private final int countMax;

  /**
   * Required long, Builder bit 0x20. The three long counters below follow the same pattern with
   * bits 0x100, 0x200 and 0x400.
   */
  private final long frameCount;

  private final int peakFramesPerSecond;

  private final int timestampRepetitions;

  private final long timestampMismatchFrames;

  private final long interleavedBeacons;

  private final long trailingElementFrames;

  /**
   * Required and non-null, but it may be empty. Equality and hashing use the list's own equals and
   * hashCode, which makes element order significant for a List.
   */
  private final List<String> anomalies;

  private final @Nullable String outcome;

  private final @Nullable Integer signalStrengthMin;

  private final @Nullable Integer signalStrengthMax;

  /**
   * Optional. It is compared with Float.equals, which compares bit patterns: two NaN values count
   * as equal, and 0.0f and -0.0f do not.
   */
  private final @Nullable Float signalStrengthAverage;

  /**
   * Optional. When it is null, monitoredNetworkSsid is not forced to be null too, because the two
   * are set and checked independently.
   */
  private final @Nullable UUID monitoredNetworkUuid;

  private final @Nullable String monitoredNetworkSsid;

  /**
   * Performs no validation and only assigns fields. Any non-null guarantee for required properties
   * depends entirely on Builder.build() having run its checks first.
   */
  private AutoValue_ChannelSwitchDetailsResponse(
      long id,
      UUID tapUuid,
      @Nullable String tapName,
      DateTime timestamp,
      Dot11MacLinkMetadataResponse bssid,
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
      @Nullable UUID monitoredNetworkUuid,
      @Nullable String monitoredNetworkSsid) {
    this.id = id;
    this.tapUuid = tapUuid;
    this.tapName = tapName;
    this.timestamp = timestamp;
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
    this.monitoredNetworkUuid = monitoredNetworkUuid;
    this.monitoredNetworkSsid = monitoredNetworkSsid;
  }

  /**
   * The annotation value is the JSON key for this accessor. Changing the string renames the field
   * in every serialized response, while the Java accessor name stays the same.
   */
  @JsonProperty(value = "id")
  @Override public long id() {
    return id;
  }

  @JsonProperty(value = "tap_uuid")
  @Override public UUID tapUuid() {
    return tapUuid;
  }

  @JsonProperty(value = "tap_name")
  @Override public @Nullable String tapName() {
    return tapName;
  }

  /**
   * The annotation decides the key here, but the timestamp's own format in JSON depends on how the
   * serializer handles Joda DateTime.
   */
  @JsonProperty(value = "timestamp")
  @Override public DateTime timestamp() {
    return timestamp;
  }

  @JsonProperty(value = "bssid")
  @Override public Dot11MacLinkMetadataResponse bssid() {
    return bssid;
  }

  @JsonProperty(value = "frame_type")
  @Override public String frameType() {
    return frameType;
  }

  @JsonProperty(value = "announcement_type")
  @Override public String announcementType() {
    return announcementType;
  }

  @JsonProperty(value = "switch_mode")
  @Override public int switchMode() {
    return switchMode;
  }

  /**
   * Returns null when the Builder never received a frequency, and callers must unbox with care
   * because a null Integer throws when it is auto-unboxed.
   */
  @JsonProperty(value = "frequency")
  @Override public @Nullable Integer frequency() {
    return frequency;
  }

  @JsonProperty(value = "new_operating_class")
  @Override public @Nullable Integer newOperatingClass() {
    return newOperatingClass;
  }

  @JsonProperty(value = "new_channel")
  @Override public int newChannel() {
    return newChannel;
  }

  @JsonProperty(value = "new_frequency")
  @Override public @Nullable Integer newFrequency() {
    return newFrequency;
  }

  @JsonProperty(value = "count_min")
  @Override public int countMin() {
    return countMin;
  }

  @JsonProperty(value = "count_max")
  @Override public int countMax() {
    return countMax;
  }

  @JsonProperty(value = "frame_count")
  @Override public long frameCount() {
    return frameCount;
  }

  @JsonProperty(value = "peak_frames_per_second")
  @Override public int peakFramesPerSecond() {
    return peakFramesPerSecond;
  }

  @JsonProperty(value = "timestamp_repetitions")
  @Override public int timestampRepetitions() {
    return timestampRepetitions;
  }

  @JsonProperty(value = "timestamp_mismatch_frames")
  @Override public long timestampMismatchFrames() {
    return timestampMismatchFrames;
  }

  @JsonProperty(value = "interleaved_beacons")
  @Override public long interleavedBeacons() {
    return interleavedBeacons;
  }

  @JsonProperty(value = "trailing_element_frames")
  @Override public long trailingElementFrames() {
    return trailingElementFrames;
  }

  /**
   * Returns the stored reference directly, so a caller holding the same list sees any change made
   * to it elsewhere.
   */
  @JsonProperty(value = "anomalies")
  @Override public List<String> anomalies() {
    return anomalies;
  }

  @JsonProperty(value = "outcome")
  @Override public @Nullable String outcome() {
    return outcome;
  }

  @JsonProperty(value = "signal_strength_min")
  @Override public @Nullable Integer signalStrengthMin() {
    return signalStrengthMin;
  }

  @JsonProperty(value = "signal_strength_max")
  @Override public @Nullable Integer signalStrengthMax() {
    return signalStrengthMax;
  }

  @JsonProperty(value = "signal_strength_average")
  @Override public @Nullable Float signalStrengthAverage() {
    return signalStrengthAverage;
  }

  @JsonProperty(value = "monitored_network_uuid")
  @Override public @Nullable UUID monitoredNetworkUuid() {
    return monitoredNetworkUuid;
  }

  @JsonProperty(value = "monitored_network_ssid")
  @Override public @Nullable String monitoredNetworkSsid() {
    return monitoredNetworkSsid;
  }

  /**
   * Lists every property in declaration order with a null printed as the word null. The prefix
   * uses the abstract type's name rather than this class's name.
   */
  @Override
  public String toString() {
    return "ChannelSwitchDetailsResponse{"
        + "id=" + id + ", "
        + "tapUuid=" + tapUuid + ", "
        + "tapName=" + tapName + ", "
        + "timestamp=" + timestamp + ", "
        + "bssid=" + bssid + ", "
        + "frameType=" + frameType + ", "
        + "announcementType=" + announcementType + ", "
        + "switchMode=" + switchMode + ", "
        + "frequency=" + frequency + ", "
        + "newOperatingClass=" + newOperatingClass + ", "
        + "newChannel=" + newChannel + ", "
        + "newFrequency=" + newFrequency + ", "
        + "countMin=" + countMin + ", "
        + "countMax=" + countMax + ", "
        + "frameCount=" + frameCount + ", "
        + "peakFramesPerSecond=" + peakFramesPerSecond + ", "
        + "timestampRepetitions=" + timestampRepetitions + ", "
        + "timestampMismatchFrames=" + timestampMismatchFrames + ", "
        + "interleavedBeacons=" + interleavedBeacons + ", "
        + "trailingElementFrames=" + trailingElementFrames + ", "
        + "anomalies=" + anomalies + ", "
        + "outcome=" + outcome + ", "
        + "signalStrengthMin=" + signalStrengthMin + ", "
        + "signalStrengthMax=" + signalStrengthMax + ", "
        + "signalStrengthAverage=" + signalStrengthAverage + ", "
        + "monitoredNetworkUuid=" + monitoredNetworkUuid + ", "
        + "monitoredNetworkSsid=" + monitoredNetworkSsid
        + "}";
  }

  /**
   * Equality is by value across all 27 properties, not by identity. It accepts any
   * ChannelSwitchDetailsResponse implementation and reads the other side through its accessors.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    // Identity shortcut, which skips the 27 comparisons when an object is compared with itself.
    if (o == this) {
      return true;
    }
    // Uses instanceof on the abstract type, so another subclass with equal property values also
    // compares equal. A null argument fails this test and falls through to false.
    if (o instanceof ChannelSwitchDetailsResponse) {
      ChannelSwitchDetailsResponse that = (ChannelSwitchDetailsResponse) o;
      // Primitives are compared with ==. Required references call equals directly because build()
      // guarantees they are non-null. Each nullable property uses the null-safe pattern, in which
      // two nulls are equal and null versus non-null is not. Any new property must be added here
      // and in hashCode together.
      return this.id == that.id()
          && this.tapUuid.equals(that.tapUuid())
          && (this.tapName == null ? that.tapName() == null : this.tapName.equals(that.tapName()))
          && this.timestamp.equals(that.timestamp())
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
          && (this.monitoredNetworkUuid == null ? that.monitoredNetworkUuid() == null : this.monitoredNetworkUuid.equals(that.monitoredNetworkUuid()))
          && (this.monitoredNetworkSsid == null ? that.monitoredNetworkSsid() == null : this.monitoredNetworkSsid.equals(that.monitoredNetworkSsid()));
    }
    return false;
  }

  /**
   * Folds each property into one accumulator by multiplying it by 1000003 and then XOR-ing in that
   * property's hash, in the same order that equals checks them. Equal objects therefore hash
   * equally. Because the order matters, reordering these steps changes every hash value.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds a 64-bit long into 32 bits by XOR-ing its high half into its low half. For example, id
    // 0x100000002 gives 1 ^ 0x100000002 = 0x100000003, which truncates to the int 3.
    h$ ^= (int) ((id >>> 32) ^ id);
    h$ *= 1000003;
    h$ ^= tapUuid.hashCode();
    h$ *= 1000003;
    // A null optional property contributes 0, which matches equals treating two nulls as equal.
    h$ ^= (tapName == null) ? 0 : tapName.hashCode();
    h$ *= 1000003;
    h$ ^= timestamp.hashCode();
    h$ *= 1000003;
    h$ ^= bssid.hashCode();
    h$ *= 1000003;
    h$ ^= frameType.hashCode();
    h$ *= 1000003;
    h$ ^= announcementType.hashCode();
    h$ *= 1000003;
    // int properties are XOR-ed in directly, because an int is already its own hash.
    h$ ^= switchMode;
    h$ *= 1000003;
    h$ ^= (frequency == null) ? 0 : frequency.hashCode();
    h$ *= 1000003;
    h$ ^= (newOperatingClass == null) ? 0 : newOperatingClass.hashCode();
    h$ *= 1000003;
    h$ ^= newChannel;
    h$ *= 1000003;
    h$ ^= (newFrequency == null) ? 0 : newFrequency.hashCode();
    h$ *= 1000003;
    h$ ^= countMin;
    h$ *= 1000003;
    h$ ^= countMax;
    h$ *= 1000003;
    h$ ^= (int) ((frameCount >>> 32) ^ frameCount);
    h$ *= 1000003;
    h$ ^= peakFramesPerSecond;
    h$ *= 1000003;
    h$ ^= timestampRepetitions;
    h$ *= 1000003;
    h$ ^= (int) ((timestampMismatchFrames >>> 32) ^ timestampMismatchFrames);
    h$ *= 1000003;
    h$ ^= (int) ((interleavedBeacons >>> 32) ^ interleavedBeacons);
    h$ *= 1000003;
    h$ ^= (int) ((trailingElementFrames >>> 32) ^ trailingElementFrames);
    h$ *= 1000003;
    h$ ^= anomalies.hashCode();
    h$ *= 1000003;
    h$ ^= (outcome == null) ? 0 : outcome.hashCode();
    h$ *= 1000003;
    h$ ^= (signalStrengthMin == null) ? 0 : signalStrengthMin.hashCode();
    h$ *= 1000003;
    h$ ^= (signalStrengthMax == null) ? 0 : signalStrengthMax.hashCode();
    h$ *= 1000003;
    h$ ^= (signalStrengthAverage == null) ? 0 : signalStrengthAverage.hashCode();
    h$ *= 1000003;
    h$ ^= (monitoredNetworkUuid == null) ? 0 : monitoredNetworkUuid.hashCode();
    h$ *= 1000003;
    h$ ^= (monitoredNetworkSsid == null) ? 0 : monitoredNetworkSsid.hashCode();
    // Multiplication overflow wraps around silently in int arithmetic. That is harmless here,
    // because only consistency between equal objects matters.
    return h$;
  }

  /**
   * Mutable accumulator for one record. Every field starts as null or 0 until its setter runs.
   * Required references prove they were set by being non-null, and required primitives prove it
   * through setFlags. The setters return this so calls can be chained, and the abstract return
   * type keeps the chain on the public builder API.
   */
  static final class Builder extends ChannelSwitchDetailsResponse.Builder {
    private long id;
    private @Nullable UUID tapUuid;
    private String tapName;
    private @Nullable DateTime timestamp;
    private @Nullable Dot11MacLinkMetadataResponse bssid;
    private @Nullable String frameType;
    private @Nullable String announcementType;
    private int switchMode;
    /**
     * Optional properties have no flag and no null check, so if their setter is never called they
     * reach the constructor as null.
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
    private @Nullable List<String> anomalies;
    private String outcome;
    private Integer signalStrengthMin;
    private Integer signalStrengthMax;
    private Float signalStrengthAverage;
    private UUID monitoredNetworkUuid;
    private String monitoredNetworkSsid;
    // One bit per required primitive property that has been set.
    private short setFlags;
    Builder() {
    }
    /**
     * Setting 0 is recorded as set, which is the reason for the flag bit: the field's default is
     * also 0.
     */
    @Override
    public ChannelSwitchDetailsResponse.Builder id(long id) {
      this.id = id;
      setFlags |= 0x1;
      return this;
    }
    /**
     * Required reference properties reject null in the setter, so the error appears at the call
     * that passed it rather than later in build().
     */
    @Override
    public ChannelSwitchDetailsResponse.Builder tapUuid(UUID tapUuid) {
      if (tapUuid == null) {
        throw new NullPointerException("Null tapUuid");
      }
      this.tapUuid = tapUuid;
      return this;
    }
    /**
     * Optional, so null is accepted and stored. Calling it again overwrites the earlier value, as
     * every setter here does.
     */
    @Override
    public ChannelSwitchDetailsResponse.Builder tapName(String tapName) {
      this.tapName = tapName;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder timestamp(DateTime timestamp) {
      if (timestamp == null) {
        throw new NullPointerException("Null timestamp");
      }
      this.timestamp = timestamp;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder bssid(Dot11MacLinkMetadataResponse bssid) {
      if (bssid == null) {
        throw new NullPointerException("Null bssid");
      }
      this.bssid = bssid;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder frameType(String frameType) {
      if (frameType == null) {
        throw new NullPointerException("Null frameType");
      }
      this.frameType = frameType;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder announcementType(String announcementType) {
      if (announcementType == null) {
        throw new NullPointerException("Null announcementType");
      }
      this.announcementType = announcementType;
      return this;
    }
    /**
     * Sets bit 0x2. Calling it twice is harmless, because OR-ing in the same bit again leaves
     * setFlags unchanged.
     */
    @Override
    public ChannelSwitchDetailsResponse.Builder switchMode(int switchMode) {
      this.switchMode = switchMode;
      setFlags |= 0x2;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder frequency(Integer frequency) {
      this.frequency = frequency;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder newOperatingClass(Integer newOperatingClass) {
      this.newOperatingClass = newOperatingClass;
      return this;
    }
    /**
     * Sets bit 0x4, the flag that build() checks for newChannel.
     */
    @Override
    public ChannelSwitchDetailsResponse.Builder newChannel(int newChannel) {
      this.newChannel = newChannel;
      setFlags |= 0x4;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder newFrequency(Integer newFrequency) {
      this.newFrequency = newFrequency;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder countMin(int countMin) {
      this.countMin = countMin;
      setFlags |= 0x8;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder countMax(int countMax) {
      this.countMax = countMax;
      setFlags |= 0x10;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder frameCount(long frameCount) {
      this.frameCount = frameCount;
      setFlags |= 0x20;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder peakFramesPerSecond(int peakFramesPerSecond) {
      this.peakFramesPerSecond = peakFramesPerSecond;
      setFlags |= 0x40;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder timestampRepetitions(int timestampRepetitions) {
      this.timestampRepetitions = timestampRepetitions;
      setFlags |= 0x80;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder timestampMismatchFrames(long timestampMismatchFrames) {
      this.timestampMismatchFrames = timestampMismatchFrames;
      setFlags |= 0x100;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder interleavedBeacons(long interleavedBeacons) {
      this.interleavedBeacons = interleavedBeacons;
      setFlags |= 0x200;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder trailingElementFrames(long trailingElementFrames) {
      this.trailingElementFrames = trailingElementFrames;
      setFlags |= 0x400;
      return this;
    }
    /**
     * Rejects null, but an empty list passes. The list is kept by reference, so later changes to
     * it by the caller show up in any instance built from it.
     */
    @Override
    public ChannelSwitchDetailsResponse.Builder anomalies(List<String> anomalies) {
      if (anomalies == null) {
        throw new NullPointerException("Null anomalies");
      }
      this.anomalies = anomalies;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder outcome(String outcome) {
      this.outcome = outcome;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder signalStrengthMin(Integer signalStrengthMin) {
      this.signalStrengthMin = signalStrengthMin;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder signalStrengthMax(Integer signalStrengthMax) {
      this.signalStrengthMax = signalStrengthMax;
      return this;
    }
    /**
     * Optional with no flag. Passing null clears a value that was set earlier, and build() then
     * passes null on.
     */
    @Override
    public ChannelSwitchDetailsResponse.Builder signalStrengthAverage(Float signalStrengthAverage) {
      this.signalStrengthAverage = signalStrengthAverage;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder monitoredNetworkUuid(UUID monitoredNetworkUuid) {
      this.monitoredNetworkUuid = monitoredNetworkUuid;
      return this;
    }
    @Override
    public ChannelSwitchDetailsResponse.Builder monitoredNetworkSsid(String monitoredNetworkSsid) {
      this.monitoredNetworkSsid = monitoredNetworkSsid;
      return this;
    }
    /**
     * Fast path: setFlags must equal 0x7ff (all eleven primitive bits set) and all six required
     * references must be non-null. Only when that fails does it work out which properties are
     * missing. build() can be called more than once, and each call returns a new instance that
     * shares the same references, including the anomalies list.
     */
    @Override
    public ChannelSwitchDetailsResponse build() {
      if (setFlags != 0x7ff
          || tapUuid == null
          || timestamp == null
          || bssid == null
          || frameType == null
          || announcementType == null
          || anomalies == null) {
        // Collects the names of all missing properties in declaration order, not in the order the
        // setters were called. For example, if only countMax and anomalies are missing, setFlags
        // is 0x7ef and the message reads "Missing required properties: countMax anomalies".
        StringBuilder missing = new StringBuilder();
        // Each name is appended with a leading space, so the names separate cleanly from each
        // other and from the colon in the exception text.
        if ((setFlags & 0x1) == 0) {
          missing.append(" id");
        }
        if (tapUuid == null) {
          missing.append(" tapUuid");
        }
        if (timestamp == null) {
          missing.append(" timestamp");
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
        if ((setFlags & 0x2) == 0) {
          missing.append(" switchMode");
        }
        if ((setFlags & 0x4) == 0) {
          missing.append(" newChannel");
        }
        if ((setFlags & 0x8) == 0) {
          missing.append(" countMin");
        }
        if ((setFlags & 0x10) == 0) {
          missing.append(" countMax");
        }
        if ((setFlags & 0x20) == 0) {
          missing.append(" frameCount");
        }
        if ((setFlags & 0x40) == 0) {
          missing.append(" peakFramesPerSecond");
        }
        if ((setFlags & 0x80) == 0) {
          missing.append(" timestampRepetitions");
        }
        if ((setFlags & 0x100) == 0) {
          missing.append(" timestampMismatchFrames");
        }
        if ((setFlags & 0x200) == 0) {
          missing.append(" interleavedBeacons");
        }
        if ((setFlags & 0x400) == 0) {
          missing.append(" trailingElementFrames");
        }
        if (anomalies == null) {
          missing.append(" anomalies");
        }
        // The Builder state is left as it was, so a caller can set the missing properties and call
        // build() again.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The arguments must follow the constructor's parameter order exactly. Many neighbouring
      // parameters share a type (int, long, Integer), so swapping two of them would still compile
      // but would silently put values into the wrong fields.
      return new AutoValue_ChannelSwitchDetailsResponse(
          this.id,
          this.tapUuid,
          this.tapName,
          this.timestamp,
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
          this.monitoredNetworkUuid,
          this.monitoredNetworkSsid);
    }
  }

}
