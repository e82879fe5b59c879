/*
 * One environmental alert at a location, as issued by its sender.
 */
package app.tormera.core.rest.responses.locations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Immutable value in which every property may be null, so an alert can still be built when the
 * sender supplied only some fields.
 */
@AutoValue
public abstract class LocationEnvironmentAlertDetailsResponse {

    @JsonProperty("event")
    @Nullable
    public abstract String event();

    /**
     * severity, certainty and urgency are free strings, and this class enforces no set of allowed
     * values for them.
     */
    @JsonProperty("severity")
    @Nullable
    public abstract String severity();

    @JsonProperty("certainty")
    @Nullable
    public abstract String certainty();

    @JsonProperty("urgency")
    @Nullable
    public abstract String urgency();

    @JsonProperty("headline")
    @Nullable
    public abstract String headline();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonProperty("sender_name")
    @Nullable
    public abstract String senderName();

    /**
     * The three times effective, expires and ends are not checked against each other for order,
     * and any of them may be null.
     */
    @JsonProperty("effective")
    @Nullable
    public abstract DateTime effective();

    @JsonProperty("expires")
    @Nullable
    public abstract DateTime expires();

    @JsonProperty("ends")
    @Nullable
    public abstract DateTime ends();

    /**
     * Never throws on null input, because every argument is Nullable. Arguments must follow the
     * declared property order: the seven strings share one type, so the compiler would not catch a
     * swap.
     */
    public static LocationEnvironmentAlertDetailsResponse create(
            @Nullable String event,
            @Nullable String severity,
            @Nullable String certainty,
            @Nullable String urgency,
            @Nullable String headline,
            @Nullable String description,
            @Nullable String senderName,
            @Nullable DateTime effective,
            @Nullable DateTime expires,
            @Nullable DateTime ends) {
        return new AutoValue_LocationEnvironmentAlertDetailsResponse(event, severity, certainty, urgency, headline, description, senderName, effective, expires, ends);
    }

}
