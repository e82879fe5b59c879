/*
 * The 802.11 service of the node: looks up the tenants' monitored networks with their BSSIDs and
 * gives access to the stored disconnection anomalies. Other areas add their own members in the
 * marked sections below.
 */
package app.tormera.core.dot11;

import app.tormera.core.TormeraNode;
import app.tormera.core.dot11.db.monitoring.MonitoredBSSID;
import app.tormera.core.dot11.db.monitoring.MonitoredSSID;
import app.tormera.core.dot11.disco.DiscoAnomalies;
import app.tormera.core.dot11.fingerprints.FingerprintResolution;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class Dot11 {

    private final TormeraNode tormera;
    private final DiscoAnomalies discoAnomalies;

    public Dot11(TormeraNode tormera) {
        this.tormera = tormera;
        this.discoAnomalies = new DiscoAnomalies(tormera);
    }

    // ----- monitored networks -----

    public List<MonitoredSSID> findAllMonitoredSSIDs(UUID organizationId, UUID tenantId) {
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT * FROM dot11_monitored_networks " +
                                "WHERE organization_id = :organization_id AND tenant_id = :tenant_id ORDER BY ssid ASC, id ASC")
                        .bind("organization_id", organizationId)
                        .bind("tenant_id", tenantId)
                        .map((rs, ctx) -> monitoredSSID(rs))
                        .list()
        );
    }

    public Optional<MonitoredSSID> findMonitoredSSID(UUID uuid) {
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT * FROM dot11_monitored_networks WHERE uuid = :uuid")
                        .bind("uuid", uuid)
                        .map((rs, ctx) -> monitoredSSID(rs))
                        .findOne()
        );
    }

    public List<MonitoredBSSID> findMonitoredBSSIDsOfMonitoredNetwork(long monitoredNetworkId) {
        return tormera.getDatabase().withHandle(handle ->
                handle.createQuery("SELECT * FROM dot11_monitored_networks_bssids " +
                                "WHERE monitored_network_id = :monitored_network_id ORDER BY bssid ASC")
                        .bind("monitored_network_id", monitoredNetworkId)
                        .map((rs, ctx) -> MonitoredBSSID.create(
                                rs.getLong("id"),
                                rs.getLong("monitored_network_id"),
                                UUID.fromString(rs.getString("uuid")),
                                rs.getString("bssid"),
                                FingerprintResolution.valueOf(rs.getString("fingerprint_resolution"))
                        ))
                        .list()
        );
    }

    private static MonitoredSSID monitoredSSID(ResultSet rs) throws SQLException {
        return MonitoredSSID.builder()
                .id(rs.getLong("id"))
                .uuid(UUID.fromString(rs.getString("uuid")))
                .organizationId(UUID.fromString(rs.getString("organization_id")))
                .tenantId(UUID.fromString(rs.getString("tenant_id")))
                .ssid(rs.getString("ssid"))
                .isEnabled(rs.getBoolean("is_enabled"))
                .enabledUnexpectedBSSID(rs.getBoolean("enabled_unexpected_bssid"))
                .enabledUnexpectedChannel(rs.getBoolean("enabled_unexpected_channel"))
                .enabledUnexpectedSecuritySuites(rs.getBoolean("enabled_unexpected_security_suites"))
                .enabledUnexpectedFingerprint(rs.getBoolean("enabled_unexpected_fingerprint"))
                .enabledUnexpectedSignalTracks(rs.getBoolean("enabled_unexpected_signal_tracks"))
                .enabledDiscoMonitor(rs.getBoolean("enabled_disco_monitor"))
                .enabledChannelSwitchMonitor(rs.getBoolean("enabled_channel_switch_monitor"))
                .enabledMultipleChannels(rs.getBoolean("enabled_multiple_channels"))
                .enabledSimilarLookingSSID(rs.getBoolean("enabled_similar_looking_ssid"))
                .enabledSSIDSubstring(rs.getBoolean("enabled_ssid_substring"))
                .enabledClientMonitoring(rs.getBoolean("enabled_client_monitoring"))
                .enabledClientEventing(rs.getBoolean("enabled_client_eventing"))
                .detectionConfigChannelSwitchBurstThreshold(rs.getInt("detection_config_channel_switch_burst_threshold"))
                .detectionConfigChannelSwitchDisabledRules(rs.getString("detection_config_channel_switch_disabled_rules"))
                .build();
    }

    // ----- disconnection anomalies (issue 11) -----

    public DiscoAnomalies discoAnomalies() {
        return discoAnomalies;
    }

    // Channel switches (issue 12)

}
