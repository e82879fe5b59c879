/*
 * The signed-in user of a REST request, set as the principal of the request's SecurityContext by
 * the authentication filter: the email address as principal name, the organization and tenant
 * the user belongs to (none for a super administrator, no tenant for an organization
 * administrator), the two administrator flags and the feature permissions the user holds.
 */
package app.tormera.core.rest.authentication;

import jakarta.annotation.Nullable;

import java.security.Principal;
import java.util.Set;
import java.util.UUID;

public final class AuthenticatedUser implements Principal {

    private final String email;
    @Nullable
    private final UUID organizationId;
    @Nullable
    private final UUID tenantId;
    private final boolean superAdministrator;
    private final boolean organizationAdministrator;
    private final Set<String> featurePermissions;

    public AuthenticatedUser(String email,
                             @Nullable UUID organizationId,
                             @Nullable UUID tenantId,
                             boolean superAdministrator,
                             boolean organizationAdministrator,
                             Set<String> featurePermissions) {
        this.email = email;
        this.organizationId = organizationId;
        this.tenantId = tenantId;
        this.superAdministrator = superAdministrator;
        this.organizationAdministrator = organizationAdministrator;
        this.featurePermissions = Set.copyOf(featurePermissions);
    }

    @Override
    public String getName() {
        return email;
    }

    @Nullable
    public UUID getOrganizationId() {
        return organizationId;
    }

    @Nullable
    public UUID getTenantId() {
        return tenantId;
    }

    public boolean isSuperAdministrator() {
        return superAdministrator;
    }

    public boolean isOrganizationAdministrator() {
        return organizationAdministrator;
    }

    public Set<String> getFeaturePermissions() {
        return featurePermissions;
    }

}
