/*
 * The estimated path loss exponent of a floor, or the reason why there is none.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

/**
 * Immutable AutoValue type holding either an estimate or the reason there is none, alongside the
 * counts behind it. The code does not require that exactly one of exponent and reason is set.
 */
@AutoValue
public abstract class PathLossExponentEstimateResponse {

    /**
     * Null when no estimate was made. In that case, reason carries the explanation.
     */
    @JsonProperty("exponent")
    @Nullable
    public abstract Double exponent();

    @JsonProperty("uncertainty")
    @Nullable
    public abstract Double uncertainty();

    @JsonProperty("access_points")
    public abstract int accessPoints();

    @JsonProperty("taps")
    public abstract int taps();

    @JsonProperty("reason")
    @Nullable
    public abstract String reason();

    /**
     * Plain counts. Nothing here compares pairs with pairsRequired.
     */
    @JsonProperty("pairs")
    public abstract int pairs();

    @JsonProperty("pairs_required")
    public abstract int pairsRequired();

    public static PathLossExponentEstimateResponse create(
            @Nullable Double exponent,
            @Nullable Double uncertainty,
            int accessPoints,
            int taps,
            @Nullable String reason,
            int pairs,
            int pairsRequired) {
        // Arguments follow declaration order. The ints accessPoints and taps sit next to each
        // other, so swapping them still compiles.
        return new AutoValue_PathLossExponentEstimateResponse(exponent, uncertainty, accessPoints, taps, reason, pairs, pairsRequired);
    }

}
