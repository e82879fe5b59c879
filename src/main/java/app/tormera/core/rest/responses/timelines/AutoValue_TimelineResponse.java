/*
 * Holds one immutable timeline response and builds it through a mutable Builder. The builder
 * collects the twelve properties, rejects null for the required references as soon as they are
 * set, and uses a bit mask to record which primitive properties were given. build() checks that
 * every required property is present and passes the values to the private constructor. The
 * accessors repeat the JSON names, so Jackson writes snake_case keys. equals and hashCode cover
 * all twelve properties and treat the two nullable ones as equal when both are null.
 */
package app.tormera.core.rest.responses.timelines;

import app.tormera.core.rest.responses.taps.TapHighLevelInformationDetailsResponse;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Concrete subclass of TimelineResponse that stores every property in a final field; instances
 * come only from the nested Builder.
 */
final class AutoValue_TimelineResponse extends TimelineResponse {

  private final int retentionDays;
  private final long total;
  private final List<TimelineEventDetailsResponse> events;
  private final List<String> ssids;
  private final boolean hasHiddenSsid;
  private final List<String> fingerprints;
  private final List<TapHighLevelInformationDetailsResponse> taps;
  /**
   * May be null, so equals, hashCode and toString handle it separately from the required fields.
   */
  @Nullable
  private final DateTime tapsCompleteSince;
  @Nullable
  private final Integer tapsRetentionDays;
  private final List<String> limitedLists;
  private final int listLimit;
  private final TimelineActivityHistogramResponse histogram;

  /**
   * Private, so build() is the only caller, and it has already checked the required references for
   * null. The lists are stored as the same references that were passed in, so later changes to
   * them by the caller show through this object.
   */
  private AutoValue_TimelineResponse(
      int retentionDays,
      long total,
      List<TimelineEventDetailsResponse> events,
      List<String> ssids,
      boolean hasHiddenSsid,
      List<String> fingerprints,
      List<TapHighLevelInformationDetailsResponse> taps,
      @Nullable DateTime tapsCompleteSince,
      @Nullable Integer tapsRetentionDays,
      List<String> limitedLists,
      int listLimit,
      TimelineActivityHistogramResponse histogram) {
    this.retentionDays = retentionDays;
    this.total = total;
    this.events = events;
    this.ssids = ssids;
    this.hasHiddenSsid = hasHiddenSsid;
    this.fingerprints = fingerprints;
    this.taps = taps;
    this.tapsCompleteSince = tapsCompleteSince;
    this.tapsRetentionDays = tapsRetentionDays;
    this.limitedLists = limitedLists;
    this.listLimit = listLimit;
    this.histogram = histogram;
  }

  /**
   * Each accessor repeats the JsonProperty name from the abstract method, so serialisation uses
   * the same key whichever type Jackson inspects.
   */
  @Override
  @JsonProperty("retention_days")
  public int retentionDays() {
    return retentionDays;
  }

  @Override
  @JsonProperty("total")
  public long total() {
    return total;
  }

  @Override
  @JsonProperty("events")
  public List<TimelineEventDetailsResponse> events() {
    return events;
  }

  @Override
  @JsonProperty("ssids")
  public List<String> ssids() {
    return ssids;
  }

  @Override
  @JsonProperty("has_hidden_ssid")
  @Schema(description = "True if the BSSID advertised without a network name in the time range.")
  public boolean hasHiddenSsid() {
    return hasHiddenSsid;
  }

  @Override
  @JsonProperty("fingerprints")
  public List<String> fingerprints() {
    return fingerprints;
  }

  @Override
  @JsonProperty("taps")
  public List<TapHighLevelInformationDetailsResponse> taps() {
    return taps;
  }

  @Override
  @JsonProperty("taps_complete_since")
  @Schema(description = "Set if the time range starts before this moment. Before it, only taps that had the strongest signal of the BSSID at some point are known.")
  @Nullable
  public DateTime tapsCompleteSince() {
    return tapsCompleteSince;
  }

  @Override
  @JsonProperty("taps_retention_days")
  @Schema(description = "Set if taps_complete_since is the start of the retention time of recorded 802.11 data, in days. Not set if it is the moment timelines started to record the taps of a BSSID.")
  @Nullable
  public Integer tapsRetentionDays() {
    return tapsRetentionDays;
  }

  @Override
  @JsonProperty("limited_lists")
  @Schema(description = "The lists of \"ssids\", \"fingerprints\" and \"taps\" for which timeline events hold more values than list_limit. Only list_limit values of the events are part of such a list.")
  public List<String> limitedLists() {
    return limitedLists;
  }

  @Override
  @JsonProperty("list_limit")
  @Schema(description = "The largest number of values that is read from timeline events for each list.")
  public int listLimit() {
    return listLimit;
  }

  @Override
  @JsonProperty("activity_histogram")
  public TimelineActivityHistogramResponse histogram() {
    return histogram;
  }

  /**
   * Lists and the histogram are rendered by their own toString; an absent tapsCompleteSince or
   * tapsRetentionDays prints as "null".
   */
  @Override
  public String toString() {
    return "TimelineResponse{"
        + "retentionDays=" + retentionDays() + ", "
        + "total=" + total() + ", "
        + "events=" + events() + ", "
        + "ssids=" + ssids() + ", "
        + "hasHiddenSsid=" + hasHiddenSsid() + ", "
        + "fingerprints=" + fingerprints() + ", "
        + "taps=" + taps() + ", "
        + "tapsCompleteSince=" + tapsCompleteSince() + ", "
        + "tapsRetentionDays=" + tapsRetentionDays() + ", "
        + "limitedLists=" + limitedLists() + ", "
        + "listLimit=" + listLimit() + ", "
        + "histogram=" + histogram()
        + "}";
  }

  /**
   * Accepts any TimelineResponse, not only this class, and compares through the accessors. List
   * equality depends on element order, so the same values in a different order are not equal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TimelineResponse) {
      TimelineResponse that = (TimelineResponse) o;
      // Primitives are compared with ==; the nullable pair uses a null-safe check and the other
      // references use equals.
      return this.retentionDays() == that.retentionDays()
          && this.total() == that.total()
          && this.events().equals(that.events())
          && this.ssids().equals(that.ssids())
          && this.hasHiddenSsid() == that.hasHiddenSsid()
          && this.fingerprints().equals(that.fingerprints())
          && this.taps().equals(that.taps())
          && (this.tapsCompleteSince() == null ? that.tapsCompleteSince() == null : this.tapsCompleteSince().equals(that.tapsCompleteSince()))
          && (this.tapsRetentionDays() == null ? that.tapsRetentionDays() == null : this.tapsRetentionDays().equals(that.tapsRetentionDays()))
          && this.limitedLists().equals(that.limitedLists())
          && this.listLimit() == that.listLimit()
          && this.histogram().equals(that.histogram());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and multiplies by 1000003 before folding in each property, so the order of
    // properties changes the result. It stays consistent with equals because it uses the same
    // twelve values.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.retentionDays();
    h$ *= 1000003;
    // Folds the 64-bit total into an int: for total 2^32 the high half is 1, the low half is 0,
    // and the cast leaves 1.
    h$ ^= (int) ((this.total() >>> 32) ^ this.total());
    h$ *= 1000003;
    h$ ^= this.events().hashCode();
    h$ *= 1000003;
    h$ ^= this.ssids().hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= this.hasHiddenSsid() ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.fingerprints().hashCode();
    h$ *= 1000003;
    h$ ^= this.taps().hashCode();
    h$ *= 1000003;
    // A null nullable property contributes 0, which matches equals treating two nulls as equal.
    h$ ^= (this.tapsCompleteSince() == null) ? 0 : this.tapsCompleteSince().hashCode();
    h$ *= 1000003;
    h$ ^= (this.tapsRetentionDays() == null) ? 0 : this.tapsRetentionDays().hashCode();
    h$ *= 1000003;
    h$ ^= this.limitedLists().hashCode();
    h$ *= 1000003;
    h$ ^= this.listLimit();
    h$ *= 1000003;
    h$ ^= this.histogram().hashCode();
    return h$;
  }

  /**
   * Mutable and unsynchronised; setters return this for chaining, and a later call to the same
   * setter overwrites the earlier value.
   */
  static final class Builder extends TimelineResponse.Builder {
    private int retentionDays;
    private long total;
    private @org.jspecify.annotations.Nullable List<TimelineEventDetailsResponse> events;
    private @org.jspecify.annotations.Nullable List<String> ssids;
    private boolean hasHiddenSsid;
    private @org.jspecify.annotations.Nullable List<String> fingerprints;
    private @org.jspecify.annotations.Nullable List<TapHighLevelInformationDetailsResponse> taps;
    private DateTime tapsCompleteSince;
    private Integer tapsRetentionDays;
    private @org.jspecify.annotations.Nullable List<String> limitedLists;
    private int listLimit;
    private @org.jspecify.annotations.Nullable TimelineActivityHistogramResponse histogram;
    /**
     * A default of 0 or false cannot show whether a primitive was set, so each primitive setter
     * sets one bit here: 1 for retentionDays, 2 for total, 4 for hasHiddenSsid and 8 for
     * listLimit. All four set gives 15.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public TimelineResponse.Builder retentionDays(int retentionDays) {
      this.retentionDays = retentionDays;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public TimelineResponse.Builder total(long total) {
      this.total = total;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public TimelineResponse.Builder events(List<TimelineEventDetailsResponse> events) {
      // Null is rejected when the setter is called, so the exception points at the caller rather
      // than at build().
      if (events == null) {
        throw new NullPointerException("Null events");
      }
      this.events = events;
      return this;
    }
    @Override
    public TimelineResponse.Builder ssids(List<String> ssids) {
      if (ssids == null) {
        throw new NullPointerException("Null ssids");
      }
      this.ssids = ssids;
      return this;
    }
    @Override
    public TimelineResponse.Builder hasHiddenSsid(boolean hasHiddenSsid) {
      this.hasHiddenSsid = hasHiddenSsid;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    public TimelineResponse.Builder fingerprints(List<String> fingerprints) {
      if (fingerprints == null) {
        throw new NullPointerException("Null fingerprints");
      }
      this.fingerprints = fingerprints;
      return this;
    }
    @Override
    public TimelineResponse.Builder taps(List<TapHighLevelInformationDetailsResponse> taps) {
      if (taps == null) {
        throw new NullPointerException("Null taps");
      }
      this.taps = taps;
      return this;
    }
    /**
     * The nullable setters neither check their value nor set a bit, so leaving them uncalled is
     * allowed and leaves null.
     */
    @Override
    public TimelineResponse.Builder tapsCompleteSince(@Nullable DateTime tapsCompleteSince) {
      this.tapsCompleteSince = tapsCompleteSince;
      return this;
    }
    @Override
    public TimelineResponse.Builder tapsRetentionDays(@Nullable Integer tapsRetentionDays) {
      this.tapsRetentionDays = tapsRetentionDays;
      return this;
    }
    @Override
    public TimelineResponse.Builder limitedLists(List<String> limitedLists) {
      if (limitedLists == null) {
        throw new NullPointerException("Null limitedLists");
      }
      this.limitedLists = limitedLists;
      return this;
    }
    @Override
    public TimelineResponse.Builder listLimit(int listLimit) {
      this.listLimit = listLimit;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    public TimelineResponse.Builder histogram(TimelineActivityHistogramResponse histogram) {
      if (histogram == null) {
        throw new NullPointerException("Null histogram");
      }
      this.histogram = histogram;
      return this;
    }
    /**
     * Succeeds only when all four bits are set and every required reference is non-null. It can be
     * called more than once, and the instances it returns share the same list references.
     */
    @Override
    public TimelineResponse build() {
      if (set$0 == 15
          && events != null
          && ssids != null
          && fingerprints != null
          && taps != null
          && limitedLists != null
          && histogram != null) {
        return new AutoValue_TimelineResponse(
            this.retentionDays,
            this.total,
            this.events,
            this.ssids,
            this.hasHiddenSsid,
            this.fingerprints,
            this.taps,
            this.tapsCompleteSince,
            this.tapsRetentionDays,
            this.limitedLists,
            this.listLimit,
            this.histogram);
      }
      // Lists every missing property in declaration order, so a single exception names them all.
      // If only total and events were set, set$0 is 2 and the message reads "Missing required
      // properties: retentionDays ssids hasHiddenSsid fingerprints taps limitedLists listLimit
      // histogram".
      StringBuilder missing = new StringBuilder();
      if ((set$0 & 1) == 0) {
        missing.append(" retentionDays");
      }
      if ((set$0 & 2) == 0) {
        missing.append(" total");
      }
      if (events == null) {
        missing.append(" events");
      }
      if (ssids == null) {
        missing.append(" ssids");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" hasHiddenSsid");
      }
      if (fingerprints == null) {
        missing.append(" fingerprints");
      }
      if (taps == null) {
        missing.append(" taps");
      }
      if (limitedLists == null) {
        missing.append(" limitedLists");
      }
      if ((set$0 & 8) == 0) {
        missing.append(" listLimit");
      }
      if (histogram == null) {
        missing.append(" histogram");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
