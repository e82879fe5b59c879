/*
 * Holds the details of one monitored BSSID as an immutable value that Jackson turns into JSON,
 * with each accessor mapped to a snake_case key such as ssid_uuid or is_online. Callers fill a
 * nested Builder, whose setters reject null for every field except accessPoint and whose build()
 * checks that all required values were given before it calls the private constructor. equals and
 * hashCode compare all seven values, so two responses holding the same data can stand in for each
 * other in sets and maps.
 */
package app.tormera.core.rest.responses.dot11.monitoring;

import app.tormera.core.rest.responses.dot11.Dot11MacAddressResponse;
import app.tormera.core.rest.responses.locations.BssidAccessPointResponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The private constructor does no checks of its own; the non-null guarantees for every field but
 * accessPoint come from Builder.build(), the only caller shown.
 */
final class AutoValue_MonitoredBSSIDDetailsResponse extends MonitoredBSSIDDetailsResponse {

  private final UUID ssidUUID;

  private final UUID uuid;

  private final Dot11MacAddressResponse mac;

  private final boolean isOnline;

  private final String fingerprintResolution;

  private final List<MonitoredFingerprintResponse> fingerprints;

  /**
   * The only field that may be null; equals, hashCode and toString each handle that case.
   */
  @Nullable
  private final BssidAccessPointResponse accessPoint;

  private AutoValue_MonitoredBSSIDDetailsResponse(
      UUID ssidUUID,
      UUID uuid,
      Dot11MacAddressResponse mac,
      boolean isOnline,
      String fingerprintResolution,
      List<MonitoredFingerprintResponse> fingerprints,
      @Nullable BssidAccessPointResponse accessPoint) {
    this.ssidUUID = ssidUUID;
    this.uuid = uuid;
    this.mac = mac;
    this.isOnline = isOnline;
    this.fingerprintResolution = fingerprintResolution;
    this.fingerprints = fingerprints;
    this.accessPoint = accessPoint;
  }

  @Override
  @JsonProperty("ssid_uuid")
  public UUID ssidUUID() {
    return ssidUUID;
  }

  @Override
  @JsonProperty("uuid")
  public UUID uuid() {
    return uuid;
  }

  @Override
  @JsonProperty("mac")
  public Dot11MacAddressResponse mac() {
    return mac;
  }

  @Override
  @JsonProperty("is_online")
  public boolean isOnline() {
    return isOnline;
  }

  /**
   * The value is a plain String, and any text passes the builder; the three allowed values are
   * stated only in the schema.
   */
  @Override
  @JsonProperty("fingerprint_resolution")
  @Schema(
      description = "The resolution at which fingerprints recorded for this BSSID are compared to the expected ones.",
      allowableValues = {"HIGH", "MEDIUM", "LOW"}
  )
  public String fingerprintResolution() {
    return fingerprintResolution;
  }

  @Override
  @JsonProperty("fingerprints")
  public List<MonitoredFingerprintResponse> fingerprints() {
    return fingerprints;
  }

  @Schema(
      description = "The access point of a building that the BSSID is assigned to. Null if it is not assigned.",
      nullable = true
  )
  @Nullable
  @JsonProperty("access_point")
  @Override public BssidAccessPointResponse accessPoint() {
    return accessPoint;
  }

  @Override
  public String toString() {
    // Uses the abstract type's name rather than this class's, so logs show
    // MonitoredBSSIDDetailsResponse{...}.
    return "MonitoredBSSIDDetailsResponse{"
        + "ssidUUID=" + ssidUUID + ", "
        + "uuid=" + uuid + ", "
        + "mac=" + mac + ", "
        + "isOnline=" + isOnline + ", "
        + "fingerprintResolution=" + fingerprintResolution + ", "
        + "fingerprints=" + fingerprints + ", "
        + "accessPoint=" + accessPoint
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the other object's accessors, not its fields, so any implementation of
    // MonitoredBSSIDDetailsResponse can be equal to this one; accessPoint is matched null-safely,
    // with two nulls counting as equal.
    if (o instanceof MonitoredBSSIDDetailsResponse) {
      MonitoredBSSIDDetailsResponse that = (MonitoredBSSIDDetailsResponse) o;
      return this.ssidUUID.equals(that.ssidUUID())
          && this.uuid.equals(that.uuid())
          && this.mac.equals(that.mac())
          && this.isOnline == that.isOnline()
          && this.fingerprintResolution.equals(that.fingerprintResolution())
          && this.fingerprints.equals(that.fingerprints())
          && (this.accessPoint == null ? that.accessPoint() == null : this.accessPoint.equals(that.accessPoint()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each value into h by multiplying by 1000003 and XOR-ing in its hash, letting int
    // overflow wrap. Booleans use 1231 for true and 1237 for false, the same values as
    // Boolean.hashCode, and a null accessPoint adds 0, which keeps this consistent with equals.
    int h = 1;
    h *= 1000003;
    h ^= this.ssidUUID.hashCode();
    h *= 1000003;
    h ^= this.uuid.hashCode();
    h *= 1000003;
    h ^= this.mac.hashCode();
    h *= 1000003;
    h ^= this.isOnline ? 1231 : 1237;
    h *= 1000003;
    h ^= this.fingerprintResolution.hashCode();
    h *= 1000003;
    h ^= this.fingerprints.hashCode();
    h *= 1000003;
    h ^= (accessPoint == null) ? 0 : this.accessPoint.hashCode();
    return h;
  }

  /**
   * A reference field left at null means it was not yet set, which build() checks; a primitive
   * boolean cannot show that, so bit 1 of set$0 records whether isOnline was called.
   */
  static final class Builder extends MonitoredBSSIDDetailsResponse.Builder {
    private @org.jspecify.annotations.Nullable UUID ssidUUID;
    private @org.jspecify.annotations.Nullable UUID uuid;
    private @org.jspecify.annotations.Nullable Dot11MacAddressResponse mac;
    private boolean isOnline;
    private @org.jspecify.annotations.Nullable String fingerprintResolution;
    private @org.jspecify.annotations.Nullable List<MonitoredFingerprintResponse> fingerprints;
    private BssidAccessPointResponse accessPoint;
    private byte set$0;

    @Override
    public MonitoredBSSIDDetailsResponse.Builder ssidUUID(UUID ssidUUID) {
      // Rejecting null here makes the failure point at the caller that passed it, instead of
      // surfacing later in build().
      if (ssidUUID == null) {
        throw new NullPointerException("Null ssidUUID");
      }
      this.ssidUUID = ssidUUID;
      return this;
    }

    @Override
    public MonitoredBSSIDDetailsResponse.Builder uuid(UUID uuid) {
      if (uuid == null) {
        throw new NullPointerException("Null uuid");
      }
      this.uuid = uuid;
      return this;
    }

    @Override
    public MonitoredBSSIDDetailsResponse.Builder mac(Dot11MacAddressResponse mac) {
      if (mac == null) {
        throw new NullPointerException("Null mac");
      }
      this.mac = mac;
      return this;
    }

    @Override
    public MonitoredBSSIDDetailsResponse.Builder isOnline(boolean isOnline) {
      this.isOnline = isOnline;
      // OR-ing keeps the bit set if isOnline is called again, and the last value passed wins.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public MonitoredBSSIDDetailsResponse.Builder fingerprintResolution(String fingerprintResolution) {
      if (fingerprintResolution == null) {
        throw new NullPointerException("Null fingerprintResolution");
      }
      this.fingerprintResolution = fingerprintResolution;
      return this;
    }

    @Override
    public MonitoredBSSIDDetailsResponse.Builder fingerprints(List<MonitoredFingerprintResponse> fingerprints) {
      if (fingerprints == null) {
        throw new NullPointerException("Null fingerprints");
      }
      this.fingerprints = fingerprints;
      return this;
    }

    @Override
    public MonitoredBSSIDDetailsResponse.Builder accessPoint(BssidAccessPointResponse accessPoint) {
      // No null check: accessPoint is optional, and leaving it unset also yields null.
      this.accessPoint = accessPoint;
      return this;
    }

    @Override
    public MonitoredBSSIDDetailsResponse build() {
      // set$0 == 1 means the one tracked bit, isOnline, was set, while the null tests cover the
      // required references. Example: a builder given everything but isOnline has set$0 == 0 and
      // falls through to the error path.
      if (set$0 == 1
          && ssidUUID != null
          && uuid != null
          && mac != null
          && fingerprintResolution != null
          && fingerprints != null) {
        return new AutoValue_MonitoredBSSIDDetailsResponse(
            this.ssidUUID,
            this.uuid,
            this.mac,
            this.isOnline,
            this.fingerprintResolution,
            this.fingerprints,
            this.accessPoint);
      }
      // Lists every missing property, not just the first, each with a leading space; a builder
      // missing uuid and isOnline throws "Missing required properties: uuid isOnline".
      StringBuilder missing = new StringBuilder();
      if (ssidUUID == null) {
        missing.append(" ssidUUID");
      }
      if (uuid == null) {
        missing.append(" uuid");
      }
      if (mac == null) {
        missing.append(" mac");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" isOnline");
      }
      if (fingerprintResolution == null) {
        missing.append(" fingerprintResolution");
      }
      if (fingerprints == null) {
        missing.append(" fingerprints");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
