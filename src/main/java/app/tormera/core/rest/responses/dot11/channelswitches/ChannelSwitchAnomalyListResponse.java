/*
 * A page of announcements with anomalies, with the total and the number of announcements per anomaly or outcome.
 */
package app.tormera.core.rest.responses.dot11.channelswitches;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class ChannelSwitchAnomalyListResponse {

    @JsonProperty("total")
    public abstract long total();

    @JsonProperty("types")
    public abstract List<ChannelSwitchAnomalyTypeCountResponse> types();

    @JsonProperty("announcements")
    public abstract List<ChannelSwitchDetailsResponse> announcements();

    public static ChannelSwitchAnomalyListResponse create(long total, List<ChannelSwitchAnomalyTypeCountResponse> types, List<ChannelSwitchDetailsResponse> announcements) {
        return new AutoValue_ChannelSwitchAnomalyListResponse(total, types, announcements);
    }

}
