/*
 * Builders of REST responses that several resources share: the details of a detection alert and
 * the floor list of a location.
 */
package app.tormera.core.rest;

import app.tormera.core.TormeraNode;
import app.tormera.core.detection.alerts.db.DetectionAlertAttributeEntry;
import app.tormera.core.detection.alerts.db.DetectionAlertEntry;
import app.tormera.core.floorplans.db.TenantLocationEntry;
import app.tormera.core.floorplans.db.TenantLocationFloorEntry;
import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.core.rest.responses.alerts.DetectionAlertDetailsResponse;
import app.tormera.core.rest.responses.floorplans.TapPositionResponse;
import app.tormera.core.rest.responses.floorplans.TenantLocationFloorDetailsResponse;
import app.tormera.core.rest.responses.floorplans.TenantLocationFloorListResponse;
import app.tormera.core.security.authentication.db.TenantEntry;
import app.tormera.core.taps.Tap;
import app.tormera.core.util.Tools;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RestTools {

    /**
     * Builds the alert detail from the alert entry and the values passed in; the tormera parameter
     * is not read, locationName goes through as given, and may be null, and furtherOccurrences is
     * passed on without change.
     */
    public static DetectionAlertDetailsResponse buildAlertDetailsResponse(TormeraNode tormera,
                                                                          DetectionAlertEntry alert,
                                                                          List<DetectionAlertAttributeEntry> attributes,
                                                                          @Nullable String locationName,
                                                                          long furtherOccurrences) {
        // Flattens the attribute rows into a key to value map; a key that appears twice keeps its
        // last value, so ("ssid","a") then ("ssid","b") gives {"ssid":"b"}, and the map keeps no
        // row order.
        Map<String, String> attributeMap = Maps.newHashMap();
        for (DetectionAlertAttributeEntry attribute : attributes) {
            attributeMap.put(attribute.key(), attribute.value());
        }

        // Arguments follow the parameter order of DetectionAlertDetailsResponse.create, so adding
        // a field means changing both places in the same order.
        return DetectionAlertDetailsResponse.create(alert.uuid(), alert.dot11MonitoredNetworkId(),
                alert.detectionType(), alert.subsystem(), alert.details(), attributeMap, locationName,
                alert.createdAt(), alert.lastSeen(), furtherOccurrences);
    }

    // One page of the location's floors, each with the placed taps that the user can access.
    public static TenantLocationFloorListResponse buildFloorList(TormeraNode tormera,
                                                                 TenantLocationEntry location,
                                                                 AuthenticatedUser user,
                                                                 int limit,
                                                                 int offset) {
        // Set of floor UUIDs that have layout shapes; it is looked up with each floor's
        // layoutSourceId, so a floor that borrows another floor's layout counts as having one when
        // that source floor does.
        Set<UUID> floorsWithLayout = tormera.getFloorPlans().findFloorsWithLayout(location.uuid());
        // Every tap of the location is loaded once and filtered per floor in the inner loop, so
        // the work grows with floors times taps.
        List<Tap> taps = tormera.getTapManager().findAllTapsAtLocation(location.uuid());
        // The location carries no tenant, so access is taken over all tenants the user can see.
        Set<UUID> accessible = Sets.newHashSet();
        // One access query runs per tenant of every organization, and the results are joined into
        // one set; a tap reachable through any tenant counts as accessible.
        for (TenantEntry tenant : tormera.getAuthenticationService().findAllTenantsOfAllOrganizations()) {
            accessible.addAll(tormera.getTapManager()
                    .allTapUUIDsAccessibleByUser(user, tenant.organizationUuid(), tenant.uuid()));
        }

        List<TenantLocationFloorDetailsResponse> floors = Lists.newArrayList();
        // limit and offset go to findFloors unchanged; no bound is applied to them here.
        for (TenantLocationFloorEntry floor : tormera.getFloorPlans().findFloors(location.uuid(), limit, offset)) {
            List<TapPositionResponse> positions = Lists.newArrayList();
            for (Tap tap : taps) {
                // A tap is shown only when the user can access it, it sits on this floor and both
                // coordinates are set; a tap with a floor but no x or y is left out.
                if (accessible.contains(tap.uuid()) && floor.uuid().equals(tap.floorId())
                        && tap.x() != null && tap.y() != null) {
                    // The active flag is derived from the tap's last report time by
                    // Tools.isTapActive.
                    positions.add(TapPositionResponse.create(tap.uuid(), tap.name(), tap.x(), tap.y(),
                            tap.lastReport(), Tools.isTapActive(tap.lastReport())));
                }
            }
            // The tap count is positions.size(), so it covers only the accessible, placed taps of
            // this floor.
            floors.add(TenantLocationFloorDetailsResponse.create(floor.uuid(), floor.locationId(), floor.number(),
                    Tools.buildFloorName(floor), floor.ceilingHeight(), floor.pathLossExponent(),
                    floorsWithLayout.contains(floor.layoutSourceId()), positions.size(), positions,
                    floor.createdAt(), floor.updatedAt()));
        }

        // The total is the floor count of the whole location, not the page size; with 25 floors,
        // limit 10 and offset 20, the page holds 5 floors and the total is 25.
        return TenantLocationFloorListResponse.create(tormera.getFloorPlans().countFloors(location.uuid()), floors);
    }

}
