/*
 * Who searches and where: the organization and tenant, the administrator flags, the feature
 * permissions, the subsystems enabled for the tenant and whether dashboards are on.
 * Administrators hold every feature permission.
 */
package app.tormera.core.search;

import app.tormera.core.TormeraNode;
import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.plugin.Subsystem;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Immutable record, built by of() from the authenticated user and the node. Search code asks it
 * for administrator, permission and subsystem checks.
 */
public record SearchScope(UUID organizationId,
                          UUID tenantId,
                          boolean superAdministrator,
                          boolean organizationAdministrator,
                          Set<String> permissions,
                          Set<Subsystem> subsystems,
                          boolean dashboardsEnabled) {

    /**
     * Tests every Subsystem constant against the node for this organization and tenant once, at
     * construction. The resulting set does not follow later enabling or disabling.
     */
    public static SearchScope of(AuthenticatedUser user, TormeraNode tormera, UUID organizationId, UUID tenantId,
                                 boolean dashboardsEnabled) {
        Set<Subsystem> enabled = Arrays.stream(Subsystem.values())
                .filter(s -> tormera.getSubsystems().isEnabled(s, organizationId, tenantId))
                .collect(Collectors.toSet());
        // Copies the user's flags and feature permissions as they are at this moment. The scope
        // does not consult the user again.
        return new SearchScope(organizationId, tenantId, user.isSuperAdministrator(),
                user.isOrganizationAdministrator(), user.getFeaturePermissions(), enabled, dashboardsEnabled);
    }

    public boolean isAdministrator() {
        // True if either flag is set. Both flags are passed on separately, so callers can still
        // tell them apart.
        return superAdministrator || organizationAdministrator;
    }

    public boolean hasPermission(String permission) {
        // Administrators pass every check, even with an empty permission set. Other users need the
        // exact permission string.
        return isAdministrator() || permissions.contains(permission);
    }

    public boolean hasSubsystem(Subsystem subsystem) {
        // Ignores the administrator flags, so an administrator still needs the subsystem enabled
        // for this tenant.
        return subsystems.contains(subsystem);
    }

}
