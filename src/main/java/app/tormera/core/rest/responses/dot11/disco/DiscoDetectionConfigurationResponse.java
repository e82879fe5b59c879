/*
 * The disconnection anomaly detection settings of a tenant in three groups: general settings,
 * detections on disconnection frames and detections on the frames of connecting clients.
 */
package app.tormera.core.rest.responses.dot11.disco;

import app.tormera.plugin.rest.configuration.ConfigurationEntryResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class DiscoDetectionConfigurationResponse {

    @JsonProperty("general")
    public abstract List<ConfigurationEntryResponse> general();

    @JsonProperty("frames")
    public abstract List<ConfigurationEntryResponse> frames();

    @JsonProperty("connections")
    public abstract List<ConfigurationEntryResponse> connections();

    public static DiscoDetectionConfigurationResponse create(List<ConfigurationEntryResponse> general,
                                                              List<ConfigurationEntryResponse> frames,
                                                              List<ConfigurationEntryResponse> connections) {
        return new AutoValue_DiscoDetectionConfigurationResponse(general, frames, connections);
    }

}
