/*
 * Checks TimeRange parsing from its JSON forms and how Bucketing picks a bucket type and size from
 * a range's length. The last test sends the chosen type's date_trunc name to PostgreSQL and checks
 * how rows are grouped. T, a fixed UTC instant, is the start of every range built here.
 */
package app.tormera.core.util;

import app.tormera.core.Program;
import app.tormera.core.shared.db.GenericIntegerHistogramEntry;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimeRangeTest {

    private static final DateTime T = new DateTime(2024, 5, 1, 10, 0, DateTimeZone.UTC);

    /**
     * Builds a range from T to the given end with the last create argument false and returns the
     * bucket type chosen for it.
     */
    private static Bucketing.BucketingType bucketsOf(final DateTime to) {
        return Bucketing.getConfig(TimeRange.create(T, to, false)).type();
    }

    @Test
    void parsesTheThreeForms() {
        // A relative range ends near now and starts the given minutes earlier, so 60 minutes gives
        // a length of 3,600,000 ms.
        final TimeRange relative = TimeRange.parse("{\"type\":\"relative\",\"minutes\":60}");
        assertEquals(60 * 60_000L, relative.to().getMillis() - relative.from().getMillis());
        assertTrue(relative.to().isAfter(DateTime.now().minusMinutes(1)));
        assertFalse(relative.isAllTime());

        // Offsets are honoured: 12:00 at +02:00 is 10:00 UTC, so from and to are both T. A range
        // of zero length is accepted, while a reversed one is rejected in the next test.
        final TimeRange absolute = TimeRange.parse("{\"type\":\"absolute\",\"from\":\"2024-05-01T10:00:00Z\",\"to\":\"2024-05-01T12:00:00+02:00\"}");
        assertEquals(T, absolute.from());
        assertEquals(T, absolute.to());

        assertTrue(TimeRange.parse("{\"type\":\"all_time\"}").isAllTime());
    }

    @Test
    void rejectsBadRanges() {
        // Null, empty, non-JSON input, a zero-minute relative range, a reversed or unparseable
        // absolute range and an unknown type each throw IllegalArgumentException, with the input
        // as the failure message.
        for (final String bad : new String[]{null, "", "15m", "{\"type\":\"relative\",\"minutes\":0}",
                "{\"type\":\"absolute\",\"from\":\"2024-05-02T00:00:00Z\",\"to\":\"2024-05-01T00:00:00Z\"}",
                "{\"type\":\"absolute\",\"from\":\"yesterday\",\"to\":\"2024-05-01T00:00:00Z\"}",
                "{\"type\":\"weekly\"}"}) {
            assertThrows(IllegalArgumentException.class, () -> TimeRange.parse(bad), String.valueOf(bad));
        }
    }

    @Test
    void bucketSizeFollowsRangeLength() {
        // Exactly 3 hours still uses minute buckets and one minute more switches to hours.
        // Likewise exactly 3 days is still hourly and one minute more gives days.
        assertEquals(Bucketing.BucketingType.MINUTE, bucketsOf(T.plusHours(3)));
        assertEquals(Bucketing.BucketingType.HOUR, bucketsOf(T.plusHours(3).plusMinutes(1)));
        assertEquals(Bucketing.BucketingType.HOUR, bucketsOf(T.plusDays(3)));
        assertEquals(Bucketing.BucketingType.DAY, bucketsOf(T.plusDays(3).plusMinutes(1)));
        // With the last create argument true, even a five-minute range uses day buckets.
        assertEquals(Bucketing.BucketingType.DAY, Bucketing.getConfig(TimeRange.create(T, T.plusMinutes(5), true)).type());
        // A one-day range uses hour buckets of 3,600,000 ms.
        assertEquals(3_600_000L, Bucketing.getConfig(TimeRange.create(T, T.plusDays(1), false)).bucketSizeMs());
    }

    @Test
    void bucketsGroupRowsInTheDatabase() throws Exception {
        final Bucketing.BucketingConfiguration bucketing = Bucketing.getConfig(TimeRange.create(T, T.plusDays(1), false));
        // The type's date_trunc name is bound as a parameter, so the database truncates to the
        // unit Bucketing chose.
        final List<GenericIntegerHistogramEntry> buckets = Program.node().getDatabase().withHandle(handle -> handle.createQuery(
                        "SELECT date_trunc(:date_trunc, ts) AS bucket, COUNT(*) AS value FROM (VALUES "
                                + "(TIMESTAMPTZ '2024-05-01 10:05:00+00'), (TIMESTAMPTZ '2024-05-01 10:55:00+00'), "
                                + "(TIMESTAMPTZ '2024-05-01 11:01:00+00')) AS t(ts) GROUP BY bucket ORDER BY bucket DESC")
                .bind("date_trunc", bucketing.type().getDateTruncName())
                .mapTo(GenericIntegerHistogramEntry.class)
                .list());
        // With hour buckets, 10:05 and 10:55 fall into 10:00 and 11:01 falls into 11:00.
        // Descending order puts 11:00, with 1 row, ahead of 10:00, with 2.
        assertEquals(List.of(1L, 2L), buckets.stream().map(GenericIntegerHistogramEntry::value).toList());
        // The first bucket is 11:00 UTC, one hour after T.
        assertEquals(T.plusHours(1).getMillis(), buckets.get(0).bucket().getMillis());
    }

}
