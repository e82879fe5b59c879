/*
 * A window of time that queries are limited to, inclusive at both ends. isAllTime marks the
 * window that stands for "everything recorded" rather than one the user picked. parse() reads the
 * time_range query parameter the web interface sends.
 */
package app.tormera.core.util;

import com.google.auto.value.AutoValue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@AutoValue
public abstract class TimeRange {

    private static final JsonMapper OM = JsonMapper.builder().build();

    public abstract DateTime from();
    public abstract DateTime to();
    public abstract boolean isAllTime();

    public static TimeRange create(final DateTime from, final DateTime to, final boolean isAllTime) {
        return new AutoValue_TimeRange(from, to, isAllTime);
    }

    /**
     * Parses a time range parameter. Three forms are accepted:
     * {"type":"relative","minutes":15} (the last 15 minutes up to now),
     * {"type":"absolute","from":"2024-05-01T10:00:00Z","to":"2024-05-01T12:00:00Z"} and
     * {"type":"all_time"} (from the epoch up to now). Anything else, a non-positive number of
     * minutes or a "from" after "to" throws IllegalArgumentException.
     */
    public static TimeRange parse(final String parameter) {
        if (parameter == null || parameter.isBlank()) {
            throw new IllegalArgumentException("Missing time range.");
        }

        final JsonNode json;
        try {
            json = OM.readTree(parameter);
        } catch (JacksonException e) {
            throw new IllegalArgumentException("Time range is not valid JSON.", e);
        }
        if (json == null || !json.isObject() || !json.path("type").isString()) {
            throw new IllegalArgumentException("Time range has no type.");
        }

        final DateTime now = DateTime.now(DateTimeZone.UTC);
        switch (json.path("type").stringValue()) {
            case "relative" -> {
                final JsonNode minutes = json.path("minutes");
                if (!minutes.isIntegralNumber() || minutes.longValue() <= 0) {
                    throw new IllegalArgumentException("Relative time range needs a positive number of minutes.");
                }
                return create(now.minusMinutes(minutes.intValue()), now, false);
            }
            case "absolute" -> {
                final DateTime from = timestamp(json.path("from"));
                final DateTime to = timestamp(json.path("to"));
                if (from.isAfter(to)) {
                    throw new IllegalArgumentException("Time range starts after it ends.");
                }
                return create(from, to, false);
            }
            case "all_time" -> {
                return create(new DateTime(0, DateTimeZone.UTC), now, true);
            }
            default -> throw new IllegalArgumentException("Unknown time range type.");
        }
    }

    private static DateTime timestamp(final JsonNode node) {
        if (!node.isString()) {
            throw new IllegalArgumentException("Absolute time range needs from and to.");
        }
        // DateTime.parse throws IllegalArgumentException on a malformed timestamp.
        return DateTime.parse(node.stringValue()).withZone(DateTimeZone.UTC);
    }

}
