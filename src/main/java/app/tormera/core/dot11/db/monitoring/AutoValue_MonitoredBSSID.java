/*
 * Immutable record of a monitored BSSID: a row id, the id of its monitored network, a UUID, the
 * BSSID string and a FingerprintResolution. Instances can only be made through the nested Builder,
 * because the constructor is private. build() checks that every property was supplied before
 * calling that constructor. equals and hashCode cover all five properties, so two records match
 * only when every value matches.
 */
package app.tormera.core.dot11.db.monitoring;

import app.tormera.core.dot11.fingerprints.FingerprintResolution;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

final class AutoValue_MonitoredBSSID extends MonitoredBSSID {

  private final long id;

  private final long monitoredNetworkId;

  private final UUID uuid;

  private final String bssid;

  private final FingerprintResolution fingerprintResolution;

  /**
   * Takes values as given; the Builder's setters reject nulls, so every field here is non-null.
   */
  private AutoValue_MonitoredBSSID(
      long id,
      long monitoredNetworkId,
      UUID uuid,
      String bssid,
      FingerprintResolution fingerprintResolution) {
    this.id = id;
    this.monitoredNetworkId = monitoredNetworkId;
    this.uuid = uuid;
    this.bssid = bssid;
    this.fingerprintResolution = fingerprintResolution;
  }

  @Override
  public long id() {
    return id;
  }

  @Override
  public long monitoredNetworkId() {
    return monitoredNetworkId;
  }

  @Override
  public UUID uuid() {
    return uuid;
  }

  @Override
  public String bssid() {
    return bssid;
  }

  @Override
  public FingerprintResolution fingerprintResolution() {
    return fingerprintResolution;
  }

  @Override
  public String toString() {
    return "MonitoredBSSID{"
        + "id=" + id + ", "
        + "monitoredNetworkId=" + monitoredNetworkId + ", "
        + "uuid=" + uuid + ", "
        + "bssid=" + bssid + ", "
        + "fingerprintResolution=" + fingerprintResolution
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MonitoredBSSID) {
      MonitoredBSSID that = (MonitoredBSSID) o;
      // The other object is read through its accessors, so any MonitoredBSSID implementation can
      // compare equal. Calling equals on this side's fields cannot throw because none of them can
      // be null.
      return this.id == that.id()
          && this.monitoredNetworkId == that.monitoredNetworkId()
          && this.uuid.equals(that.uuid())
          && this.bssid.equals(that.bssid())
          && this.fingerprintResolution.equals(that.fingerprintResolution());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Multiplying by the prime before each field makes the hash depend on field order, so swapped
    // id and monitoredNetworkId values usually hash differently.
    h$ *= 1000003;
    // Folds the long into an int by XORing its high and low halves. For id 0x100000002 the high
    // half is 1, and 1 XOR 0x100000002 gives 0x100000003, which casts to 3.
    h$ ^= (int) ((id >>> 32) ^ id);
    h$ *= 1000003;
    h$ ^= (int) ((monitoredNetworkId >>> 32) ^ monitoredNetworkId);
    h$ *= 1000003;
    h$ ^= uuid.hashCode();
    h$ *= 1000003;
    h$ ^= bssid.hashCode();
    h$ *= 1000003;
    h$ ^= fingerprintResolution.hashCode();
    return h$;
  }

  static final class Builder extends MonitoredBSSID.Builder {
    private long id;
    private long monitoredNetworkId;
    private @Nullable UUID uuid;
    private @Nullable String bssid;
    private @Nullable FingerprintResolution fingerprintResolution;
    /**
     * Bit flags for the two primitive properties, which have no null to mark them as unset: 1 for
     * id and 2 for monitoredNetworkId.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public MonitoredBSSID.Builder id(long id) {
      this.id = id;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public MonitoredBSSID.Builder monitoredNetworkId(long monitoredNetworkId) {
      this.monitoredNetworkId = monitoredNetworkId;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public MonitoredBSSID.Builder uuid(UUID uuid) {
      // Rejecting null here means build() only sees a null field when this setter was never
      // called.
      if (uuid == null) {
        throw new NullPointerException("Null uuid");
      }
      this.uuid = uuid;
      return this;
    }
    @Override
    public MonitoredBSSID.Builder bssid(String bssid) {
      if (bssid == null) {
        throw new NullPointerException("Null bssid");
      }
      this.bssid = bssid;
      return this;
    }
    @Override
    public MonitoredBSSID.Builder fingerprintResolution(
        FingerprintResolution fingerprintResolution) {
      if (fingerprintResolution == null) {
        throw new NullPointerException("Null fingerprintResolution");
      }
      this.fingerprintResolution = fingerprintResolution;
      return this;
    }
    @Override
    public MonitoredBSSID build() {
      // A value other than 3 means a primitive setter was skipped. For example, if only id was
      // set, set$0 is 1 and the message names monitoredNetworkId, plus any object fields left
      // null.
      if (set$0 != 3
          || this.uuid == null
          || this.bssid == null
          || this.fingerprintResolution == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" id");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" monitoredNetworkId");
        }
        if (this.uuid == null) {
          missing.append(" uuid");
        }
        if (this.bssid == null) {
          missing.append(" bssid");
        }
        if (this.fingerprintResolution == null) {
          missing.append(" fingerprintResolution");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MonitoredBSSID(
          this.id,
          this.monitoredNetworkId,
          this.uuid,
          this.bssid,
          this.fingerprintResolution);
    }
  }

}
