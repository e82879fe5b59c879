/*
 * A page of announcements with the total on all pages.
 */
package app.tormera.core.rest.responses.dot11.channelswitches;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * AutoValue generates the immutable subclass. total is passed in separately and is not derived
 * from the list, so a page of 50 announcements can carry a total of 1200.
 */
@AutoValue
public abstract class ChannelSwitchListResponse {

    @JsonProperty("total")
    public abstract long total();

    /**
     * Required: an empty page must be an empty list, not null.
     */
    @JsonProperty("announcements")
    public abstract List<ChannelSwitchDetailsResponse> announcements();

    public static ChannelSwitchListResponse create(long total, List<ChannelSwitchDetailsResponse> announcements) {
        return new AutoValue_ChannelSwitchListResponse(total, announcements);
    }

}
