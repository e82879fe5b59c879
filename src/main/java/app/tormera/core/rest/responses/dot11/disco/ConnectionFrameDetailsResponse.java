/*
 * A connection frame record a tap stored: its type and addresses, authentication details,
 * channel, signal strength and how many frames it combines.
 */
package app.tormera.core.rest.responses.dot11.disco;

import app.tormera.core.rest.responses.dot11.Dot11MacLinkMetadataResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

@AutoValue
public abstract class ConnectionFrameDetailsResponse {

    @JsonProperty("id")
    public abstract long id();

    @JsonProperty("frame_type")
    public abstract String frameType();

    /**
     * transmitter, receiver and bssid are all required nested metadata objects, so a null in any
     * of them fails at creation.
     */
    @JsonProperty("transmitter")
    public abstract Dot11MacLinkMetadataResponse transmitter();

    @JsonProperty("receiver")
    public abstract Dot11MacLinkMetadataResponse receiver();

    @JsonProperty("bssid")
    public abstract Dot11MacLinkMetadataResponse bssid();

    /**
     * algorithm, transaction and statusCode are boxed and nullable, so a frame without them can
     * leave them null instead of reporting 0.
     */
    @JsonProperty("algorithm")
    @Nullable
    public abstract Integer algorithm();

    @JsonProperty("transaction")
    @Nullable
    public abstract Integer transaction();

    @JsonProperty("status_code")
    @Nullable
    public abstract Integer statusCode();

    @JsonProperty("frequency")
    @Nullable
    public abstract Integer frequency();

    @JsonProperty("signal_strength_average")
    @Nullable
    public abstract Float signalStrengthAverage();

    /**
     * frameCount and retryFrames are separate longs, and no check here ties retryFrames to
     * frameCount.
     */
    @JsonProperty("frame_count")
    public abstract long frameCount();

    @JsonProperty("retry_frames")
    public abstract long retryFrames();

    /**
     * firstSeen and lastSeen are both required, and nothing here checks their order.
     */
    @JsonProperty("first_seen")
    public abstract DateTime firstSeen();

    @JsonProperty("last_seen")
    public abstract DateTime lastSeen();

    public static ConnectionFrameDetailsResponse create(long id,
                                                         String frameType,
                                                         Dot11MacLinkMetadataResponse transmitter,
                                                         Dot11MacLinkMetadataResponse receiver,
                                                         Dot11MacLinkMetadataResponse bssid,
                                                         @Nullable Integer algorithm,
                                                         @Nullable Integer transaction,
                                                         @Nullable Integer statusCode,
                                                         @Nullable Integer frequency,
                                                         @Nullable Float signalStrengthAverage,
                                                         long frameCount,
                                                         long retryFrames,
                                                         DateTime firstSeen,
                                                         DateTime lastSeen) {
        // Moving an accessor changes the generated constructor's parameter order. Same-typed
        // neighbours, such as the three Integers, would then swap silently here.
        return new AutoValue_ConnectionFrameDetailsResponse(id, frameType, transmitter, receiver, bssid, algorithm, transaction, statusCode, frequency, signalStrengthAverage, frameCount, retryFrames, firstSeen, lastSeen);
    }

}
