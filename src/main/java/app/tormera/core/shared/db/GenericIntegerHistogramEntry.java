/*
 * One bucket of a time histogram: the start of the bucket and the count in it.
 */
package app.tormera.core.shared.db;

import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;

@AutoValue
public abstract class GenericIntegerHistogramEntry {

    public abstract DateTime bucket();
    public abstract long value();

    public static GenericIntegerHistogramEntry create(final DateTime bucket, final long value) {
        return new AutoValue_GenericIntegerHistogramEntry(bucket, value);
    }

}
