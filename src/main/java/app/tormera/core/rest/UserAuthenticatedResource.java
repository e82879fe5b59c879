/*
 * Base of the REST resources that signed-in users call. It reads the AuthenticatedUser that the
 * authentication filter put into the SecurityContext, tells whether the user may see the data of
 * an organization and tenant or holds a feature permission, and parses the query parameters that
 * many endpoints share (time range, filters, tap selection). A malformed parameter answers 400, a
 * tap the user can't access 403.
 */
package app.tormera.core.rest;

import app.tormera.core.TormeraNode;
import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.core.security.authentication.db.TenantEntry;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.filters.FilterParser;
import app.tormera.core.util.filters.Filters;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class UserAuthenticatedResource {

    protected AuthenticatedUser getAuthenticatedUser(SecurityContext sc) {
        return (AuthenticatedUser) sc.getUserPrincipal();
    }

    /**
     * Super administrators see every tenant, organization administrators every tenant of their
     * organization, other users only their own tenant.
     */
    protected boolean passedTenantDataAccessible(SecurityContext sc, UUID organizationId, UUID tenantId) {
        final AuthenticatedUser user = getAuthenticatedUser(sc);
        if (user.isSuperAdministrator()) {
            return true;
        }
        if (organizationId == null || !organizationId.equals(user.getOrganizationId())) {
            return false;
        }
        return user.isOrganizationAdministrator() || (tenantId != null && tenantId.equals(user.getTenantId()));
    }

    // Administrators hold every feature permission.
    protected boolean userHasPermission(AuthenticatedUser user, String permission) {
        return user.isSuperAdministrator() || user.isOrganizationAdministrator()
                || user.getFeaturePermissions().contains(permission);
    }

    protected TimeRange parseTimeRangeQueryParameter(String parameter) {
        try {
            return TimeRange.parse(parameter);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid time range: " + e.getMessage(), e);
        }
    }

    /**
     * The asset tags that the filters name were already checked against the user of the security
     * context by AssetTagFilterGuard before the resource method runs.
     */
    protected Filters parseFilters(@Nullable String filters, SecurityContext sc) {
        try {
            return FilterParser.parse(filters);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid filters: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the taps parameter: a comma separated list of tap UUIDs, or "*" for every tap the user
     * can access in any tenant. A missing or blank parameter selects no taps. A malformed UUID
     * answers 400, a tap the user can't access (or that doesn't exist) 403.
     */
    protected List<UUID> parseAndValidateTapIds(AuthenticatedUser user, TormeraNode tormera, @Nullable String taps) {
        if (taps == null || taps.isBlank()) {
            return List.of();
        }

        final Set<UUID> accessible = Sets.newLinkedHashSet();
        for (TenantEntry tenant : tormera.getAuthenticationService().findAllTenantsOfAllOrganizations()) {
            accessible.addAll(tormera.getTapManager()
                    .allTapUUIDsAccessibleByUser(user, tenant.organizationUuid(), tenant.uuid()));
        }

        if (taps.trim().equals("*")) {
            return List.copyOf(accessible);
        }

        final List<UUID> result = Lists.newArrayList();
        for (String part : taps.split(",")) {
            final UUID tap;
            try {
                tap = UUID.fromString(part.trim());
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Invalid tap UUID: " + part.trim());
            }
            if (!accessible.contains(tap)) {
                throw new ForbiddenException("Tap not accessible: " + tap);
            }
            if (!result.contains(tap)) {
                result.add(tap);
            }
        }
        return result;
    }

}
