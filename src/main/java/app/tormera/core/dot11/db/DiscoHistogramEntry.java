/*
 * One histogram bucket: how many disconnection frames (deauthentication and disassociation) were
 * recorded in it.
 */
package app.tormera.core.dot11.db;

import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

@AutoValue
public abstract class DiscoHistogramEntry {

    public abstract DateTime bucket();
    public abstract long frameCount();

    public static DiscoHistogramEntry create(DateTime bucket, long frameCount) {
        return new AutoValue_DiscoHistogramEntry(bucket, frameCount);
    }

}
