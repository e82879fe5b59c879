/*
 * Picks the size of the time buckets that histograms group by, from the length of the time range:
 * minutes up to three hours, hours up to three days, days beyond that. The bucket type names the
 * PostgreSQL date_trunc unit the queries bind.
 */
package app.tormera.core.util;

import com.google.auto.value.AutoValue;

import org.joda.time.Duration;

public class Bucketing {

    private static final Duration MINUTE_BUCKETS_UP_TO = Duration.standardHours(3);
    private static final Duration HOUR_BUCKETS_UP_TO = Duration.standardDays(3);

    public enum BucketingType {

        MINUTE("minute", 60_000L),
        HOUR("hour", 3_600_000L),
        DAY("day", 86_400_000L);

        private final String dateTruncName;
        private final long bucketSizeMs;

        BucketingType(final String dateTruncName, final long bucketSizeMs) {
            this.dateTruncName = dateTruncName;
            this.bucketSizeMs = bucketSizeMs;
        }

        public String getDateTruncName() {
            return dateTruncName;
        }

    }

    /**
     * Both ends count, so a range of exactly three hours still gets minute buckets. All-time
     * ranges always get day buckets.
     */
    public static BucketingConfiguration getConfig(final TimeRange timeRange) {
        final Duration length = new Duration(timeRange.from(), timeRange.to());

        if (timeRange.isAllTime() || length.isLongerThan(HOUR_BUCKETS_UP_TO)) {
            return BucketingConfiguration.create(BucketingType.DAY);
        }
        if (length.isLongerThan(MINUTE_BUCKETS_UP_TO)) {
            return BucketingConfiguration.create(BucketingType.HOUR);
        }
        return BucketingConfiguration.create(BucketingType.MINUTE);
    }

    @AutoValue
    public abstract static class BucketingConfiguration {

        public abstract BucketingType type();

        public long bucketSizeMs() {
            return type().bucketSizeMs;
        }

        public static BucketingConfiguration create(final BucketingType type) {
            return new AutoValue_Bucketing_BucketingConfiguration(type);
        }

    }

}
