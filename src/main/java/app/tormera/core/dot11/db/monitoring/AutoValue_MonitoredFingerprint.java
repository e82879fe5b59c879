/*
 * Immutable record of a fingerprint watched for a monitored BSSID: the BSSID row id, a UUID, the
 * fingerprint string, an optional parameters string and an int frameTypes. The nested Builder
 * collects the values. Its build() requires every property except parameters and then calls the
 * private constructor. equals and hashCode include parameters and treat null as a value in its own
 * right.
 */
package app.tormera.core.dot11.db.monitoring;

import jakarta.annotation.Nullable;

import java.util.UUID;

final class AutoValue_MonitoredFingerprint extends MonitoredFingerprint {

  private final long monitoredNetworkBSSIDId;

  private final UUID uuid;

  private final String fingerprint;

  /**
   * This is the only field that may be null, so equals and hashCode handle it separately.
   */
  private final @Nullable String parameters;

  private final int frameTypes;

  private AutoValue_MonitoredFingerprint(
      long monitoredNetworkBSSIDId,
      UUID uuid,
      String fingerprint,
      @Nullable String parameters,
      int frameTypes) {
    this.monitoredNetworkBSSIDId = monitoredNetworkBSSIDId;
    this.uuid = uuid;
    this.fingerprint = fingerprint;
    this.parameters = parameters;
    this.frameTypes = frameTypes;
  }

  @Override
  public long monitoredNetworkBSSIDId() {
    return monitoredNetworkBSSIDId;
  }

  @Override
  public UUID uuid() {
    return uuid;
  }

  @Override
  public String fingerprint() {
    return fingerprint;
  }

  @Override
  public @Nullable String parameters() {
    return parameters;
  }

  @Override
  public int frameTypes() {
    return frameTypes;
  }

  @Override
  public String toString() {
    return "MonitoredFingerprint{"
        + "monitoredNetworkBSSIDId=" + monitoredNetworkBSSIDId + ", "
        + "uuid=" + uuid + ", "
        + "fingerprint=" + fingerprint + ", "
        + "parameters=" + parameters + ", "
        + "frameTypes=" + frameTypes
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MonitoredFingerprint) {
      MonitoredFingerprint that = (MonitoredFingerprint) o;
      return this.monitoredNetworkBSSIDId == that.monitoredNetworkBSSIDId()
          && this.uuid.equals(that.uuid())
          && this.fingerprint.equals(that.fingerprint())
          && (this.parameters == null ? that.parameters() == null : this.parameters.equals(that.parameters()))
          && this.frameTypes == that.frameTypes();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (int) ((monitoredNetworkBSSIDId >>> 32) ^ monitoredNetworkBSSIDId);
    h$ *= 1000003;
    h$ ^= uuid.hashCode();
    h$ *= 1000003;
    h$ ^= fingerprint.hashCode();
    h$ *= 1000003;
    // A null parameters value contributes 0, so the hash cannot throw.
    h$ ^= (parameters == null) ? 0 : parameters.hashCode();
    h$ *= 1000003;
    // The int is mixed in directly, with no high/low folding like the long above.
    h$ ^= frameTypes;
    return h$;
  }

  static final class Builder extends MonitoredFingerprint.Builder {
    private long monitoredNetworkBSSIDId;
    private @org.jspecify.annotations.Nullable UUID uuid;
    private @org.jspecify.annotations.Nullable String fingerprint;
    /**
     * This field has no flag and no null check, so leaving it unset leaves it null and build()
     * accepts that.
     */
    private String parameters;
    private int frameTypes;
    /**
     * Bit 1 marks monitoredNetworkBSSIDId as set and bit 2 marks frameTypes.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public MonitoredFingerprint.Builder monitoredNetworkBSSIDId(long monitoredNetworkBSSIDId) {
      this.monitoredNetworkBSSIDId = monitoredNetworkBSSIDId;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public MonitoredFingerprint.Builder uuid(UUID uuid) {
      if (uuid == null) {
        throw new NullPointerException("Null uuid");
      }
      this.uuid = uuid;
      return this;
    }
    @Override
    public MonitoredFingerprint.Builder fingerprint(String fingerprint) {
      if (fingerprint == null) {
        throw new NullPointerException("Null fingerprint");
      }
      this.fingerprint = fingerprint;
      return this;
    }
    @Override
    public MonitoredFingerprint.Builder parameters(@Nullable String parameters) {
      this.parameters = parameters;
      return this;
    }
    @Override
    public MonitoredFingerprint.Builder frameTypes(int frameTypes) {
      this.frameTypes = frameTypes;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public MonitoredFingerprint build() {
      // If only frameTypes was set, set$0 is 2 and the message starts with
      // monitoredNetworkBSSIDId. Missing names are listed in property order.
      if (set$0 != 3
          || this.uuid == null
          || this.fingerprint == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" monitoredNetworkBSSIDId");
        }
        if (this.uuid == null) {
          missing.append(" uuid");
        }
        if (this.fingerprint == null) {
          missing.append(" fingerprint");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" frameTypes");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MonitoredFingerprint(
          this.monitoredNetworkBSSIDId,
          this.uuid,
          this.fingerprint,
          this.parameters,
          this.frameTypes);
    }
  }

}
