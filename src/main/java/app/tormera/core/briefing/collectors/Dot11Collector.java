/*
 * Assembles the WiFi section of a briefing for one organization, tenant and time window: attention
 * items, configuration checks and activity histograms. load() has to run first, because
 * attention() and checks() only read the per-network states, frequency sets and approval counts
 * that it stores in fields. load() gathers data in a fixed order, since channel coverage is
 * derived from the network states loaded just before it. Permissions in the context decide which
 * queries run at all: without the right to manage WiFi monitoring, the network list stays empty
 * and every approval count stays zero. activity() does not depend on load() and queries its
 * histograms directly.
 */
package app.tormera.core.briefing.collectors;

import app.tormera.core.briefing.BriefingContext;
import app.tormera.core.briefing.BriefingItems;
import app.tormera.core.briefing.BriefingLinks;
import app.tormera.core.briefing.BriefingSeverity;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.detection.alerts.db.DetectionAlertEntry;
import app.tormera.core.dot11.Dot11;
import app.tormera.core.dot11.db.BSSIDAndSSIDCountHistogramEntry;
import app.tormera.core.dot11.db.DiscoHistogramEntry;
import app.tormera.core.dot11.db.monitoring.MonitoredBSSID;
import app.tormera.core.dot11.db.monitoring.MonitoredChannel;
import app.tormera.core.dot11.db.monitoring.MonitoredSSID;
import app.tormera.core.dot11.hidden.HiddenAccessPoints;
import app.tormera.core.dot11.monitoring.ssids.KnownSSIDsRegistryKeys;
import app.tormera.core.rest.responses.briefing.BriefingAttentionItemResponse;
import app.tormera.core.rest.responses.briefing.BriefingCheckResponse;
import app.tormera.core.rest.responses.briefing.BriefingHistogramBucketResponse;
import app.tormera.core.rest.responses.briefing.BriefingLinkResponse;
import app.tormera.core.taps.db.metrics.Dot11FrequencyAndChannelWidthEntry;
import app.tormera.core.util.Bucketing;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.filters.Filters;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every field below is reassigned by load(), so a second load() call replaces the previous
 * snapshot completely instead of merging into it.
 */
public class Dot11Collector {
    
    /**
     * Snapshot of one monitored network at load time. activeTypes and newTypesInWindow hold only
     * detection types whose method is switched on for the network. bssidsWithoutFingerprints
     * counts expected BSSIDs that have no fingerprint at all. The two client counts stay zero when
     * client monitoring is off.
     */
    private record NetworkState(MonitoredSSID network,
                                List<MonitoredBSSID> bssids,
                                long bssidsWithoutFingerprints,
                                List<MonitoredChannel> channels,
                                long securitySuites,
                                Set<DetectionType> activeTypes,
                                Set<DetectionType> newTypesInWindow,
                                long pendingClients,
                                long newPendingClients) {}

    /**
     * Lists the same eleven detection types that isMethodEnabled and shortTypeName handle by name;
     * any other type falls into their default branches.
     */
    public static final Set<DetectionType> NETWORK_ALERT_TYPES = Sets.newHashSet(
            DetectionType.DOT11_MONITOR_BSSID,
            DetectionType.DOT11_MONITOR_CHANNEL,
            DetectionType.DOT11_MONITOR_SECURITY_SUITE,
            DetectionType.DOT11_MONITOR_FINGERPRINT,
            DetectionType.DOT11_MONITOR_SIGNAL_TRACK,
            DetectionType.DOT11_MONITOR_DISCO_ANOMALIES,
            DetectionType.DOT11_MONITOR_CHANNEL_SWITCH_ANOMALIES,
            DetectionType.DOT11_MONITOR_MULTIPLE_CHANNELS,
            DetectionType.DOT11_MONITOR_SIMILAR_LOOKING_SSID,
            DetectionType.DOT11_MONITOR_SSID_SUBSTRING,
            DetectionType.DOT11_UNAPPROVED_CLIENT);

    /**
     * Supplies permissions, organization and tenant, the briefing window, the selected taps and
     * access to the core services.
     */
    private final BriefingContext ctx;
    /**
     * Source of the alerts newly raised in the window, which are matched to networks in
     * loadMonitoredNetworks.
     */
    private final AlertsCollector alerts;

    /**
     * One entry per monitored network, in the order the lookup returns them; empty when the user
     * may not manage monitoring.
     */
    private List<NetworkState> networks;
    /**
     * Union of the channel frequencies, in MHz, of enabled networks that have unexpected-channel
     * detection on.
     */
    private Set<Integer> expectedFrequencies;
    /**
     * Union of every frequency that any tap in the context is configured to scan.
     */
    private Set<Integer> scannedFrequencies;
    /**
     * Keyed by SSID in a tree map, so coverage items come out in SSID order; a second network with
     * the same SSID replaces the first one's entry.
     */
    private Map<String, List<Integer>> missingFrequenciesByNetwork;
    private long knownNetworksPending;
    private long knownNetworksNew;
    private long hiddenAccessPointsPending;
    private long hiddenAccessPointsNew;

    public Dot11Collector(BriefingContext ctx, AlertsCollector alerts) {
        this.ctx = ctx;
        this.alerts = alerts;
    }

    /**
     * Order matters: loadChannelCoverage walks the network list that loadMonitoredNetworks builds,
     * and would see an empty or stale list if it ran first. Returns this so the call can be
     * chained after construction.
     */
    public Dot11Collector load() {
        loadMonitoredNetworks();
        loadChannelCoverage();
        loadApprovals();

        return this;
    }

    /**
     * Produces items in a fixed order: per-network items, then pending SSIDs, then pending hidden
     * access points, then channel coverage gaps per network.
     */
    public List<BriefingAttentionItemResponse> attention() {
        List<BriefingAttentionItemResponse> items = Lists.newArrayList();

        for (NetworkState state : networks) {
            MonitoredSSID network = state.network();
            BriefingLinkResponse link = BriefingLinks.to("DOT11_MONITORED_NETWORK", "uuid",
                    network.uuid().toString());

            // A switched-off network yields only this INFO item, because the continue below skips
            // its alert and client items even when clients are pending.
            if (!network.isEnabled()) {
                items.add(BriefingItems.attention(BriefingSeverity.INFO, "monitoring", "DOT11",
                        "Monitoring of network \"" + network.ssid() + "\" is switched off",
                        "No detections run for this network until it is enabled again.",
                        1L, null, link));
                continue;
            }

            // Current alerts take precedence over alerts earlier in the window, so a network gets
            // at most one ALERT item; the count shown is the number of distinct detection types,
            // not the number of alerts.
            if (!state.activeTypes().isEmpty()) {
                items.add(BriefingItems.attention(BriefingSeverity.ALERT, "monitoring", "DOT11",
                        "Network \"" + network.ssid() + "\" is alerting right now",
                        describeTypes(state.activeTypes()),
                        state.activeTypes().size(), null, link));
            } else if (!state.newTypesInWindow().isEmpty()) {
                items.add(BriefingItems.attention(BriefingSeverity.ALERT, "monitoring", "DOT11",
                        "Network \"" + network.ssid() + "\" alerted in this window",
                        "Quiet again now. " + describeTypes(state.newTypesInWindow()),
                        state.newTypesInWindow().size(), null, link));
            }

            // Positive only when client monitoring is on for this network, since
            // loadMonitoredNetworks leaves both counts at zero otherwise.
            if (state.pendingClients() > 0) {
                items.add(BriefingItems.attention(BriefingSeverity.NOTICE, "approval", "DOT11",
                        state.pendingClients() + " " + BriefingItems.plural(state.pendingClients(), "client", "clients")
                                + " on \"" + network.ssid() + "\" " + BriefingItems.plural(state.pendingClients(), "waits", "wait") + " for approval",
                        state.newPendingClients() + " of them first seen in this window.",
                        state.pendingClients(), null,
                        BriefingLinks.to("DOT11_MONITORED_CLIENTS", "uuid", network.uuid().toString())));
            }
        }

        // Stays zero when the user cannot manage monitoring, because loadApprovals returns before
        // querying.
        if (knownNetworksPending > 0) {
            items.add(BriefingItems.attention(BriefingSeverity.NOTICE, "approval", "DOT11",
                    knownNetworksPending + " " + BriefingItems.plural(knownNetworksPending, "SSID waits", "SSIDs wait")
                            + " for approval",
                    knownNetworksNew + " of them first seen in this window.",
                    knownNetworksPending, null,
                    BriefingLinks.to("DOT11_KNOWN_NETWORKS")));
        }

        if (hiddenAccessPointsPending > 0) {
            items.add(BriefingItems.attention(BriefingSeverity.NOTICE, "approval", "DOT11",
                    hiddenAccessPointsPending + " hidden " + BriefingItems.plural(hiddenAccessPointsPending, "access point waits", "access points wait")
                            + " for approval",
                    hiddenAccessPointsNew + " of them first seen in this window.",
                    hiddenAccessPointsPending, null,
                    BriefingLinks.to("DOT11_HIDDEN_ACCESS_POINTS")));
        }

        // Entries exist only when the context has at least one tap, so an empty tap selection
        // never produces coverage items here.
        for (Map.Entry<String, List<Integer>> missing : missingFrequenciesByNetwork.entrySet()) {
            // Frequencies were sorted ascending in loadChannelCoverage, so the channels are listed
            // in that order.
            List<String> channels = missing.getValue().stream().map(Dot11Collector::describeFrequency).toList();
            items.add(BriefingItems.attention(BriefingSeverity.NOTICE, "coverage", "DOT11",
                    "No tap scans " + BriefingItems.plural(channels.size(), "a channel", "channels") + " expected for \""
                            + missing.getKey() + "\"",
                    "Not scanned: " + String.join(", ", channels) + ". Unexpected activity there goes unnoticed.",
                    channels.size(), null, tapsLink()));
        }
        
        return items;
    }

    /**
     * Returns an empty list for users who cannot manage WiFi monitoring; otherwise the checks are
     * added in a fixed order: network count, one per enabled network, coverage, known networks,
     * hidden access points, client monitoring.
     */
    public List<BriefingCheckResponse> checks(TapsCollector taps) {
        List<BriefingCheckResponse> checks = Lists.newArrayList();
        
        if (!ctx.canManageDot11Monitoring()) {
            return checks;
        }

        if (networks.isEmpty()) {
            checks.add(BriefingItems.warn("dot11_monitored_networks", "No monitored networks",
                    "Tormera only watches the integrity of WiFi networks it monitors. Add your own networks to be alerted to evil twins, impersonation and unexpected changes.",
                    BriefingLinks.to("DOT11_MONITORING_CREATE")));
        } else {
            // OK only when every network is enabled; for example 2 of 3 enabled gives INFO with
            // the text "2 of 3 monitored networks enabled".
            long enabled = networks.stream().filter(n -> n.network().isEnabled()).count();
            checks.add(BriefingItems.check("dot11_monitored_networks", enabled == networks.size() ? "OK" : "INFO",
                    enabled + " of " + networks.size() + " monitored " + BriefingItems.plural(networks.size(), "network", "networks") + " enabled",
                    null, BriefingLinks.to("DOT11_MONITORING")));
        }

        // Disabled networks get no configuration check at all.
        for (NetworkState state : networks) {
            if (!state.network().isEnabled()) {
                continue;
            }

            // The first four gaps count only when the matching detection is switched on, because
            // an empty expectation list matters only then; the last two gaps are the detections
            // themselves being switched off.
            List<String> gaps = Lists.newArrayList();
            if (state.bssids().isEmpty() && state.network().enabledUnexpectedBSSID()) {
                gaps.add("no expected BSSIDs");
            }
            if (state.channels().isEmpty() && state.network().enabledUnexpectedChannel()) {
                gaps.add("no expected channels");
            }
            if (state.securitySuites() == 0 && state.network().enabledUnexpectedSecuritySuites()) {
                gaps.add("no expected security suites");
            }
            if (state.bssidsWithoutFingerprints() > 0 && state.network().enabledUnexpectedFingerprint()) {
                gaps.add(state.bssidsWithoutFingerprints() + " " + BriefingItems.plural(state.bssidsWithoutFingerprints(), "BSSID", "BSSIDs")
                        + " without fingerprints");
            }
            if (!state.network().enabledSimilarLookingSSID()) {
                gaps.add("similar SSIDs detection switched off");
            }
            if (!state.network().enabledSSIDSubstring()) {
                gaps.add("restricted SSID substrings detection switched off");
            }

            BriefingLinkResponse link = BriefingLinks.to("DOT11_MONITORED_NETWORK", "uuid",
                    state.network().uuid().toString());
            // The check id carries the network UUID, so each network's check stays distinct even
            // when two networks share an SSID.
            if (gaps.isEmpty()) {
                checks.add(BriefingItems.ok("dot11_network_" + state.network().uuid(),
                        "\"" + state.network().ssid() + "\" is fully configured", null, link));
            } else {
                checks.add(BriefingItems.warn("dot11_network_" + state.network().uuid(),
                        "\"" + state.network().ssid() + "\" has configuration gaps",
                        capitalize(String.join(", ", gaps)) + ".", link));
            }
        }

        // Skipped when no enabled network expects channels. Unlike the attention items, this runs
        // even with no taps selected, in which case every expected channel counts as missing. For
        // example, expected {2412, 5180} and scanned {2412} give a warning about 1 channel,
        // listing only 5180.
        if (!expectedFrequencies.isEmpty()) {
            List<Integer> missing = expectedFrequencies.stream()
                    .filter(f -> !scannedFrequencies.contains(f))
                    .sorted()
                    .toList();
            if (missing.isEmpty()) {
                checks.add(BriefingItems.ok("dot11_coverage",
                        "All " + expectedFrequencies.size() + " monitored "
                                + BriefingItems.plural(expectedFrequencies.size(), "channel is", "channels are") + " scanned",
                        null, tapsLink()));
            } else {
                checks.add(BriefingItems.warn("dot11_coverage",
                        missing.size() + " monitored " + BriefingItems.plural(missing.size(), "channel is", "channels are")
                                + " not scanned by any tap",
                        String.join(", ", missing.stream().map(Dot11Collector::describeFrequency).toList()) + ".",
                        tapsLink()));
            }
        }

        // A missing registry value counts as off, and Boolean.parseBoolean treats any text other
        // than "true" (in any letter case) as false.
        boolean knownNetworkMonitoring = ctx.tormera().getDatabaseCoreRegistry()
                .getValue(KnownSSIDsRegistryKeys.IS_ENABLED.key(), ctx.organizationId(), ctx.tenantId())
                .map(Boolean::parseBoolean)
                .orElse(false);
        checks.add(BriefingItems.check("dot11_known_networks", knownNetworkMonitoring ? "OK" : "INFO",
                knownNetworkMonitoring ? "Known network monitoring is on" : "Known network monitoring is off",
                knownNetworkMonitoring ? null : "New SSIDs showing up in range are not flagged for approval.",
                BriefingLinks.to("DOT11_KNOWN_NETWORKS")));

        // Hidden access point recording is only checked when known network monitoring is on;
        // otherwise no check with that id is added.
        if (knownNetworkMonitoring) {
            boolean hiddenAccessPoints = ctx.tormera().getDatabaseCoreRegistry()
                    .getValue(KnownSSIDsRegistryKeys.HIDDEN_ACCESS_POINTS_ENABLED.key(), ctx.organizationId(), ctx.tenantId())
                    .map(Boolean::parseBoolean)
                    .orElse(false);
            // A count of 10000 or more is reported as a full list. The && short-circuits, so the
            // count query runs only when recording is on.
            if (hiddenAccessPoints && ctx.tormera().getDot11().hiddenAccessPoints()
                    .count(ctx.organizationId(), ctx.tenantId()) >= 10000L) {
                checks.add(BriefingItems.warn("dot11_hidden_access_points", "Hidden access point list is full",
                        "New hidden access points are not recorded until others are deleted.",
                        BriefingLinks.to("DOT11_HIDDEN_ACCESS_POINTS")));
            } else {
                checks.add(BriefingItems.check("dot11_hidden_access_points", hiddenAccessPoints ? "OK" : "INFO",
                        hiddenAccessPoints ? "Hidden access point recording is on" : "Hidden access point recording is off",
                        hiddenAccessPoints ? null : "Access points that hide their network name are not flagged for approval.",
                        BriefingLinks.to("DOT11_KNOWN_NETWORKS")));
            }
        }

        // Counts every monitored network with client monitoring on, including networks that are
        // switched off.
        long clientMonitoring = networks.stream().filter(n -> n.network().enabledClientMonitoring()).count();
        checks.add(BriefingItems.check("dot11_client_monitoring", clientMonitoring > 0 ? "OK" : "INFO",
                clientMonitoring == 0 ? "Client monitoring is off for all networks"
                        : "Client monitoring on " + clientMonitoring + " " + BriefingItems.plural(clientMonitoring, "network", "networks"),
                clientMonitoring == 0 ? "Unknown clients joining your networks are not tracked." : null,
                BriefingLinks.to("DOT11_MONITORING")));

        return checks;
    }

    /**
     * Builds the histograms over the combined briefing window with bucketing chosen for that range
     * and no extra filters. It ignores the permissions and the state that load() fills in.
     */
    public Map<String, Object> activity() {
        Map<String, Object> activity = Maps.newHashMap();

        TimeRange combined = ctx.window().combined();
        Bucketing.BucketingConfiguration bucketing = Bucketing.getConfig(combined);
        Dot11 dot11 = ctx.tormera().getDot11();

        List<BriefingHistogramBucketResponse> bssidHistogram = Lists.newArrayList();
        List<BriefingHistogramBucketResponse> ssidHistogram = Lists.newArrayList();
        // Each histogram entry feeds one bucket into both lists, so the BSSID and SSID series
        // always have the same buckets and length.
        for (BSSIDAndSSIDCountHistogramEntry e : dot11.getBSSIDAndSSIDCountHistogram(combined, bucketing, Filters.create(Maps.newHashMap()), ctx.taps())) {
            bssidHistogram.add(BriefingHistogramBucketResponse.create(e.bucket(), e.bssidCount()));
            ssidHistogram.add(BriefingHistogramBucketResponse.create(e.bucket(), e.ssidCount()));
        }
        activity.put("bssids", bssidHistogram);
        activity.put("ssids", ssidHistogram);

        List<BriefingHistogramBucketResponse> disco = Lists.newArrayList();
        for (DiscoHistogramEntry e : dot11.getDiscoHistogram(combined, bucketing, ctx.taps(), Filters.create(Maps.newHashMap()), null)) {
            disco.add(BriefingHistogramBucketResponse.create(e.bucket(), e.frameCount()));
        }
        activity.put("disco", disco);

        return activity;
    }

    /**
     * Runs several queries for each network, plus one fingerprint query for each of its BSSIDs, so
     * the cost grows with the number of networks and BSSIDs.
     */
    private void loadMonitoredNetworks() {
        this.networks = Lists.newArrayList();
        if (!ctx.canManageDot11Monitoring()) {
            return;
        }

        Dot11 dot11 = ctx.tormera().getDot11();
        for (MonitoredSSID network : dot11.findAllMonitoredSSIDs(ctx.organizationId(), ctx.tenantId())) {
            List<MonitoredBSSID> bssids = dot11.findMonitoredBSSIDsOfMonitoredNetwork(network.id());
            // A BSSID counts as lacking fingerprints when its fingerprint lookup returns an empty
            // list.
            long withoutFingerprints = bssids.stream()
                    .filter(b -> dot11.findMonitoredFingerprintsOfMonitoredBSSID(b.id()).isEmpty())
                    .count();
            List<MonitoredChannel> channels = dot11.findMonitoredChannelsOfMonitoredNetwork(network.id());
            long suites = dot11.findMonitoredSecuritySuitesOfMonitoredNetwork(network.id()).size();

            Set<DetectionType> activeTypes = Sets.newHashSet();
            // Without permission to view alerts, both type sets stay empty, so attention() shows
            // no alert items for any network.
            if (ctx.canViewAlerts()) {
                for (DetectionAlertEntry alert : ctx.tormera().getDetectionAlertService().findAllActiveAlertsOfMonitoredNetwork(network.uuid())) {
                    DetectionType type = AlertsCollector.typeOf(alert);
                    // Alerts with no resolvable type, or raised by a detection method that is now
                    // switched off, are dropped.
                    if (type != null && isMethodEnabled(network, type)) {
                        activeTypes.add(type);
                    }
                }
            }

            Set<DetectionType> newTypes = Sets.newHashSet();
            if (ctx.canViewAlerts()) {
                // The window's new alerts cover all networks, so each one is matched to this
                // network by UUID; an alert without a network id never matches.
                for (DetectionAlertEntry alert : alerts.newAlerts()) {
                    if (network.uuid().equals(alert.dot11MonitoredNetworkId())) {
                        DetectionType type = AlertsCollector.typeOf(alert);
                        if (type != null && isMethodEnabled(network, type)) {
                            newTypes.add(type);
                        }
                    }
                }
            }

            long pendingClients = 0;
            long newPendingClients = 0;
            // Both counts exclude approved and ignored clients; the second also restricts
            // first_seen to the window, including both ends.
            if (network.enabledClientMonitoring()) {
                pendingClients = ctx.tormera().getDatabase().withHandle(handle -> handle.createQuery("SELECT COUNT(*) FROM dot11_known_clients WHERE monitored_network_id = :id AND is_approved = false AND is_ignored = false")
                        .bind("id", network.id())
                        .mapTo(Long.class)
                        .one());
                newPendingClients = ctx.tormera().getDatabase().withHandle(handle -> handle.createQuery("SELECT COUNT(*) FROM dot11_known_clients WHERE monitored_network_id = :id AND is_approved = false AND is_ignored = false AND first_seen >= :from AND first_seen <= :to")
                        .bind("id", network.id())
                        .bind("from", ctx.window().from())
                        .bind("to", ctx.window().to())
                        .mapTo(Long.class)
                        .one());
            }
            
            this.networks.add(new NetworkState(network, bssids, withoutFingerprints, channels, suites,
                    activeTypes, newTypes, pendingClients, newPendingClients));
        }
    }

    /**
     * Reads the network list from loadMonitoredNetworks, so it has to run after that method.
     */
    private void loadChannelCoverage() {
        this.expectedFrequencies = Sets.newHashSet();
        this.scannedFrequencies = Sets.newHashSet();
        this.missingFrequenciesByNetwork = Maps.newTreeMap();

        // Scanned frequencies come from every tap in the context, not per network.
        for (UUID tap : ctx.taps()) {
            for (Dot11FrequencyAndChannelWidthEntry f : ctx.tormera().getTapManager().findDot11FrequenciesOfTap(tap)) {
                scannedFrequencies.add(f.frequency());
            }
        }

        for (NetworkState state : networks) {
            // Only enabled networks with unexpected-channel detection on contribute expected
            // frequencies, matching the condition for the "no expected channels" gap.
            if (!state.network().isEnabled() || !state.network().enabledUnexpectedChannel()) {
                continue;
            }

            List<Integer> missing = Lists.newArrayList();
            for (MonitoredChannel channel : state.channels()) {
                // Narrowed to int so it matches the keys in scannedFrequencies.
                int frequency = (int) channel.frequency();
                expectedFrequencies.add(frequency);
                if (!scannedFrequencies.contains(frequency)) {
                    missing.add(frequency);
                }
            }

            // With no taps selected, no network is recorded as missing channels, although
            // expectedFrequencies is still filled.
            if (!missing.isEmpty() && !ctx.taps().isEmpty()) {
                Collections.sort(missing);
                missingFrequenciesByNetwork.put(state.network().ssid(), missing);
            }
        }
    }

    /**
     * The counts are reset to zero before the permission check, so they read zero, not a value
     * from an earlier load, when the user may not manage monitoring.
     */
    private void loadApprovals() {
        this.knownNetworksPending = 0;
        this.knownNetworksNew = 0;
        this.hiddenAccessPointsPending = 0;
        this.hiddenAccessPointsNew = 0;

        if (!ctx.canManageDot11Monitoring()) {
            return;
        }

        HiddenAccessPoints hiddenAccessPoints = ctx.tormera().getDot11().hiddenAccessPoints();
        this.hiddenAccessPointsPending = hiddenAccessPoints.countPending(ctx.organizationId(), ctx.tenantId());
        this.hiddenAccessPointsNew = hiddenAccessPoints.countPendingFirstSeenBetween(ctx.organizationId(), ctx.tenantId(),
                ctx.window().from(), ctx.window().to());

        // Same pending rule as for clients: neither approved nor ignored. The query after it adds
        // the window bounds, inclusive at both ends.
        this.knownNetworksPending = ctx.tormera().getDatabase().withHandle(handle -> handle.createQuery("SELECT COUNT(*) FROM dot11_known_networks WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND is_approved = false AND is_ignored = false")
                .bind("organization_id", ctx.organizationId())
                .bind("tenant_id", ctx.tenantId())
                .mapTo(Long.class)
                .one());
        this.knownNetworksNew = ctx.tormera().getDatabase().withHandle(handle -> handle.createQuery("SELECT COUNT(*) FROM dot11_known_networks WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND is_approved = false AND is_ignored = false AND first_seen >= :from AND first_seen <= :to")
                .bind("organization_id", ctx.organizationId())
                .bind("tenant_id", ctx.tenantId())
                .bind("from", ctx.window().from())
                .bind("to", ctx.window().to())
                .mapTo(Long.class)
                .one());
    }

    /**
     * Maps a detection type to the network's switch for that detection. Unapproved-client alerts
     * need both client monitoring and client eventing on. Any type not listed returns false, so
     * its alerts are dropped.
     */
    private static boolean isMethodEnabled(MonitoredSSID network, DetectionType type) {
        return switch (type) {
            case DOT11_MONITOR_BSSID -> network.enabledUnexpectedBSSID();
            case DOT11_MONITOR_CHANNEL -> network.enabledUnexpectedChannel();
            case DOT11_MONITOR_SECURITY_SUITE -> network.enabledUnexpectedSecuritySuites();
            case DOT11_MONITOR_FINGERPRINT -> network.enabledUnexpectedFingerprint();
            case DOT11_MONITOR_SIGNAL_TRACK -> network.enabledUnexpectedSignalTracks();
            case DOT11_MONITOR_DISCO_ANOMALIES -> network.enabledDiscoMonitor();
            case DOT11_MONITOR_CHANNEL_SWITCH_ANOMALIES -> network.enabledChannelSwitchMonitor();
            case DOT11_MONITOR_MULTIPLE_CHANNELS -> network.enabledMultipleChannels();
            case DOT11_MONITOR_SIMILAR_LOOKING_SSID -> network.enabledSimilarLookingSSID();
            case DOT11_MONITOR_SSID_SUBSTRING -> network.enabledSSIDSubstring();
            case DOT11_UNAPPROVED_CLIENT -> network.enabledClientMonitoring() && network.enabledClientEventing();
            default -> false;
        };
    }

    /**
     * Sorts by short name, not enum order; for example {DOT11_MONITOR_CHANNEL,
     * DOT11_MONITOR_BSSID} becomes "Unexpected BSSID, unexpected channel."
     */
    private static String describeTypes(Set<DetectionType> types) {
        List<String> names = types.stream()
                .map(Dot11Collector::shortTypeName)
                .sorted()
                .toList();
        return capitalize(String.join(", ", names)) + ".";
    }

    /**
     * The listed types get fixed short phrases; any other type falls back to its lower-cased
     * title.
     */
    private static String shortTypeName(DetectionType type) {
        return switch (type) {
            case DOT11_MONITOR_BSSID -> "unexpected BSSID";
            case DOT11_MONITOR_CHANNEL -> "unexpected channel";
            case DOT11_MONITOR_SECURITY_SUITE -> "unexpected security suite";
            case DOT11_MONITOR_FINGERPRINT -> "unexpected fingerprint";
            case DOT11_MONITOR_SIGNAL_TRACK -> "multiple signal tracks";
            case DOT11_MONITOR_DISCO_ANOMALIES -> "disconnection anomalies";
            case DOT11_MONITOR_CHANNEL_SWITCH_ANOMALIES -> "channel switch announcement anomalies";
            case DOT11_MONITOR_MULTIPLE_CHANNELS -> "BSSID on multiple channels";
            case DOT11_MONITOR_SIMILAR_LOOKING_SSID -> "similar looking SSID";
            case DOT11_MONITOR_SSID_SUBSTRING -> "forbidden SSID substring";
            case DOT11_UNAPPROVED_CLIENT -> "unapproved client";
            default -> type.getTitle().toLowerCase();
        };
    }

    /**
     * Returns null when the user cannot open taps, so coverage items and checks then carry no
     * link.
     */
    private @Nullable BriefingLinkResponse tapsLink() {
        return ctx.canOpenTaps() ? BriefingLinks.to("TAPS") : null;
    }

    /**
     * Formats a frequency as text, for example 5180 becomes "channel N (5180 MHz)", where N is
     * whatever Dot11.frequencyToChannel returns.
     */
    public static String describeFrequency(int frequency) {
        return "channel " + Dot11.frequencyToChannel(frequency) + " (" + frequency + " MHz)";
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged; an empty string is
     * returned as it is, so charAt(0) never runs on it.
     */
    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
