/*
 * Immutable value object for one location's summary. Jackson serializes it through the
 * @JsonProperty names on its accessors. The nested Builder collects properties in any order and
 * rejects null on each required reference setter at once. It tracks the three primitive setters in
 * a bit mask, and build() either creates the instance or throws with a list of every missing
 * property. equals and hashCode cover all fifteen properties and treat the five nullable ones as
 * equal only when both are null or both are equal. The three lists are stored by reference exactly
 * as passed in.
 */
package app.tormera.core.rest.responses.locations;

import app.tormera.core.rest.responses.alerts.DetectionAlertDetailsResponse;
import app.tormera.core.rest.responses.taps.TapHighLevelInformationDetailsResponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Only Builder.build() calls the private constructor, so every instance has passed the builder's
 * required-property checks.
 */
final class AutoValue_LocationSummaryResponse extends LocationSummaryResponse {

  private final UUID id;

  private final String name;

  /**
   * description, timezone, environment, longitude and latitude may be null; equals, hashCode and
   * toString each handle that case explicitly.
   */
  private final @Nullable String description;

  private final int tapCount;

  private final int alertCount;

  /**
   * Held by reference, so if a caller later changes the list it passed in, this object's equals
   * and hashCode results change with it.
   */
  private final List<DetectionAlertDetailsResponse> alerts;

  private final @Nullable String timezone;

  private final @Nullable LocationEnvironmentDataResponse environment;

  private final @Nullable Double longitude;

  private final @Nullable Double latitude;

  private final List<TapHighLevelInformationDetailsResponse> taps;

  private final List<LocationFloorDetailsResponse> floors;

  private final boolean environmentalAlertEventingEnabled;

  private final DateTime createdAt;

  private final DateTime updatedAt;

  /**
   * Does no validation of its own; Builder.build() has already made sure that every non-nullable
   * argument is present.
   */
  private AutoValue_LocationSummaryResponse(
      UUID id,
      String name,
      @Nullable String description,
      int tapCount,
      int alertCount,
      List<DetectionAlertDetailsResponse> alerts,
      @Nullable String timezone,
      @Nullable LocationEnvironmentDataResponse environment,
      @Nullable Double longitude,
      @Nullable Double latitude,
      List<TapHighLevelInformationDetailsResponse> taps,
      List<LocationFloorDetailsResponse> floors,
      boolean environmentalAlertEventingEnabled,
      DateTime createdAt,
      DateTime updatedAt) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.tapCount = tapCount;
    this.alertCount = alertCount;
    this.alerts = alerts;
    this.timezone = timezone;
    this.environment = environment;
    this.longitude = longitude;
    this.latitude = latitude;
    this.taps = taps;
    this.floors = floors;
    this.environmentalAlertEventingEnabled = environmentalAlertEventingEnabled;
    this.createdAt = createdAt;
    this.updatedAt = updatedAt;
  }

  /**
   * The JSON keys are snake_case and differ from the Java names, so renaming a value here changes
   * the REST response format.
   */
  @JsonProperty(value = "id")
  @Override
  public UUID id() {
    return id;
  }

  @JsonProperty(value = "name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty(value = "description")
  @Override
  public @Nullable String description() {
    return description;
  }

  @JsonProperty(value = "tap_count")
  @Override
  public int tapCount() {
    return tapCount;
  }

  @JsonProperty(value = "alert_count")
  @Override
  public int alertCount() {
    return alertCount;
  }

  @JsonProperty(value = "alerts")
  @Override
  public List<DetectionAlertDetailsResponse> alerts() {
    return alerts;
  }

  @JsonProperty(value = "timezone")
  @Override
  public @Nullable String timezone() {
    return timezone;
  }

  @JsonProperty(value = "environment")
  @Override
  public @Nullable LocationEnvironmentDataResponse environment() {
    return environment;
  }

  @JsonProperty(value = "longitude")
  @Override
  public @Nullable Double longitude() {
    return longitude;
  }

  @JsonProperty(value = "latitude")
  @Override
  public @Nullable Double latitude() {
    return latitude;
  }

  @JsonProperty(value = "taps")
  @Override
  public List<TapHighLevelInformationDetailsResponse> taps() {
    return taps;
  }

  @JsonProperty(value = "floors")
  @Override
  public List<LocationFloorDetailsResponse> floors() {
    return floors;
  }

  @JsonProperty(value = "environmental_alert_eventing_enabled")
  @Override
  public boolean environmentalAlertEventingEnabled() {
    return environmentalAlertEventingEnabled;
  }

  @JsonProperty(value = "created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty(value = "updated_at")
  @Override
  public DateTime updatedAt() {
    return updatedAt;
  }

  @Override
  public String toString() {
    // Appends every property in declaration order; null values print as the text "null".
    return "LocationSummaryResponse{"
        + "id=" + id
        + ", name=" + name
        + ", description=" + description
        + ", tapCount=" + tapCount
        + ", alertCount=" + alertCount
        + ", alerts=" + alerts
        + ", timezone=" + timezone
        + ", environment=" + environment
        + ", longitude=" + longitude
        + ", latitude=" + latitude
        + ", taps=" + taps
        + ", floors=" + floors
        + ", environmentalAlertEventingEnabled=" + environmentalAlertEventingEnabled
        + ", createdAt=" + createdAt
        + ", updatedAt=" + updatedAt
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LocationSummaryResponse) {
      LocationSummaryResponse that = (LocationSummaryResponse) o;
      return this.id.equals(that.id())
          && this.name.equals(that.name())
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && this.tapCount == that.tapCount()
          && this.alertCount == that.alertCount()
          && this.alerts.equals(that.alerts())
          && (this.timezone == null ? that.timezone() == null : this.timezone.equals(that.timezone()))
          && (this.environment == null ? that.environment() == null : this.environment.equals(that.environment()))
          && (this.longitude == null ? that.longitude() == null : this.longitude.equals(that.longitude()))
          && (this.latitude == null ? that.latitude() == null : this.latitude.equals(that.latitude()))
          && this.taps.equals(that.taps())
          && this.floors.equals(that.floors())
          && this.environmentalAlertEventingEnabled == that.environmentalAlertEventingEnabled()
          && this.createdAt.equals(that.createdAt())
          && this.updatedAt.equals(that.updatedAt());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property multiplies by 1000003 and XORs in that property's hash.
    // For example, after the first two lines h$ is 1000003, which then gets id's hash XORed in.
    // Int overflow wraps silently, and the order matches equals so equal objects hash equal.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    // A null nullable property adds 0, so it still takes part in the multiply step and keeps its
    // position in the mix.
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= tapCount;
    h$ *= 1000003;
    h$ ^= alertCount;
    h$ *= 1000003;
    h$ ^= alerts.hashCode();
    h$ *= 1000003;
    h$ ^= (timezone == null) ? 0 : timezone.hashCode();
    h$ *= 1000003;
    h$ ^= (environment == null) ? 0 : environment.hashCode();
    h$ *= 1000003;
    h$ ^= (longitude == null) ? 0 : longitude.hashCode();
    h$ *= 1000003;
    h$ ^= (latitude == null) ? 0 : latitude.hashCode();
    h$ *= 1000003;
    h$ ^= taps.hashCode();
    h$ *= 1000003;
    h$ ^= floors.hashCode();
    h$ *= 1000003;
    // Uses 1231 and 1237, the same values Boolean.hashCode returns for true and false.
    h$ ^= environmentalAlertEventingEnabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= updatedAt.hashCode();
    return h$;
  }

  /**
   * Mutable builder whose fields start as null, 0 or false. It stays usable after build(), and
   * later setter calls do not change an instance that has already been built.
   */
  static final class Builder extends LocationSummaryResponse.Builder {
    private @org.jspecify.annotations.Nullable UUID id;
    private @org.jspecify.annotations.Nullable String name;
    /**
     * These optional fields have no nullable annotation but may legitimately stay null; build()
     * does not require them.
     */
    private String description;
    private int tapCount;
    private int alertCount;
    private @org.jspecify.annotations.Nullable List<DetectionAlertDetailsResponse> alerts;
    private String timezone;
    private LocationEnvironmentDataResponse environment;
    private Double longitude;
    private Double latitude;
    private @org.jspecify.annotations.Nullable List<TapHighLevelInformationDetailsResponse> taps;
    private @org.jspecify.annotations.Nullable List<LocationFloorDetailsResponse> floors;
    private boolean environmentalAlertEventingEnabled;
    private @org.jspecify.annotations.Nullable DateTime createdAt;
    private @org.jspecify.annotations.Nullable DateTime updatedAt;
    /**
     * Records which primitive setters were called, because 0 or false cannot mark "unset": bit 1
     * is tapCount, bit 2 is alertCount, bit 4 is environmentalAlertEventingEnabled, so all three
     * set gives 7.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public LocationSummaryResponse.Builder id(UUID id) {
      // Required setters fail right away on null, so the null checks in build() only catch setters
      // that were never called.
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder description(String description) {
      // Optional setters accept null, which also clears a value set earlier.
      this.description = description;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder tapCount(int tapCount) {
      this.tapCount = tapCount;
      // OR-ing the bit makes calling the setter again harmless; the mask only records that a value
      // was given at least once.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder alertCount(int alertCount) {
      this.alertCount = alertCount;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder alerts(List<DetectionAlertDetailsResponse> alerts) {
      if (alerts == null) {
        throw new NullPointerException("Null alerts");
      }
      this.alerts = alerts;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder timezone(String timezone) {
      this.timezone = timezone;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder environment(LocationEnvironmentDataResponse environment) {
      this.environment = environment;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder longitude(Double longitude) {
      this.longitude = longitude;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder latitude(Double latitude) {
      this.latitude = latitude;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder taps(List<TapHighLevelInformationDetailsResponse> taps) {
      if (taps == null) {
        throw new NullPointerException("Null taps");
      }
      this.taps = taps;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder floors(List<LocationFloorDetailsResponse> floors) {
      if (floors == null) {
        throw new NullPointerException("Null floors");
      }
      this.floors = floors;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder environmentalAlertEventingEnabled(boolean environmentalAlertEventingEnabled) {
      this.environmentalAlertEventingEnabled = environmentalAlertEventingEnabled;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }
    @Override
    public LocationSummaryResponse.Builder updatedAt(DateTime updatedAt) {
      if (updatedAt == null) {
        throw new NullPointerException("Null updatedAt");
      }
      this.updatedAt = updatedAt;
      return this;
    }
    @Override
    public LocationSummaryResponse build() {
      // Fast path when everything required is present. For example, if tapCount and
      // environmentalAlertEventingEnabled were set but alertCount was not, set$0 is 1|4 = 5, not
      // 7, so control falls through to the error report.
      if (set$0 == 7
          && id != null
          && name != null
          && alerts != null
          && taps != null
          && floors != null
          && createdAt != null
          && updatedAt != null) {
        // Passes the list references as they are, so the built object shares those lists with the
        // builder and the caller.
        return new AutoValue_LocationSummaryResponse(
            this.id,
            this.name,
            this.description,
            this.tapCount,
            this.alertCount,
            this.alerts,
            this.timezone,
            this.environment,
            this.longitude,
            this.latitude,
            this.taps,
            this.floors,
            this.environmentalAlertEventingEnabled,
            this.createdAt,
            this.updatedAt);
      }
      // Collects the name of every missing property, not just the first one, each with a leading
      // space; the message reads, for example, "Missing required properties: alertCount floors".
      StringBuilder missing = new StringBuilder();
      if (id == null) {
        missing.append(" id");
      }
      if (name == null) {
        missing.append(" name");
      }
      // Primitive properties are checked through their mask bits, since their fields always hold
      // some value.
      if ((set$0 & 1) == 0) {
        missing.append(" tapCount");
      }
      if ((set$0 & 2) == 0) {
        missing.append(" alertCount");
      }
      if (alerts == null) {
        missing.append(" alerts");
      }
      if (taps == null) {
        missing.append(" taps");
      }
      if (floors == null) {
        missing.append(" floors");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" environmentalAlertEventingEnabled");
      }
      if (createdAt == null) {
        missing.append(" createdAt");
      }
      if (updatedAt == null) {
        missing.append(" updatedAt");
      }
      // IllegalStateException signals an incomplete builder; a null argument was already rejected
      // by its setter with NullPointerException.
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
