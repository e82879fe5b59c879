/*
 * One page of an aggregation (a grouped histogram) together with the number of groups on all
 * pages, so a client can page through them.
 */
package app.tormera.core.database.generic;

import java.util.List;

public final class AggregationPage<T> {

    private final List<T> values;
    private final long total;

    public AggregationPage(final List<T> values, final long total) {
        this.values = values;
        this.total = total;
    }

    public static <T> AggregationPage<T> empty() {
        return new AggregationPage<>(List.of(), 0);
    }

    public List<T> values() {
        return values;
    }

    public long total() {
        return total;
    }

}
