/*
 * The status that a tap sends: its version and time, processed bytes, buses, system metrics,
 * captures, gauges, timers, log counts, engagement logs and configuration. Read from the tap's
 * JSON with the program's Jackson mapper through create().
 */
package app.tormera.core.rest.resources.taps.reports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Generated as AutoValue_StatusReport, an immutable value whose equality compares all fourteen
 * properties, including the nested reports, lists and maps.
 */
@AutoValue
public abstract class StatusReport {

    public abstract String version();
    public abstract DateTime timestamp();
    public abstract TotalWithAverage processedBytes();
    public abstract List<BusReport> buses();
    public abstract SystemMetrics systemMetrics();
    public abstract List<CapturesReport> captures();
    /**
     * Gauges come in two maps keyed by gauge name: whole-number values in gauges_long and
     * fractional ones in gauges_float.
     */
    public abstract Map<String, Long> gaugesLong();
    public abstract Map<String, Double> gaugesFloat();
    public abstract Map<String, TimersReport> timers();
    public abstract Map<String, Long> logCounts();
    public abstract List<EngagementLogReport> engagementLogs();
    /**
     * The configuration is kept as untyped JSON values, so nested objects arrive as whatever types
     * the Jackson mapper produces for Object, and callers must cast them.
     */
    public abstract Map<String, Object> configuration();
    /**
     * The last two properties may be absent. A JSON report without portal_integrity_probes or rpi
     * still deserializes, with these properties null.
     */
    @Nullable public abstract Map<String, Object> portalIntegrityProbes();
    @Nullable public abstract String rpi();

    @JsonCreator
    public static StatusReport create(@JsonProperty("version") String version,
                                      @JsonProperty("timestamp") DateTime timestamp,
                                      @JsonProperty("processed_bytes") TotalWithAverage processedBytes,
                                      @JsonProperty("buses") List<BusReport> buses,
                                      @JsonProperty("system_metrics") SystemMetrics systemMetrics,
                                      @JsonProperty("captures") List<CapturesReport> captures,
                                      @JsonProperty("gauges_long") Map<String, Long> gaugesLong,
                                      @JsonProperty("gauges_float") Map<String, Double> gaugesFloat,
                                      @JsonProperty("timers") Map<String, TimersReport> timers,
                                      @JsonProperty("log_counts") Map<String, Long> logCounts,
                                      @JsonProperty("engagement_logs") List<EngagementLogReport> engagementLogs,
                                      @JsonProperty("configuration") Map<String, Object> configuration,
                                      @JsonProperty("portal_integrity_probes") @Nullable Map<String, Object> portalIntegrityProbes,
                                      @JsonProperty("rpi") @Nullable String rpi) {
        // The builder checks each non-nullable value as it is set. For example, a report with
        // "captures": null stops at captures(...) with a NullPointerException, and nothing after
        // it is set.
        return builder()
                .version(version)
                .timestamp(timestamp)
                .processedBytes(processedBytes)
                .buses(buses)
                .systemMetrics(systemMetrics)
                .captures(captures)
                .gaugesLong(gaugesLong)
                .gaugesFloat(gaugesFloat)
                .timers(timers)
                .logCounts(logCounts)
                .engagementLogs(engagementLogs)
                .configuration(configuration)
                .portalIntegrityProbes(portalIntegrityProbes)
                .rpi(rpi)
                .build();
    }

    /**
     * Each call returns a new, empty builder.
     */
    public static Builder builder() {
        return new AutoValue_StatusReport.Builder();
    }

    /**
     * A setter pairs with the property of the same name. If a property is added without its setter
     * here and its line in create, build() throws IllegalStateException.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder version(String version);
        public abstract Builder timestamp(DateTime timestamp);
        public abstract Builder processedBytes(TotalWithAverage processedBytes);
        public abstract Builder buses(List<BusReport> buses);
        public abstract Builder systemMetrics(SystemMetrics systemMetrics);
        public abstract Builder captures(List<CapturesReport> captures);
        public abstract Builder gaugesLong(Map<String, Long> gaugesLong);
        public abstract Builder gaugesFloat(Map<String, Double> gaugesFloat);
        public abstract Builder timers(Map<String, TimersReport> timers);
        public abstract Builder logCounts(Map<String, Long> logCounts);
        public abstract Builder engagementLogs(List<EngagementLogReport> engagementLogs);
        public abstract Builder configuration(Map<String, Object> configuration);
        public abstract Builder portalIntegrityProbes(Map<String, Object> portalIntegrityProbes);
        public abstract Builder rpi(String rpi);
        public abstract StatusReport build();
    }

}
