/*
 * One histogram bucket: how many distinct BSSIDs and SSIDs were recorded in it.
 */
package app.tormera.core.dot11.db;

import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

@AutoValue
public abstract class BSSIDAndSSIDCountHistogramEntry {

    public abstract DateTime bucket();
    public abstract long bssidCount();
    public abstract long ssidCount();

    public static BSSIDAndSSIDCountHistogramEntry create(DateTime bucket, long bssidCount, long ssidCount) {
        return new AutoValue_BSSIDAndSSIDCountHistogramEntry(bucket, bssidCount, ssidCount);
    }

}
