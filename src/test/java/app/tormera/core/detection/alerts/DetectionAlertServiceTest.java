/*
 * Exercises DetectionAlertService against the database. It covers raising alerts with identifying
 * attributes, merging repeats into one alert, and tying alerts to tap locations and monitored
 * networks. It also checks that alerts raised at an old observation time stay out of the active
 * lists. Each test makes random organization, tenant and location UUIDs, so its counts see only
 * its own rows. Taps are inserted directly, and alert locations follow the taps named in an
 * AlertOrigin.
 */
package app.tormera.core.detection.alerts;

import app.tormera.core.Program;
import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.db.DetectionAlertAttributeEntry;
import app.tormera.core.detection.alerts.db.DetectionAlertEntry;
import app.tormera.plugin.Subsystem;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DetectionAlertServiceTest {

    /**
     * Inserts a tap row for the given organization, tenant and location and returns its random
     * UUID; that location is what countActiveAlertsOfLocation later filters on.
     */
    private static UUID tap(TormeraNode node, UUID organizationId, UUID tenantId, UUID locationId) {
        UUID uuid = UUID.randomUUID();
        node.getDatabase().useHandle(handle -> handle.createUpdate("INSERT INTO taps(uuid, organization_id, " +
                        "tenant_id, name, location_id) VALUES(:uuid, :org, :tenant, 'tap', :location)")
                .bind("uuid", uuid).bind("org", organizationId).bind("tenant", tenantId).bind("location", locationId)
                .execute());
        return uuid;
    }

    @Test
    void raisedAlertIsStoredWithAttributesAndRaisedAgainAsTheSameAlert() throws Exception {
        TormeraNode node = Program.node();
        DetectionAlertService alerts = node.getDetectionAlertService();
        UUID org = UUID.randomUUID(), tenant = UUID.randomUUID(), location = UUID.randomUUID();
        UUID tap = tap(node, org, tenant, location);

        // Both raises share finding_uuid "f1", the only identifying key, so the second updates the
        // first alert: details and address take the new values and the timeline gains a second
        // entry.
        alerts.raiseAlert(org, tenant, null, AlertOrigin.tap(tap), DetectionType.SPOOFING_ARP_NEW, Subsystem.ETHERNET,
                "first", Map.of("finding_uuid", "f1", "address", "10.0.0.1"), Set.of("finding_uuid"));
        alerts.raiseAlert(org, tenant, null, AlertOrigin.tap(tap), DetectionType.SPOOFING_ARP_NEW, Subsystem.ETHERNET,
                "second", Map.of("finding_uuid", "f1", "address", "10.0.0.2"), Set.of("finding_uuid"));

        List<DetectionAlertEntry> found = alerts.findActiveAlertsOfLocation(org, tenant, location, 15);
        assertEquals(1, found.size());
        assertEquals("second", found.get(0).details());
        assertEquals("SPOOFING_ARP_NEW", found.get(0).detectionType());
        assertEquals(2, alerts.countAlertTimelineEntries(found.get(0).id()));
        // The expected list is ordered by key, address before finding_uuid, and holds only the
        // latest address, so attributes are replaced rather than accumulated.
        assertEquals(List.of(DetectionAlertAttributeEntry.create("address", "10.0.0.2"),
                        DetectionAlertAttributeEntry.create("finding_uuid", "f1")),
                alerts.findAlertAttributes(found.get(0).id()));

        // Another identifying value is another alert.
        alerts.raiseAlert(org, tenant, null, AlertOrigin.tap(tap), DetectionType.SPOOFING_ARP_NEW, Subsystem.ETHERNET,
                "other", Map.of("finding_uuid", "f2"), Set.of("finding_uuid"));
        assertEquals(2, alerts.countActiveAlertsOfLocation(org, tenant, location));
        // A null location matches only alerts without one, and these alerts carry the tap's
        // location.
        assertEquals(0, alerts.countActiveAlertsOfLocation(org, tenant, null));
    }

    @Test
    void originLocationsExclusionsAndObservationTime() throws Exception {
        TormeraNode node = Program.node();
        DetectionAlertService alerts = node.getDetectionAlertService();
        UUID org = UUID.randomUUID(), tenant = UUID.randomUUID(), here = UUID.randomUUID(), there = UUID.randomUUID();
        UUID first = tap(node, org, tenant, here);
        UUID sameLocation = tap(node, org, tenant, here);
        UUID elsewhere = tap(node, org, tenant, there);
        UUID network = UUID.randomUUID();

        // Already raised at the only location: nothing new.
        alerts.raiseAlert(org, tenant, network, AlertOrigin.taps(List.of(first, sameLocation)).excludingLocationsOf(List.of(first)),
                DetectionType.DOT11_MONITOR_MULTIPLE_CHANNELS, Subsystem.DOT11, "d", Map.of("bssid", "b"), Set.of("bssid"));
        // Both taps sit at here, the location of the excluded tap first, so no location is left to
        // alert.
        assertEquals(0, alerts.countActiveAlertsOfLocation(org, tenant, here));

        // Only the new location gets the alert.
        alerts.raiseAlert(org, tenant, network, AlertOrigin.taps(List.of(first, elsewhere)).excludingLocationsOf(List.of(first)),
                DetectionType.DOT11_MONITOR_MULTIPLE_CHANNELS, Subsystem.DOT11, "d", Map.of("bssid", "b"), Set.of("bssid"));
        // here stays at zero because first is still excluded; only there, the location of
        // elsewhere, gets an alert, and that alert is listed under the monitored network passed as
        // network.
        assertEquals(0, alerts.countActiveAlertsOfLocation(org, tenant, here));
        assertEquals(1, alerts.countActiveAlertsOfLocation(org, tenant, there));
        assertEquals(1, alerts.findAllActiveAlertsOfMonitoredNetwork(network).size());

        // Without taps there is no location; raised at an observation time an hour ago, it is not active.
        alerts.raiseAlert(org, tenant, null, AlertOrigin.taps(List.of()), DetectionType.DNS_TUNNEL,
                Subsystem.ETHERNET, "now", Map.of(), Set.of());
        // ObservationTime.runAt makes this raise happen as of an hour ago, so the alert is left
        // out of the active list below.
        ObservationTime.runAt(DateTime.now().minusHours(1), () -> alerts.raiseAlert(org, tenant, null,
                AlertOrigin.taps(List.of()), DetectionType.ASSETS_MAC_DUPLICATE, Subsystem.ETHERNET, "late", Map.of(), Set.of()));
        // With a null location the lookup returns the tapless DNS_TUNNEL alert only, within a
        // limit of 15 rows.
        List<DetectionAlertEntry> noLocation = alerts.findActiveAlertsOfLocation(org, tenant, null, 15);
        assertEquals(1, noLocation.size());
        assertEquals("now", noLocation.get(0).details());
    }

}
