/*
 * Declares the timeline response as an AutoValue value type whose accessors carry the JSON key
 * names and the OpenAPI descriptions. Instances are built by create(), which feeds every argument
 * through the builder, or by calling builder() directly. Both paths end in the same build()
 * checks: required references must be non-null and every primitive must be set. Only
 * tapsCompleteSince and tapsRetentionDays may be absent.
 */
package app.tormera.core.rest.responses.timelines;

import app.tormera.core.rest.responses.taps.TapHighLevelInformationDetailsResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Abstract, with no fields of its own; the concrete subclass returned by the builder holds the
 * values.
 */
@AutoValue
public abstract class TimelineResponse {

    @JsonProperty("retention_days")
    public abstract int retentionDays();

    @JsonProperty("total")
    public abstract long total();

    /**
     * Required, as are ssids, fingerprints, taps, limitedLists and histogram; setting any of them
     * to null throws NullPointerException.
     */
    @JsonProperty("events")
    public abstract List<TimelineEventDetailsResponse> events();

    @JsonProperty("ssids")
    public abstract List<String> ssids();

    @Schema(description = "True if the BSSID advertised without a network name in the time range.")
    @JsonProperty("has_hidden_ssid")
    public abstract boolean hasHiddenSsid();

    @JsonProperty("fingerprints")
    public abstract List<String> fingerprints();

    @JsonProperty("taps")
    public abstract List<TapHighLevelInformationDetailsResponse> taps();

    /**
     * Nullable, so a response may leave this key without a value.
     */
    @Schema(description = "Set if the time range starts before this moment. Before it, only taps that had" +
            " the strongest signal of the BSSID at some point are known.")
    @JsonProperty("taps_complete_since")
    @Nullable
    public abstract DateTime tapsCompleteSince();

    /**
     * Nullable like tapsCompleteSince.
     */
    @Schema(description = "Set if taps_complete_since is the start of the retention time of recorded 802.11 data," +
            " in days. Not set if it is the moment timelines started to record the taps of a BSSID.")
    @JsonProperty("taps_retention_days")
    @Nullable
    public abstract Integer tapsRetentionDays();

    @Schema(description = "The lists of \"ssids\", \"fingerprints\" and \"taps\" for which timeline events hold" +
            " more values than list_limit. Only list_limit values of the events are part of such a list.")
    @JsonProperty("limited_lists")
    public abstract List<String> limitedLists();

    @Schema(description = "The largest number of values that is read from timeline events for each list.")
    @JsonProperty("list_limit")
    public abstract int listLimit();

    @JsonProperty("activity_histogram")
    public abstract TimelineActivityHistogramResponse histogram();

    /**
     * Calls every setter, so build() always finds all four primitive bits set. It therefore never
     * throws IllegalStateException; a null required argument instead throws NullPointerException
     * from its setter, and the first one in call order wins. The two nullable arguments are passed
     * through unchecked.
     */
    public static TimelineResponse create(int retentionDays,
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
        return builder()
                .retentionDays(retentionDays)
                .total(total)
                .events(events)
                .ssids(ssids)
                .hasHiddenSsid(hasHiddenSsid)
                .fingerprints(fingerprints)
                .taps(taps)
                .tapsCompleteSince(tapsCompleteSince)
                .tapsRetentionDays(tapsRetentionDays)
                .limitedLists(limitedLists)
                .listLimit(listLimit)
                .histogram(histogram)
                .build();
    }

    /**
     * Returns a new builder with nothing set each time, so builders are never shared between
     * callers.
     */
    public static Builder builder() {
        return new AutoValue_TimelineResponse.Builder();
    }

    /**
     * The setter order here differs from the accessor order, which has no effect: only which
     * properties are set matters to build().
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder retentionDays(int retentionDays);
        public abstract Builder total(long total);
        public abstract Builder events(List<TimelineEventDetailsResponse> events);
        public abstract Builder ssids(List<String> ssids);
        public abstract Builder hasHiddenSsid(boolean hasHiddenSsid);
        public abstract Builder limitedLists(List<String> limitedLists);
        public abstract Builder listLimit(int listLimit);
        public abstract Builder fingerprints(List<String> fingerprints);
        public abstract Builder taps(List<TapHighLevelInformationDetailsResponse> taps);
        public abstract Builder tapsCompleteSince(@Nullable DateTime tapsCompleteSince);
        public abstract Builder tapsRetentionDays(@Nullable Integer tapsRetentionDays);
        public abstract Builder histogram(TimelineActivityHistogramResponse histogram);
        /**
         * Throws IllegalStateException naming every required property that was not set.
         */
        public abstract TimelineResponse build();
    }

}
