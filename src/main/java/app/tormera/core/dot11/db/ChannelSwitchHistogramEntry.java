/*
 * One time bucket of the announcement histogram: all announcing frames and those of announcements
 * with anomalies.
 */
package app.tormera.core.dot11.db;

import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

@AutoValue
public abstract class ChannelSwitchHistogramEntry {

    public abstract DateTime bucket();
    public abstract long frameCount();
    public abstract long anomalousFrameCount();

    public static ChannelSwitchHistogramEntry create(DateTime bucket, long frameCount, long anomalousFrameCount) {
        return new AutoValue_ChannelSwitchHistogramEntry(bucket, frameCount, anomalousFrameCount);
    }

}
