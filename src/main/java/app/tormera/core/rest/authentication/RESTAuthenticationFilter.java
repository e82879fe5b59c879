/*
 * Signs in every request to an endpoint marked RESTSecured. It reads the bearer token from the
 * Authorization header, looks the user up through the authentication service and puts the
 * AuthenticatedUser into the request's SecurityContext. A missing or unknown token answers 401.
 * The RESTSecured annotation of the method, or else of its class, then decides: a permission
 * level above the user's role, or a feature permission that a user below organization
 * administrator does not hold, answers 403. Whether the organization and tenant of a request are
 * the user's is checked by the resources themselves (passedTenantDataAccessible).
 */
package app.tormera.core.rest.authentication;

import app.tormera.core.TormeraNode;
import app.tormera.plugin.rest.security.PermissionLevel;
import app.tormera.plugin.rest.security.RESTSecured;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.Provider;

import java.security.Principal;
import java.util.Arrays;
import java.util.Optional;

@RESTSecured(PermissionLevel.ANY)
@Provider
@Priority(Priorities.AUTHENTICATION)
public class RESTAuthenticationFilter implements ContainerRequestFilter {

    private static final String BEARER = "Bearer ";

    private final TormeraNode tormera;

    @Context
    private ResourceInfo resourceInfo;

    public RESTAuthenticationFilter(final TormeraNode tormera) {
        this.tormera = tormera;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        final String header = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.startsWith(BEARER) || header.substring(BEARER.length()).isBlank()) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            return;
        }

        final Optional<AuthenticatedUser> user = tormera.getAuthenticationService()
                .findUserOfToken(header.substring(BEARER.length()).trim());
        if (user.isEmpty()) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            return;
        }

        RESTSecured secured = resourceInfo.getResourceMethod().getAnnotation(RESTSecured.class);
        if (secured == null) {
            secured = resourceInfo.getResourceClass().getAnnotation(RESTSecured.class);
        }
        if (!permitted(user.get(), secured)) {
            requestContext.abortWith(Response.status(Response.Status.FORBIDDEN).build());
            return;
        }

        final boolean secure = requestContext.getSecurityContext().isSecure();
        requestContext.setSecurityContext(new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return user.get();
            }

            @Override
            public boolean isUserInRole(final String role) {
                return false;
            }

            @Override
            public boolean isSecure() {
                return secure;
            }

            @Override
            public String getAuthenticationScheme() {
                return "Bearer";
            }
        });
    }

    /**
     * Super administrators pass every level. Organization administrators pass every level but
     * SUPER_ADMINISTRATOR and hold every feature permission. Other users pass ANY only, and only
     * with every feature permission the annotation lists.
     */
    static boolean permitted(final AuthenticatedUser user, final RESTSecured secured) {
        if (user.isSuperAdministrator()) {
            return true;
        }
        if (user.isOrganizationAdministrator()) {
            return secured.value() != PermissionLevel.SUPER_ADMINISTRATOR;
        }
        return secured.value() == PermissionLevel.ANY
                && user.getFeaturePermissions().containsAll(Arrays.asList(secured.featurePermissions()));
    }

}
