/*
 * Processes 802.11 channel switch announcements in a fixed order on each run. First it resolves
 * the outcomes of announcements older than six minutes. Next it judges the signal strength of
 * announcements from the last 30 minutes, and replays windows with late data for that judgement.
 * Only then does it alert, so alerts see the outcomes and judgements. Alerting covers each tenant
 * with announcements in the last five minutes: its enabled monitored networks first, then, unless
 * configured otherwise, its other networks. Alerting rows are grouped per BSSID and Tap location,
 * and alerts about announcements older than 16 minutes are raised at that announcement's time.
 */
package app.tormera.core.dot11.monitoring.channelswitches;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.AlertOrigin;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.detection.alerts.ObservationTime;
import app.tormera.core.dot11.Dot11;
import app.tormera.core.dot11.channelswitches.ChannelSwitchAlertConfiguration;
import app.tormera.core.dot11.channelswitches.ChannelSwitchMonitorRule;
import app.tormera.core.dot11.db.monitoring.MonitoredBSSID;
import app.tormera.core.dot11.db.monitoring.MonitoredSSID;
import app.tormera.core.periodicals.Periodical;
import app.tormera.core.security.authentication.db.TenantEntry;
import app.tormera.core.taps.Tap;
import app.tormera.core.taps.intake.DetectionReplay;
import app.tormera.core.util.MetricNames;
import app.tormera.plugin.Subsystem;

import com.codahale.metrics.Timer;
import com.google.common.collect.Maps;

import java.util.Comparator;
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
import org.joda.time.Duration;

public class Dot11ChannelSwitchMonitor extends Periodical {

    private static final Logger LOG = LogManager.getLogger(Dot11ChannelSwitchMonitor.class);

    /**
     * Announcements of this many recent minutes are alerted on.
     */
    private static final int RECENT_MINUTES = 5;

    /**
     * Announcements are judged on their outcome once they are this many minutes old.
     */
    private static final int JUDGE_AFTER_MINUTES = 6;

    /**
     * Findings whose latest announcement is older than this are raised at the time of that announcement.
     */
    private static final int LATE_AFTER_MINUTES = 16;

    /**
     * Limit passed to each of the two outcome-resolving calls in execute.
     */
    private static final int MAX_OUTCOMES_PER_RUN = 20_000;

    /**
     * Limit on the alerting rows loaded for networks outside the monitored ones, per tenant and
     * run.
     */
    private static final int MAX_OTHER_NETWORK_SIGHTINGS_PER_RUN = 25;

    /**
     * Only announcements at least this many seconds old, rounded down to the full minute, are judged on
     * their signal strength.
     */
    private static final int SIGNAL_REPORT_SECONDS = 30;

    /**
     * Announcements of this many recent minutes are judged on their signal strength.
     */
    private static final int SIGNAL_JUDGE_WITHIN_MINUTES = 30;

    /**
     * Limit passed to each signal judging call. A call returning this many means more work is
     * waiting.
     */
    private static final int MAX_SIGNAL_JUDGEMENTS_PER_RUN = 5_000;

    /**
     * The name late data of the signal strength judgement is replayed under.
     */
    private static final String SIGNAL_REPLAY_NAME = "dot11_channel_switch_signals";

    private final TormeraNode tormera;

    private final Timer runTimer;

    /**
     * A BSSID, at the location of the Taps that received its announcements. Alerts are raised per sighting.
     */
    private record Sighting(String bssid, Optional<UUID> locationId) {}

    public Dot11ChannelSwitchMonitor(TormeraNode tormera) {
        this.tormera = tormera;
        this.runTimer = tormera.getMetrics().timer(MetricNames.DOT11_CHANNEL_SWITCH_MONITOR_RUN_TIMER);
    }

    @Override
    protected void execute() {
        try (final Timer.Context ignored = runTimer.time()) {
            // One timestamp is used by every step of the run, so their windows line up.
            final DateTime now = DateTime.now();

            /*
             * Outcomes are resolved before alerting, so that the alerting sees them.
             */
            try {
                // Resolves outcomes twice, once for beacons and probe responses and once for action
                // frames. Each call has its own limit, and the warning is logged when either call
                // reaches that limit. For example, 12000 plus 9000 gives 21000 and logs no warning.
                final int judgedInBeacons =
                        tormera.getDot11().resolveChannelSwitchOutcomes(now, now.minusMinutes(JUDGE_AFTER_MINUTES),
                                true, MAX_OUTCOMES_PER_RUN);
                final int judgedInActionFrames =
                        tormera.getDot11().resolveChannelSwitchOutcomes(now, now.minusMinutes(JUDGE_AFTER_MINUTES),
                                false, MAX_OUTCOMES_PER_RUN);
                final int judged = judgedInBeacons + judgedInActionFrames;
                if (judgedInBeacons >= MAX_OUTCOMES_PER_RUN || judgedInActionFrames >= MAX_OUTCOMES_PER_RUN) {
                    LOG.warn("Judged the outcome of <{}> channel switch announcements in one run. " +
                            "More are waiting and are judged in the next runs.", judged);
                }
            } catch (Exception e) {
                LOG.error("Could not resolve outcomes of channel switch announcements.", e);
            }

            // Signal judging has its own try, so a failure there still lets alerting run.
            try {
                judgeSignals(now);
            } catch (Exception e) {
                LOG.error("Could not judge the signal strength of channel switch announcements.", e);
            }

            // Errors in the late signal judgement are caught per tenant inside the method.
            judgeLateSignals(now);

            final DateTime since = now.minusMinutes(RECENT_MINUTES);

            // Only tenants with channel switches in the last RECENT_MINUTES are alerted on.
            for (Dot11.TenantId tenant : tormera.getDot11().findTenantsWithChannelSwitches(since)) {
                try {
                    alert(tenant, since);
                } catch (Exception e) {
                    LOG.error("Could not process channel switch announcements of tenant [{}/{}].",
                            tenant.organizationId(), tenant.tenantId(), e);
                }
            }
        }
    }

    /**
     * Judges, per tenant with unjudged announcements, the announcements between announcedAfter and
     * announcedBefore, using the tenant's configured minimum signal difference.
     */
    private void judgeSignals(DateTime now) {
        // Rounds down to the full minute after subtracting 30 seconds. For example, 12:07:20 gives
        // 12:06:50 and then 12:06:00, while 12:07:40 gives 12:07:10 and then 12:07:00.
        final DateTime announcedBefore = now.minusSeconds(SIGNAL_REPORT_SECONDS)
                .withSecondOfMinute(0).withMillisOfSecond(0);
        final DateTime announcedAfter = now.minusMinutes(SIGNAL_JUDGE_WITHIN_MINUTES);

        /*
         * Close the signal judgements that fell out of the judging window before looking for what is
         * still to judge.
         */
        tormera.getDot11().closeChannelSwitchSignalJudgements(now, announcedAfter, SIGNAL_REPLAY_NAME);

        for (Dot11.TenantId tenant : tormera.getDot11().findTenantsWithUnjudgedChannelSwitchSignals(announcedBefore)) {
            try {
                final List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(tenant.organizationId(), tenant.tenantId())
                        .stream().map(Tap::uuid).toList();

                // The configuration is loaded again on every run, so changes to the minimum
                // difference apply on the next run.
                final int judged = tormera.getDot11().judgeChannelSwitchSignals(
                        taps,
                        now,
                        announcedAfter,
                        announcedBefore,
                        ChannelSwitchAlertConfiguration.load(tormera, tenant.organizationId(), tenant.tenantId())
                                .signalMismatchMinimumDifference(),
                        MAX_SIGNAL_JUDGEMENTS_PER_RUN
                );
                // Reaching the limit means unjudged announcements remain for later runs.
                if (judged >= MAX_SIGNAL_JUDGEMENTS_PER_RUN) {
                    LOG.warn("Judged the signal strength of <{}> channel switch announcements of tenant [{}/{}] " +
                            "in one run. More are waiting and are judged in the next runs.",
                            judged, tenant.organizationId(), tenant.tenantId());
                }
            } catch (Exception e) {
                LOG.error("Could not judge the signal strength of channel switch announcements of tenant [{}/{}].",
                        tenant.organizationId(), tenant.tenantId(), e);
            }
        }
    }

    /**
     * Replays signal judgement over windows with late data for every tenant of every organization,
     * not only for tenants with pending work. All tenants share one budget per run.
     */
    private void judgeLateSignals(DateTime now) {
        final DetectionReplay replay = tormera.getTablesService().backfills().replay();
        final DetectionReplay.Budget budget = DetectionReplay.Budget.of(this);

        for (TenantEntry tenant : DetectionReplay.inTurn(tormera.getAuthenticationService().findAllTenantsOfAllOrganizations())) {
            try {
                final List<UUID> taps = tormera.getTapManager().findAllTapsOfTenant(tenant.organizationUuid(), tenant.uuid())
                        .stream().map(Tap::uuid).toList();
                // Loaded once per tenant, so every replayed window of that tenant uses the same
                // minimum difference.
                final int minimumDifference = ChannelSwitchAlertConfiguration
                        .load(tormera, tenant.organizationUuid(), tenant.uuid()).signalMismatchMinimumDifference();

                // Replay steps by the judging window length, and each moment is judged over the 30
                // minutes ending at it.
                replay.replayWindows(SIGNAL_REPLAY_NAME, tenant.organizationUuid(), tenant.uuid(), () -> Duration.standardMinutes(SIGNAL_JUDGE_WITHIN_MINUTES), budget, moment -> {
                    int judged;
                    // Repeats while a call hits the limit and the shared budget is left. For
                    // example, 5000 then 3200 stops after two calls. A tenant earlier in the order
                    // can use up the budget for the tenants after it.
                    do {
                        judged = tormera.getDot11().judgeChannelSwitchSignals(
                                taps,
                                now,
                                moment.minusMinutes(SIGNAL_JUDGE_WITHIN_MINUTES),
                                moment,
                                minimumDifference,
                                MAX_SIGNAL_JUDGEMENTS_PER_RUN
                        );
                    } while (judged >= MAX_SIGNAL_JUDGEMENTS_PER_RUN && !budget.isUsedUp());
                    return true;
                });
            } catch (Exception e) {
                LOG.error("Could not judge the signal strength of late channel switch announcements of tenant [{}/{}].",
                        tenant.organizationUuid(), tenant.uuid(), e);
            }
        }
    }

    /**
     * Loads the tenant's Taps once and shares them between the monitored network pass and the
     * other networks pass.
     */
    private void alert(Dot11.TenantId tenant, DateTime since) {
        final Map<UUID, Tap> taps = tormera.getTapManager().findAllTapsOfTenant(tenant.organizationId(), tenant.tenantId())
                .stream().collect(Collectors.toMap(Tap::uuid, Function.identity()));

        final List<MonitoredSSID> monitoredNetworks =
                tormera.getDot11().findAllMonitoredSSIDs(tenant.organizationId(), tenant.tenantId());

        /*
         * The monitored networks first, then the other networks of the tenant.
         */
        for (MonitoredSSID network : monitoredNetworks) {
            // Skips networks that are disabled or have the channel switch monitor turned off.
            if (!network.isEnabled() || !network.enabledChannelSwitchMonitor()) {
                continue;
            }

            try {
                alert(network, taps, since);
            } catch (Exception e) {
                LOG.error("Could not process channel switch announcements of monitored network [{}].", network.uuid(), e);
            }
        }

        final ChannelSwitchAlertConfiguration configuration =
                ChannelSwitchAlertConfiguration.load(tormera, tenant.organizationId(), tenant.tenantId());

        // Other networks are alerted on only when the tenant's configuration does not limit
        // alerting to monitored networks.
        if (!configuration.monitoredNetworksOnly()) {
            alertOtherNetworks(tenant, configuration, taps, since);
        }
    }

    /**
     * Alerts on the monitored network's BSSIDs. The network's own burst threshold and its parsed
     * disabled rules select which announcements alert.
     */
    private void alert(MonitoredSSID network, Map<UUID, Tap> taps, DateTime since) {
        final List<String> bssids = tormera.getDot11().findMonitoredBSSIDsOfMonitoredNetwork(network.id())
                .stream().map(MonitoredBSSID::bssid).toList();

        final List<Dot11.AlertingChannelSwitches> alerting = tormera.getDot11().findAlertingChannelSwitches(
                List.copyOf(taps.keySet()),
                bssids,
                since,
                network.detectionConfigChannelSwitchBurstThreshold(),
                ChannelSwitchMonitorRule.parse(network.detectionConfigChannelSwitchDisabledRules())
        );

        // One alert per BSSID and location, covering every Tap of that location that reported it.
        for (Map.Entry<Sighting, List<Dot11.AlertingChannelSwitches>> sighting : sightings(alerting, taps).entrySet()) {
            final String bssid = sighting.getKey().bssid();

            try {
                raiseAtTimeOf(sighting.getValue(), () -> tormera.getDetectionAlertService().raiseAlert(
                        network.organizationId(),
                        network.tenantId(),
                        network.uuid(),
                        AlertOrigin.taps(tapsOf(sighting.getValue())),
                        DetectionType.DOT11_MONITOR_CHANNEL_SWITCH_ANOMALIES,
                        Subsystem.DOT11,
                        "Channel switch announcements with anomalies for BSSID \"" + bssid + "\" of monitored network \"" + network.ssid() + "\"",
                        attributes(bssid, sighting.getValue(), network.detectionConfigChannelSwitchBurstThreshold()),
                        Set.of("bssid")
                ));
            } catch (Exception e) {
                LOG.error("Could not raise channel switch alert for BSSID [{}] of monitored network [{}].",
                        bssid, network.uuid(), e);
            }
        }
    }

    /**
     * Alerts on BSSIDs outside the monitored networks, using the tenant-wide threshold and rules.
     * Unlike monitored alerts, these pass null where a network UUID would go and use a different
     * detection type.
     */
    private void alertOtherNetworks(Dot11.TenantId tenant, ChannelSwitchAlertConfiguration configuration, Map<UUID, Tap> taps, DateTime since) {
        final List<Dot11.AlertingChannelSwitches> alerting = tormera.getDot11().findAlertingChannelSwitchesOfOtherNetworks(
                List.copyOf(taps.keySet()),
                tenant.organizationId(),
                tenant.tenantId(),
                since,
                configuration.otherNetworksBurstThreshold(),
                configuration.otherNetworksDisabledRules(),
                MAX_OTHER_NETWORK_SIGHTINGS_PER_RUN
        );
        // Reaching the limit is logged, because further alerting rows were not loaded.
        if (alerting.size() >= MAX_OTHER_NETWORK_SIGHTINGS_PER_RUN) {
            LOG.warn("More than <{}> access points outside of monitored networks have alerting channel switch " +
                    "announcements for tenant [{}/{}]. Alerting for those with the largest announcements.",
                    MAX_OTHER_NETWORK_SIGHTINGS_PER_RUN, tenant.organizationId(), tenant.tenantId());
        }

        for (Map.Entry<Sighting, List<Dot11.AlertingChannelSwitches>> sighting : sightings(alerting, taps).entrySet()) {
            final String bssid = sighting.getKey().bssid();

            // Collects the union of SSIDs from all rows of the sighting, sorted and without
            // duplicates.
            final Set<String> ssids = new TreeSet<>();
            sighting.getValue().forEach(announcement -> ssids.addAll(announcement.ssids()));

            final Map<String, String> attributes = attributes(bssid, sighting.getValue(),
                    configuration.otherNetworksBurstThreshold());
            // Other-network alerts carry the SSIDs as an extra attribute. They also appear in the
            // message when there are any.
            attributes.put("ssids", String.join(", ", ssids));

            try {
                raiseAtTimeOf(sighting.getValue(), () -> tormera.getDetectionAlertService().raiseAlert(
                        tenant.organizationId(),
                        tenant.tenantId(),
                        null,
                        AlertOrigin.taps(tapsOf(sighting.getValue())),
                        DetectionType.DOT11_CHANNEL_SWITCH_ANOMALIES,
                        Subsystem.DOT11,
                        "Channel switch announcements with anomalies for BSSID \"" + bssid + "\""
                                + (ssids.isEmpty() ? "" : " (" + String.join(", ", ssids) + ")"),
                        attributes,
                        Set.of("bssid")
                ));
            } catch (Exception e) {
                LOG.error("Could not raise channel switch alert for BSSID [{}] of tenant [{}/{}].",
                        bssid, tenant.organizationId(), tenant.tenantId(), e);
            }
        }
    }

    /**
     * Raises an alert. If the latest of the announcements it rests on is late, the alert is raised at the
     * time of that announcement instead of now.
     */
    private static void raiseAtTimeOf(List<Dot11.AlertingChannelSwitches> announcements, Runnable raise) {
        // orElseThrow never fires when called from the alert methods, because groupingBy never
        // produces an empty list.
        final DateTime latest = announcements.stream()
                .map(Dot11.AlertingChannelSwitches::latest)
                .max(Comparator.naturalOrder())
                .orElseThrow();

        // Checks against the current clock, not the run's timestamp. For example, at 12:30 a
        // latest announcement at 12:10 is before 12:14 and is raised at 12:10. One at 12:20 is
        // raised now.
        if (latest.isBefore(DateTime.now().minusMinutes(LATE_AFTER_MINUTES))) {
            ObservationTime.runAt(latest, raise);
        } else {
            raise.run();
        }
    }

    /**
     * Groups alerting rows by BSSID and the location of the Tap that reported them, with Taps
     * without a location grouped together. Each row's Tap must be in the map, because the result
     * of get is dereferenced.
     */
    private static Map<Sighting, List<Dot11.AlertingChannelSwitches>> sightings(List<Dot11.AlertingChannelSwitches> alerting,
                                                                                Map<UUID, Tap> taps) {
        return alerting.stream().collect(Collectors.groupingBy(announcement -> new Sighting(
                announcement.bssid(),
                Optional.ofNullable(taps.get(announcement.tapUuid()).locationId())
        )));
    }

    /**
     * Returns the distinct Taps that reported the given rows, used as the alert origin.
     */
    private static Set<UUID> tapsOf(List<Dot11.AlertingChannelSwitches> announcements) {
        return announcements.stream()
                .map(Dot11.AlertingChannelSwitches::tapUuid)
                .collect(Collectors.toSet());
    }

    /**
     * Merges a sighting's rows into alert attributes. Frame type, new channel and frequency come
     * from the row with the latest announcement. The anomalies are a sorted union, the peak is the
     * highest of all rows, and not_followed is true if any row is. announced_at is the earliest
     * announcement. The returned HashMap is mutable, so callers can add entries.
     */
    private static Map<String, String> attributes(String bssid, List<Dot11.AlertingChannelSwitches> announcements, int burstThreshold) {
        final Dot11.AlertingChannelSwitches latest = announcements.stream()
                .max(Comparator.comparing(Dot11.AlertingChannelSwitches::latest))
                .orElseThrow();
        final DateTime earliest = announcements.stream()
                .map(Dot11.AlertingChannelSwitches::earliest)
                .min(Comparator.naturalOrder())
                .orElseThrow();

        final Set<String> anomalies = new TreeSet<>();
        int peakFramesPerSecond = 0;
        boolean notFollowed = false;
        for (Dot11.AlertingChannelSwitches announcement : announcements) {
            anomalies.addAll(announcement.anomalies());
            peakFramesPerSecond = Math.max(peakFramesPerSecond, announcement.peakFramesPerSecond());
            notFollowed = notFollowed || announcement.notFollowed();
        }

        final Map<String, String> attributes = Maps.newHashMap();
        attributes.put("bssid", bssid);
        attributes.put("anomalies", String.join(",", anomalies));
        attributes.put("frame_type", latest.frameType());
        attributes.put("new_channel", String.valueOf(latest.newChannel()));
        // A missing frequency becomes an empty string, not the text "null".
        attributes.put("frequency", latest.frequency() == null ? "" : String.valueOf(latest.frequency()));
        attributes.put("peak_frames_per_second", String.valueOf(peakFramesPerSecond));
        attributes.put("burst_threshold", String.valueOf(burstThreshold));
        attributes.put("not_followed", String.valueOf(notFollowed));
        attributes.put("announced_at", earliest.toString());
        return attributes;
    }

    @Override
    public String getName() {
        return "802.11 Channel Switch Monitor";
    }

}
