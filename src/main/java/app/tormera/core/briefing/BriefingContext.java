/*
 * What a briefing is made for: the user, whose permissions decide which parts are queried, the
 * organization and tenant, the window, the selected taps and the node's services.
 */
package app.tormera.core.briefing;

import app.tormera.core.TormeraNode;
import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.core.util.TimeRange;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public record BriefingContext(TormeraNode tormera,
                              AuthenticatedUser user,
                              UUID organizationId,
                              UUID tenantId,
                              Window window,
                              List<UUID> taps) {

    /**
     * The briefing window, inclusive at both ends. combined() adds the equally long period before
     * it, which activity histograms show for comparison.
     */
    public record Window(DateTime from, DateTime to) {

        public TimeRange combined() {
            return TimeRange.create(from.minus(to.getMillis() - from.getMillis()), to, false);
        }

    }

    public boolean canManageDot11Monitoring() {
        return hasPermission("dot11_monitoring_manage");
    }

    public boolean canViewAlerts() {
        return hasPermission("alerts_view");
    }

    /**
     * Taps are administered by administrators only.
     */
    public boolean canOpenTaps() {
        return user.isSuperAdministrator() || user.isOrganizationAdministrator();
    }

    // Administrators hold every feature permission.
    private boolean hasPermission(String permission) {
        return user.isSuperAdministrator() || user.isOrganizationAdministrator()
                || user.getFeaturePermissions().contains(permission);
    }

}
