/*
 * Small static helpers shared by resources and services: whether a tap counts as active, the
 * display name of a floor and the UUIDs of a tenant's taps.
 */
package app.tormera.core.util;

import app.tormera.core.TormeraNode;
import app.tormera.core.floorplans.db.TenantLocationFloorEntry;
import app.tormera.core.taps.Tap;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class Tools {

    // Taps report every minute; a tap whose last report is older than this counts as offline.
    private static final int TAP_ACTIVE_MINUTES = 2;

    /**
     * A tap that never reported is not active.
     */
    public static boolean isTapActive(@Nullable final DateTime lastReport) {
        return lastReport != null && lastReport.isAfter(DateTime.now().minusMinutes(TAP_ACTIVE_MINUTES));
    }

    /**
     * The floor's own name, or "Floor " and its number when it has no name.
     */
    public static String buildFloorName(final TenantLocationFloorEntry floor) {
        if (floor.name() == null || floor.name().isBlank()) {
            return "Floor " + floor.number();
        }
        return floor.name();
    }

    public static List<UUID> getTapUuids(final TormeraNode tormera, final UUID organizationId, final UUID tenantId) {
        return tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId).stream()
                .map(Tap::uuid)
                .toList();
    }

}
