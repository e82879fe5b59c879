/*
 * One victim in a tap's name resolution report: a client that got answers from a responder, with
 * how many and when. Taps report the victims of a responder and name as a JSON list, stored in
 * name_resolution_responses.victims.
 */
package app.tormera.core.rest.resources.taps.reports.tables.nameres;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

@AutoValue
public abstract class NameResolutionVictimReport {

    public abstract String mac();

    @Nullable
    public abstract String address();

    public abstract long count();

    public abstract DateTime firstSeen();

    public abstract DateTime lastSeen();

    @JsonCreator
    public static NameResolutionVictimReport create(@JsonProperty("mac") String mac,
                                                    @JsonProperty("address") @Nullable String address,
                                                    @JsonProperty("count") long count,
                                                    @JsonProperty("first_seen") DateTime firstSeen,
                                                    @JsonProperty("last_seen") DateTime lastSeen) {
        return new AutoValue_NameResolutionVictimReport(mac, address, count, firstSeen, lastSeen);
    }

}
