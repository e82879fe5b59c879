/*
 * Carries one tap status snapshot behind the accessors of StatusReport: version, timestamp,
 * processed-byte totals, and bus, capture, gauge, timer, log-count and engagement-log data. It
 * also holds configuration and two optional values, and gives value-based equals, hashCode and
 * toString. The nested Builder collects values one setter at a time; every setter except
 * portalIntegrityProbes and rpi rejects null. build() refuses to construct a report until all
 * twelve required slots hold a value, then hands them unchanged to the private constructor. So
 * equals and hashCode dereference the twelve required fields directly and guard only the two
 * nullable ones.
 */
package app.tormera.core.rest.resources.taps.reports;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

final class AutoValue_StatusReport extends StatusReport {

  private final String version;

  /**
   * Compared with DateTime.equals, which also compares chronology and time zone, so the same
   * instant held in two different zones makes two reports unequal.
   */
  private final DateTime timestamp;

  private final TotalWithAverage processedBytes;

  private final List<BusReport> buses;

  private final SystemMetrics systemMetrics;

  /**
   * Each element takes part in equality and hashing through its own CapturesReport equals and
   * hashCode.
   */
  private final List<CapturesReport> captures;

  private final Map<String, Long> gaugesLong;

  private final Map<String, Double> gaugesFloat;

  private final Map<String, TimersReport> timers;

  private final Map<String, Long> logCounts;

  private final List<EngagementLogReport> engagementLogs;

  /**
   * Values are arbitrary objects, so equality and hashing of this map depend on the equals and
   * hashCode of whatever values it holds.
   */
  private final Map<String, Object> configuration;

  /**
   * May be null, unlike the map fields above; a report without it still builds.
   */
  private final @Nullable Map<String, Object> portalIntegrityProbes;

  /**
   * Also optional; a null here survives build() and is handled by equals, hashCode and toString.
   */
  private final @Nullable String rpi;

  /**
   * Reached from Builder.build() after its check on the twelve required values. Lists and maps are
   * kept as the same references that were passed to the builder. Later changes to them show
   * through the accessors and change equals and hashCode results.
   */
  private AutoValue_StatusReport(
      String version,
      DateTime timestamp,
      TotalWithAverage processedBytes,
      List<BusReport> buses,
      SystemMetrics systemMetrics,
      List<CapturesReport> captures,
      Map<String, Long> gaugesLong,
      Map<String, Double> gaugesFloat,
      Map<String, TimersReport> timers,
      Map<String, Long> logCounts,
      List<EngagementLogReport> engagementLogs,
      Map<String, Object> configuration,
      @Nullable Map<String, Object> portalIntegrityProbes,
      @Nullable String rpi) {
    this.version = version;
    this.timestamp = timestamp;
    this.processedBytes = processedBytes;
    this.buses = buses;
    this.systemMetrics = systemMetrics;
    this.captures = captures;
    this.gaugesLong = gaugesLong;
    this.gaugesFloat = gaugesFloat;
    this.timers = timers;
    this.logCounts = logCounts;
    this.engagementLogs = engagementLogs;
    this.configuration = configuration;
    this.portalIntegrityProbes = portalIntegrityProbes;
    this.rpi = rpi;
  }

  @Override
  public String version() {
    return version;
  }

  @Override
  public DateTime timestamp() {
    return timestamp;
  }

  @Override
  public TotalWithAverage processedBytes() {
    return processedBytes;
  }

  @Override
  public List<BusReport> buses() {
    return buses;
  }

  @Override
  public SystemMetrics systemMetrics() {
    return systemMetrics;
  }

  @Override
  public List<CapturesReport> captures() {
    return captures;
  }

  @Override
  public Map<String, Long> gaugesLong() {
    return gaugesLong;
  }

  @Override
  public Map<String, Double> gaugesFloat() {
    return gaugesFloat;
  }

  @Override
  public Map<String, TimersReport> timers() {
    return timers;
  }

  @Override
  public Map<String, Long> logCounts() {
    return logCounts;
  }

  @Override
  public List<EngagementLogReport> engagementLogs() {
    return engagementLogs;
  }

  @Override
  public Map<String, Object> configuration() {
    return configuration;
  }

  @Override
  public @Nullable Map<String, Object> portalIntegrityProbes() {
    return portalIntegrityProbes;
  }

  @Override
  public @Nullable String rpi() {
    return rpi;
  }

  @Override
  public String toString() {
    // Concatenates every field, so large collections such as captures or configuration print in
    // full; null optional fields print as null.
    return "StatusReport{"
        + "version=" + version + ", "
        + "timestamp=" + timestamp + ", "
        + "processedBytes=" + processedBytes + ", "
        + "buses=" + buses + ", "
        + "systemMetrics=" + systemMetrics + ", "
        + "captures=" + captures + ", "
        + "gaugesLong=" + gaugesLong + ", "
        + "gaugesFloat=" + gaugesFloat + ", "
        + "timers=" + timers + ", "
        + "logCounts=" + logCounts + ", "
        + "engagementLogs=" + engagementLogs + ", "
        + "configuration=" + configuration + ", "
        + "portalIntegrityProbes=" + portalIntegrityProbes + ", "
        + "rpi=" + rpi
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any StatusReport implementation and reads it through accessors. The && chain stops
    // at the first differing field, so version and timestamp are checked before the collections.
    // For the last two fields, two nulls count as equal and null never equals a non-null value.
    if (o instanceof StatusReport) {
      StatusReport that = (StatusReport) o;
      return this.version.equals(that.version())
          && this.timestamp.equals(that.timestamp())
          && this.processedBytes.equals(that.processedBytes())
          && this.buses.equals(that.buses())
          && this.systemMetrics.equals(that.systemMetrics())
          && this.captures.equals(that.captures())
          && this.gaugesLong.equals(that.gaugesLong())
          && this.gaugesFloat.equals(that.gaugesFloat())
          && this.timers.equals(that.timers())
          && this.logCounts.equals(that.logCounts())
          && this.engagementLogs.equals(that.engagementLogs())
          && this.configuration.equals(that.configuration())
          && (this.portalIntegrityProbes == null ? that.portalIntegrityProbes() == null : this.portalIntegrityProbes.equals(that.portalIntegrityProbes()))
          && (this.rpi == null ? that.rpi() == null : this.rpi.equals(that.rpi()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each of the fourteen fields first multiplies h$ by 1000003 and then XORs in its own hash, in
    // the same order as equals, with int overflow wrapping. Starting from 1, the first step gives
    // 1000003 XOR version.hashCode().
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= version.hashCode();
    h$ *= 1000003;
    h$ ^= timestamp.hashCode();
    h$ *= 1000003;
    h$ ^= processedBytes.hashCode();
    h$ *= 1000003;
    h$ ^= buses.hashCode();
    h$ *= 1000003;
    h$ ^= systemMetrics.hashCode();
    h$ *= 1000003;
    h$ ^= captures.hashCode();
    h$ *= 1000003;
    h$ ^= gaugesLong.hashCode();
    h$ *= 1000003;
    h$ ^= gaugesFloat.hashCode();
    h$ *= 1000003;
    h$ ^= timers.hashCode();
    h$ *= 1000003;
    h$ ^= logCounts.hashCode();
    h$ *= 1000003;
    h$ ^= engagementLogs.hashCode();
    h$ *= 1000003;
    h$ ^= configuration.hashCode();
    h$ *= 1000003;
    // Null contributes 0 here and at the rpi step, which is consistent with equals treating two
    // nulls as equal. The multiply still runs, so later fields keep their position in the mix.
    h$ ^= (portalIntegrityProbes == null) ? 0 : portalIntegrityProbes.hashCode();
    h$ *= 1000003;
    h$ ^= (rpi == null) ? 0 : rpi.hashCode();
    return h$;
  }

  /**
   * Stores values until build(); setters overwrite earlier values and return this for chaining.
   * build() clears nothing, so calling it again yields another report holding the same references.
   */
  static final class Builder extends StatusReport.Builder {
    private @org.jspecify.annotations.Nullable String version;
    private @org.jspecify.annotations.Nullable DateTime timestamp;
    private @org.jspecify.annotations.Nullable TotalWithAverage processedBytes;
    private @org.jspecify.annotations.Nullable List<BusReport> buses;
    private @org.jspecify.annotations.Nullable SystemMetrics systemMetrics;
    private @org.jspecify.annotations.Nullable List<CapturesReport> captures;
    private @org.jspecify.annotations.Nullable Map<String, Long> gaugesLong;
    private @org.jspecify.annotations.Nullable Map<String, Double> gaugesFloat;
    private @org.jspecify.annotations.Nullable Map<String, TimersReport> timers;
    private @org.jspecify.annotations.Nullable Map<String, Long> logCounts;
    private @org.jspecify.annotations.Nullable List<EngagementLogReport> engagementLogs;
    private @org.jspecify.annotations.Nullable Map<String, Object> configuration;
    /**
     * Unlike the twelve fields above, these two carry no nullability marker, because null is an
     * accepted final value for them and not only an unset state.
     */
    private Map<String, Object> portalIntegrityProbes;
    private String rpi;
    @Override
    public StatusReport.Builder version(String version) {
      // A null argument fails at once with a NullPointerException naming the field. Each required
      // setter below follows the same rule, so build() only sees null for fields whose setter was
      // never called.
      if (version == null) {
        throw new NullPointerException("Null version");
      }
      this.version = version;
      return this;
    }
    @Override
    public StatusReport.Builder timestamp(DateTime timestamp) {
      if (timestamp == null) {
        throw new NullPointerException("Null timestamp");
      }
      this.timestamp = timestamp;
      return this;
    }
    @Override
    public StatusReport.Builder processedBytes(TotalWithAverage processedBytes) {
      if (processedBytes == null) {
        throw new NullPointerException("Null processedBytes");
      }
      this.processedBytes = processedBytes;
      return this;
    }
    @Override
    public StatusReport.Builder buses(List<BusReport> buses) {
      if (buses == null) {
        throw new NullPointerException("Null buses");
      }
      this.buses = buses;
      return this;
    }
    @Override
    public StatusReport.Builder systemMetrics(SystemMetrics systemMetrics) {
      if (systemMetrics == null) {
        throw new NullPointerException("Null systemMetrics");
      }
      this.systemMetrics = systemMetrics;
      return this;
    }
    @Override
    public StatusReport.Builder captures(List<CapturesReport> captures) {
      if (captures == null) {
        throw new NullPointerException("Null captures");
      }
      this.captures = captures;
      return this;
    }
    @Override
    public StatusReport.Builder gaugesLong(Map<String, Long> gaugesLong) {
      if (gaugesLong == null) {
        throw new NullPointerException("Null gaugesLong");
      }
      this.gaugesLong = gaugesLong;
      return this;
    }
    @Override
    public StatusReport.Builder gaugesFloat(Map<String, Double> gaugesFloat) {
      if (gaugesFloat == null) {
        throw new NullPointerException("Null gaugesFloat");
      }
      this.gaugesFloat = gaugesFloat;
      return this;
    }
    @Override
    public StatusReport.Builder timers(Map<String, TimersReport> timers) {
      if (timers == null) {
        throw new NullPointerException("Null timers");
      }
      this.timers = timers;
      return this;
    }
    @Override
    public StatusReport.Builder logCounts(Map<String, Long> logCounts) {
      if (logCounts == null) {
        throw new NullPointerException("Null logCounts");
      }
      this.logCounts = logCounts;
      return this;
    }
    @Override
    public StatusReport.Builder engagementLogs(List<EngagementLogReport> engagementLogs) {
      if (engagementLogs == null) {
        throw new NullPointerException("Null engagementLogs");
      }
      this.engagementLogs = engagementLogs;
      return this;
    }
    @Override
    public StatusReport.Builder configuration(Map<String, Object> configuration) {
      if (configuration == null) {
        throw new NullPointerException("Null configuration");
      }
      this.configuration = configuration;
      return this;
    }
    @Override
    public StatusReport.Builder portalIntegrityProbes(Map<String, Object> portalIntegrityProbes) {
      // No null check; passing null clears a map set earlier, and the built report then carries
      // null for this field.
      this.portalIntegrityProbes = portalIntegrityProbes;
      return this;
    }
    @Override
    public StatusReport.Builder rpi(String rpi) {
      // Same as portalIntegrityProbes: null is stored as is and reaches the report.
      this.rpi = rpi;
      return this;
    }
    @Override
    public StatusReport build() {
      // The combined test keeps the normal path free of message building. Only when some required
      // slot is null does the code walk all twelve again to name each missing one.
      if (this.version == null
          || this.timestamp == null
          || this.processedBytes == null
          || this.buses == null
          || this.systemMetrics == null
          || this.captures == null
          || this.gaugesLong == null
          || this.gaugesFloat == null
          || this.timers == null
          || this.logCounts == null
          || this.engagementLogs == null
          || this.configuration == null) {
        // Each missing name is appended with a leading space in declaration order. For example, if
        // only buses and timers were never set, the text is "Missing required properties: buses
        // timers".
        StringBuilder missing = new StringBuilder();
        if (version == null) {
          missing.append(" version");
        }
        if (timestamp == null) {
          missing.append(" timestamp");
        }
        if (processedBytes == null) {
          missing.append(" processedBytes");
        }
        if (buses == null) {
          missing.append(" buses");
        }
        if (systemMetrics == null) {
          missing.append(" systemMetrics");
        }
        if (captures == null) {
          missing.append(" captures");
        }
        if (gaugesLong == null) {
          missing.append(" gaugesLong");
        }
        if (gaugesFloat == null) {
          missing.append(" gaugesFloat");
        }
        if (timers == null) {
          missing.append(" timers");
        }
        if (logCounts == null) {
          missing.append(" logCounts");
        }
        if (engagementLogs == null) {
          missing.append(" engagementLogs");
        }
        if (configuration == null) {
          missing.append(" configuration");
        }
        // Thrown before any report exists and without changing the builder, so a caller can set
        // the listed fields on the same builder and call build() again.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The two optional values are passed through as they are, null included.
      return new AutoValue_StatusReport(
          this.version,
          this.timestamp,
          this.processedBytes,
          this.buses,
          this.systemMetrics,
          this.captures,
          this.gaugesLong,
          this.gaugesFloat,
          this.timers,
          this.logCounts,
          this.engagementLogs,
          this.configuration,
          this.portalIntegrityProbes,
          this.rpi);
    }
  }

}
