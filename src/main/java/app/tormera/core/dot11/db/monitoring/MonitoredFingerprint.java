/*
 * Declares the fingerprint record's five properties and two ways to build it: create() sets them
 * all in one call, and builder() returns the concrete builder for step-by-step use. The AutoValue
 * annotation on the class produces AutoValue_MonitoredFingerprint, and every instance comes from
 * that implementation.
 */
package app.tormera.core.dot11.db.monitoring;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.UUID;

@AutoValue
public abstract class MonitoredFingerprint {

    public abstract long monitoredNetworkBSSIDId();
    public abstract UUID uuid();
    public abstract String fingerprint();
    @Nullable public abstract String parameters();
    public abstract int frameTypes();

    /**
     * Every setter is called here, so build() never reports missing properties. A null uuid or
     * fingerprint fails earlier with a NullPointerException from its setter, while a null
     * parameters value is kept.
     */
    public static MonitoredFingerprint create(final long monitoredNetworkBSSIDId,
                                              final UUID uuid,
                                              final String fingerprint,
                                              @Nullable final String parameters,
                                              final int frameTypes) {
        return builder()
                .monitoredNetworkBSSIDId(monitoredNetworkBSSIDId)
                .uuid(uuid)
                .fingerprint(fingerprint)
                .parameters(parameters)
                .frameTypes(frameTypes)
                .build();
    }

    public static Builder builder() {
        return new AutoValue_MonitoredFingerprint.Builder();
    }

    /**
     * Each setter returns the builder for chaining. build() throws IllegalStateException if any
     * required property was never set.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder monitoredNetworkBSSIDId(long monitoredNetworkBSSIDId);
        public abstract Builder uuid(UUID uuid);
        public abstract Builder fingerprint(String fingerprint);
        public abstract Builder parameters(@Nullable String parameters);
        public abstract Builder frameTypes(int frameTypes);
        public abstract MonitoredFingerprint build();
    }

}
