/*
 * One page of disconnection anomalies with the total number of matches and the number per type.
 */
package app.tormera.core.rest.responses.dot11.disco;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * AutoValue generates the immutable subclass. total, the per-type counts and the page are three
 * separate inputs, so a page of 20 anomalies can report a total of 130.
 */
@AutoValue
public abstract class DiscoAnomalyListResponse {

    @JsonProperty("total")
    public abstract long total();

    /**
     * Each entry carries its own type, title and count. The list is required and must be empty
     * rather than null when there are no types.
     */
    @JsonProperty("types")
    public abstract List<DiscoAnomalyTypeCountResponse> types();

    @JsonProperty("anomalies")
    public abstract List<DiscoAnomalyDetailsResponse> anomalies();

    public static DiscoAnomalyListResponse create(long total,
                                                   List<DiscoAnomalyTypeCountResponse> types,
                                                   List<DiscoAnomalyDetailsResponse> anomalies) {
        return new AutoValue_DiscoAnomalyListResponse(total, types, anomalies);
    }

}
