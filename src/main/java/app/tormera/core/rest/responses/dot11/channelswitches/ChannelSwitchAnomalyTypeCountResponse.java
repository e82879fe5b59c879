/*
 * The number of announcements with an anomaly or outcome.
 */
package app.tormera.core.rest.responses.dot11.channelswitches;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * AutoValue generates the immutable subclass, whose equals and hashCode compare both type and
 * count; passing a null type to create throws a NullPointerException.
 */
@AutoValue
public abstract class ChannelSwitchAnomalyTypeCountResponse {

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("announcements")
    public abstract long announcements();

    public static ChannelSwitchAnomalyTypeCountResponse create(String type, long announcements) {
        return new AutoValue_ChannelSwitchAnomalyTypeCountResponse(type, announcements);
    }

}
