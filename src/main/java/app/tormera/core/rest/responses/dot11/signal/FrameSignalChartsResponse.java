/*
 * Charts of the signal strength of recorded frames next to the beacons of their access points, one
 * per tap and tuned frequency.
 */
package app.tormera.core.rest.responses.dot11.signal;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class FrameSignalChartsResponse {

    @JsonProperty("charts")
    public abstract List<Chart> charts();

    public static FrameSignalChartsResponse create(List<Chart> charts) {
        return new AutoValue_FrameSignalChartsResponse(charts);
    }

    @AutoValue
    public abstract static class Chart {

        @JsonProperty("tap_uuid")
        public abstract UUID tapUuid();

        @JsonProperty("frequency")
        public abstract int frequency();

        @JsonProperty("frames")
        public abstract List<FrameSignalFrameResponse> frames();

        @JsonProperty("beacons")
        public abstract List<Beacon> beacons();

        public static Chart create(UUID tapUuid, int frequency, List<FrameSignalFrameResponse> frames, List<Beacon> beacons) {
            return new AutoValue_FrameSignalChartsResponse_Chart(tapUuid, frequency, frames, beacons);
        }

    }

    /**
     * A beacon record of an access point: its time, signal strength and number of beacons.
     */
    @AutoValue
    public abstract static class Beacon {

        @JsonProperty("timestamp")
        public abstract DateTime timestamp();

        @JsonProperty("bssid")
        public abstract String bssid();

        @JsonProperty("signal")
        public abstract double signal();

        @JsonProperty("frames")
        public abstract long frames();

        public static Beacon create(DateTime timestamp, String bssid, double signal, long frames) {
            return new AutoValue_FrameSignalChartsResponse_Beacon(timestamp, bssid, signal, frames);
        }

    }

}
