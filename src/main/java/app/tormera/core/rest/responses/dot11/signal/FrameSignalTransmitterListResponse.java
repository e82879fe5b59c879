/*
 * A page of the access points with recorded frames that have a signal strength, with the number
 * of beacons their frames can be compared with.
 */
package app.tormera.core.rest.responses.dot11.signal;

import app.tormera.core.rest.responses.dot11.Dot11MacLinkMetadataResponse;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Immutable value whose equals and hashCode are generated by AutoValue, and which Jackson writes
 * as an object with the keys total and transmitters.
 */
@AutoValue
public abstract class FrameSignalTransmitterListResponse {

    /**
     * Passed in separately from the list and never checked against its size.
     */
    @JsonProperty("total")
    public abstract long total();

    @JsonProperty("transmitters")
    public abstract List<Transmitter> transmitters();

    /**
     * Since transmitters is not marked Nullable, the generated constructor throws
     * NullPointerException when it is null; total is a primitive and cannot be null.
     */
    public static FrameSignalTransmitterListResponse create(long total, List<Transmitter> transmitters) {
        return new AutoValue_FrameSignalTransmitterListResponse(total, transmitters);
    }

    /**
     * Nested value for one transmitter entry, written with snake_case keys, so lastSeen becomes
     * last_seen and comparableBeacons becomes comparable_beacons.
     */
    @AutoValue
    public abstract static class Transmitter {

        @JsonProperty("transmitter")
        public abstract Dot11MacLinkMetadataResponse transmitter();

        @JsonProperty("frames")
        public abstract long frames();

        @JsonProperty("last_seen")
        public abstract DateTime lastSeen();

        @JsonProperty("comparable_beacons")
        public abstract long comparableBeacons();

        @JsonProperty("receivers")
        public abstract long receivers();

        /**
         * transmitter and lastSeen must be non-null or the generated constructor throws
         * NullPointerException; the three counts are primitive longs, stored as given with no
         * range check, so zero or negative values pass through.
         */
        public static Transmitter create(Dot11MacLinkMetadataResponse transmitter, long frames, DateTime lastSeen,
                                         long comparableBeacons, long receivers) {
            return new AutoValue_FrameSignalTransmitterListResponse_Transmitter(transmitter, frames, lastSeen,
                    comparableBeacons, receivers);
        }

    }

}
