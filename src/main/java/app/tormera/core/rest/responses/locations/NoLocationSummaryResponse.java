/*
 * Taps without a location and the number of active alerts raised without one.
 */
package app.tormera.core.rest.responses.locations;

import app.tormera.core.rest.responses.taps.TapHighLevelInformationDetailsResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Immutable AutoValue type without a builder. Its counterpart for a real location is
 * LocationSummaryResponse, but this one has no id, alerts or coordinates.
 */
@AutoValue
public abstract class NoLocationSummaryResponse {

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("tap_count")
    public abstract int tapCount();

    /**
     * Boxed Long, unlike the int alert_count of LocationSummaryResponse. It may be null and is
     * then written as null.
     */
    @JsonProperty("alert_count")
    @Nullable
    public abstract Long alertCount();

    @JsonProperty("taps")
    public abstract List<TapHighLevelInformationDetailsResponse> taps();

    public static NoLocationSummaryResponse create(
            String name,
            int tapCount,
            @Nullable Long alertCount,
            List<TapHighLevelInformationDetailsResponse> taps) {
        // The generated constructor takes the values in property declaration order and rejects
        // null for name and taps.
        return new AutoValue_NoLocationSummaryResponse(name, tapCount, alertCount, taps);
    }

}
