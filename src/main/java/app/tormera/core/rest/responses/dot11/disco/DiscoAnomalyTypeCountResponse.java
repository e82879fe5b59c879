/*
 * The number of anomalies of one type: the type's name and title.
 */
package app.tormera.core.rest.responses.dot11.disco;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * AutoValue generates the immutable subclass. type and title are both required strings, and a null
 * in either one throws at creation.
 */
@AutoValue
public abstract class DiscoAnomalyTypeCountResponse {

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("title")
    public abstract String title();

    /**
     * Here the JSON key "anomalies" holds a number, whereas DiscoAnomalyListResponse uses the same
     * key for a list.
     */
    @JsonProperty("anomalies")
    public abstract long anomalies();

    public static DiscoAnomalyTypeCountResponse create(String type,
                                                        String title,
                                                        long anomalies) {
        return new AutoValue_DiscoAnomalyTypeCountResponse(type, title, anomalies);
    }

}
