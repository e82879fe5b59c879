/*
 * One page of connection frames with the total number of matches.
 */
package app.tormera.core.rest.responses.dot11.disco;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * AutoValue generates the immutable subclass. total is independent of the list size, so a page of
 * 25 frames can report a total of 340.
 */
@AutoValue
public abstract class ConnectionFrameListResponse {

    @JsonProperty("total")
    public abstract long total();

    /**
     * Required: an empty page must be an empty list, not null.
     */
    @JsonProperty("frames")
    public abstract List<ConnectionFrameDetailsResponse> frames();

    public static ConnectionFrameListResponse create(long total,
                                                      List<ConnectionFrameDetailsResponse> frames) {
        return new AutoValue_ConnectionFrameListResponse(total, frames);
    }

}
