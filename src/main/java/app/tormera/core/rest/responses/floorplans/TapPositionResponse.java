/*
 * Where one tap sits on a floor plan, in meters, with its last report and whether it is active.
 */
package app.tormera.core.rest.responses.floorplans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Immutable value that can be made either through create or through the generated Builder.
 */
@AutoValue
public abstract class TapPositionResponse {

    @JsonProperty("uuid")
    public abstract UUID uuid();

    @JsonProperty("name")
    public abstract String name();

    /**
     * x and y are primitive doubles, so a position is always present and cannot be null.
     */
    @JsonProperty("x")
    public abstract double x();

    @JsonProperty("y")
    public abstract double y();

    /**
     * This is the only property that may be null.
     */
    @JsonProperty("last_report")
    @Nullable
    public abstract DateTime lastReport();

    @JsonProperty("active")
    public abstract boolean active();

    /**
     * Sets every builder property and then builds, so it fails just as direct builder use does:
     * the uuid and name setters throw NullPointerException on null.
     */
    public static TapPositionResponse create(UUID uuid, String name, double x, double y,
                                             @Nullable DateTime lastReport, boolean active) {
        return builder()
                .uuid(uuid)
                .name(name)
                .x(x)
                .y(y)
                .lastReport(lastReport)
                .active(active)
                .build();
    }

    /**
     * Each call returns a new, empty builder; setters can be called in any order, but build throws
     * IllegalStateException unless every property except lastReport has been set.
     */
    public static Builder builder() {
        return new AutoValue_TapPositionResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder uuid(UUID uuid);
        public abstract Builder name(String name);
        public abstract Builder x(double x);
        public abstract Builder y(double y);
        /**
         * Accepts null because the property is Nullable, and it may be left unset, in which case
         * lastReport stays null.
         */
        public abstract Builder lastReport(DateTime lastReport);
        public abstract Builder active(boolean active);
        public abstract TapPositionResponse build();
    }

}
