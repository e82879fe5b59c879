/*
 * Checks, for each tenant that monitors multiple channels, whether BSSIDs of its enabled monitored
 * networks declared more than one frequency within a 10-minute window, and raises one alert per
 * BSSID and Tap location. A run first checks the 10 minutes ending now, then re-checks windows
 * that received late data through the detection replay under one shared budget. For each network,
 * a query narrows the BSSIDs to candidates and loads their capped sightings. The sightings are
 * grouped per BSSID and Tap and evaluated by MultipleChannelsRule. Findings are then merged per
 * BSSID and location before alerting.
 */
package app.tormera.core.dot11.monitoring;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.dot11.Dot11;
import app.tormera.core.dot11.db.monitoring.MonitoredBSSID;
import app.tormera.core.dot11.db.monitoring.MonitoredSSID;
import app.tormera.core.periodicals.Periodical;
import app.tormera.core.taps.Tap;
import app.tormera.core.taps.intake.DetectionReplay;
import app.tormera.core.util.MetricNames;
import app.tormera.plugin.Subsystem;

import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class Dot11MultipleChannelsMonitor extends Periodical {

    /**
     * The name late data of this detection is replayed under.
     */
    private static final String REPLAY_NAME = "dot11_multiple_channels";

    private static final Logger LOG = LogManager.getLogger(Dot11MultipleChannelsMonitor.class);

    /**
     * Bound on the channel sightings considered in a single check. Only the latest are kept.
     */
    private static final int MAX_SIGHTINGS = 50_000;

    private final TormeraNode tormera;

    /**
     * Times each full run, including the replay pass, under the metric name given in the
     * constructor.
     */
    private final Timer runTimer;

    /**
     * A BSSID, as seen by a single Tap.
     */
    private record Observation(String bssid, UUID tapUuid) {}

    /**
     * A BSSID, at the location of the Taps that saw it. Alerts are raised per placement.
     */
    private record Placement(String bssid, Optional<UUID> locationId) {}

    public Dot11MultipleChannelsMonitor(TormeraNode tormera) {
        this.tormera = tormera;
        this.runTimer = tormera.getMetrics().timer(MetricNames.DOT11_MULTIPLE_CHANNELS_MONITOR_RUN_TIMER);
    }

    @Override
    protected void execute() {
        try (final Timer.Context ignored = runTimer.time()) {
            // The live window is the 10 minutes ending now. For example, a run at 12:10 checks
            // 12:00 to 12:10.
            final DateTime until = DateTime.now();
            final DateTime since = until.minusMinutes(10);

            // The same tenant list drives both the live pass and the replay pass.
            final List<Dot11.TenantId> tenants = tormera.getDot11().findTenantsMonitoringMultipleChannels();

            // Live detection over the most recent window.
            for (Dot11.TenantId tenant : tenants) {
                // Failures are caught per tenant, so one tenant's error does not stop the checks
                // of the others.
                try {
                    check(tenant, since, until);
                } catch (Exception e) {
                    LOG.error("Could not check channels of monitored networks of tenant [{}/{}].",
                            tenant.organizationId(), tenant.tenantId(), e);
                }
            }

            // Re-run the check over windows that received late data.
            final DetectionReplay replay = tormera.getTablesService().backfills().replay();
            // One budget is created per run and shared by the replay of every tenant.
            final DetectionReplay.Budget budget = DetectionReplay.Budget.of(this);
            for (Dot11.TenantId tenant : DetectionReplay.inTurn(tenants)) {
                try {
                    // Each replayed moment is checked over the 10 minutes ending at it, the same
                    // window length as the live check. The callback returns true once its check
                    // has run.
                    replay.replayWindows(REPLAY_NAME, tenant.organizationId(), tenant.tenantId(), () -> DetectionReplay.stepOf(10), budget, moment -> {
                        check(tenant, moment.minusMinutes(10), moment);
                        return true;
                    });
                } catch (Exception e) {
                    LOG.error("Could not check channels of monitored networks over late data of tenant [{}/{}].",
                            tenant.organizationId(), tenant.tenantId(), e);
                }
            }
        }
    }

    /**
     * Builds a UUID-to-Tap map of the tenant's Taps. Collectors.toMap throws IllegalStateException
     * if two Taps share a UUID.
     */
    private void check(Dot11.TenantId tenant, DateTime since, DateTime until) {
        final Map<UUID, Tap> taps = tormera.getTapManager().findAllTapsOfTenant(tenant.organizationId(), tenant.tenantId())
                .stream().collect(Collectors.toMap(Tap::uuid, Function.identity()));

        for (MonitoredSSID network : tormera.getDot11().findAllMonitoredSSIDs(tenant.organizationId(), tenant.tenantId())) {
            // Skips networks that are disabled or have the multiple-channels check turned off.
            if (!network.isEnabled() || !network.enabledMultipleChannels()) {
                continue;
            }

            try {
                check(network, taps, since, until);
            } catch (Exception e) {
                LOG.error("Could not check channels of monitored network [{}].", network.uuid(), e);
            }
        }
    }

    private void check(MonitoredSSID network, Map<UUID, Tap> taps, DateTime since, DateTime until) {
        // The queries below are limited to this tenant's Taps.
        final List<UUID> tapIds = List.copyOf(taps.keySet());

        /*
         * Only BSSIDs that declared several frequencies within the window are looked at in detail.
         */
        final List<String> bssids = tormera.getDot11().findMonitoredBSSIDsOfMonitoredNetwork(network.id())
                .stream().map(MonitoredBSSID::bssid).toList();
        final List<String> candidates = tormera.getDot11()
                .findBssidsDeclaringSeveralFrequencies(tapIds, bssids, since, until);
        // Stops early when no BSSID declared several frequencies, which skips the sighting query.
        if (candidates.isEmpty()) {
            return;
        }

        final List<Dot11.DeclaredFrequency> declared = tormera.getDot11()
                .findDeclaredFrequencies(tapIds, candidates, since, until, 2, MAX_SIGHTINGS);
        // A result of exactly MAX_SIGHTINGS rows means the limit was reached and older sightings
        // may be missing. The 10 in the message matches the window length used by execute.
        if (declared.size() == MAX_SIGHTINGS) {
            LOG.warn("More than <{}> channel sightings of monitored network [{}] in the last <{}> minutes. " +
                    "Considering the latest only.", MAX_SIGHTINGS, network.uuid(), 10);
        }

        // Sightings are grouped per BSSID and Tap, so each Tap's own view is evaluated alone. For
        // example, two Taps hearing the same BSSID give two lists.
        final Map<Observation, List<MultipleChannelsRule.Sighting>> observations = Maps.newHashMap();
        for (Dot11.DeclaredFrequency d : declared) {
            observations
                    .computeIfAbsent(new Observation(d.bssid(), d.tapUuid()), o -> Lists.newArrayList())
                    .add(new MultipleChannelsRule.Sighting(d.at(), d.frequency()));
        }

        /*
         * Findings of each Tap are grouped by BSSID and location, so that one alert covers all Taps of a
         * location.
         */
        final Map<Placement, Set<UUID>> placementTaps = Maps.newHashMap();
        final Map<Placement, Set<Integer>> placementFrequencies = Maps.newHashMap();

        for (Map.Entry<Observation, List<MultipleChannelsRule.Sighting>> observation : observations.entrySet()) {
            // An empty result means this Tap's sightings of the BSSID produced no finding.
            final Optional<MultipleChannelsRule.Finding> finding = MultipleChannelsRule.evaluate(observation.getValue());
            if (finding.isEmpty()) {
                continue;
            }

            final UUID tapUuid = observation.getKey().tapUuid();
            // A Tap without a location maps to an empty Optional, so all such Taps of one BSSID
            // share a single placement.
            final Placement placement = new Placement(observation.getKey().bssid(),
                    Optional.ofNullable(taps.get(tapUuid).locationId()));

            // Both maps are filled for every finding, so they always hold the same placement keys.
            placementTaps
                    .computeIfAbsent(placement, p -> Sets.newHashSet())
                    .add(tapUuid);
            // The TreeSet keeps the frequencies sorted and unique. For example, findings 2412/2437
            // and 2437/2462 from two Taps give "2412,2437,2462".
            placementFrequencies
                    .computeIfAbsent(placement, p -> new TreeSet<>())
                    .addAll(List.of(finding.get().firstFrequency(), finding.get().secondFrequency()));
        }

        // Raises one alert per placement, with the placement's Taps as its origin.
        for (Map.Entry<Placement, Set<UUID>> placement : placementTaps.entrySet()) {
            final String bssid = placement.getKey().bssid();

            final Map<String, String> attributes = Maps.newHashMap();
            attributes.put("bssid", bssid);
            // This lookup always finds a set, because placementFrequencies has the same keys as
            // placementTaps.
            attributes.put("frequencies", placementFrequencies.get(placement.getKey())
                    .stream().map(String::valueOf).collect(Collectors.joining(",")));

            // A failed alert is logged, and the remaining placements are still alerted.
            try {
                tormera.getDetectionAlertService().raiseAlert(
                        network.organizationId(),
                        network.tenantId(),
                        network.uuid(),
                        AlertOrigin.taps(placement.getValue()),
                        DetectionType.DOT11_MONITOR_MULTIPLE_CHANNELS,
                        Subsystem.DOT11,
                        "BSSID \"" + bssid + "\" of monitored network \"" + network.ssid() + "\" is on multiple channels at once",
                        attributes,
                        Set.of("bssid")
                );
            } catch (Exception e) {
                LOG.error("Could not raise multiple channels alert for BSSID [{}] of monitored network [{}].",
                        bssid, network.uuid(), e);
            }
        }
    }

    @Override
    public String getName() {
        return "802.11 Multiple Channels Monitor";
    }

}
