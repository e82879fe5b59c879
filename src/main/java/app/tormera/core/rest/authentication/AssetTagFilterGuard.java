/*
 * Keeps authenticated users from using asset tags outside their own scope through the JSON
 * "filters" query parameter. The request filter reads the principal and the first "filters" value,
 * then passes them to permitted. permitted collects every UUID-shaped string in the JSON through
 * uuidsIn. It then runs one SQL count of matching asset tag rows that fall outside the user's
 * organization, or also outside the user's tenant. A nonzero count aborts the request with 403.
 */
package app.tormera.core.rest.authentication;

import app.tormera.core.TormeraNode;
import app.tormera.core.rest.StoredTextModule;
import app.tormera.core.util.filters.FilterParser;
import app.tormera.plugin.rest.security.PermissionLevel;
import app.tormera.plugin.rest.security.RESTSecured;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;
import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.UUID;

import org.jdbi.v3.core.statement.Query;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * Rejects requests whose "filters" parameter references asset tag UUIDs outside the organization
 * (or, for users below organization administrator, outside the tenant) of the authenticated user.
 */
@RESTSecured(PermissionLevel.ANY)
@Provider
@Priority(2000)
public class AssetTagFilterGuard implements ContainerRequestFilter {

    private final TormeraNode tormera;

    public AssetTagFilterGuard(final TormeraNode tormera) {
        this.tormera = tormera;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext) {
        // Requests whose principal is not an AuthenticatedUser pass through unchecked.
        if (requestContext.getSecurityContext().getUserPrincipal() instanceof AuthenticatedUser) {
            final AuthenticatedUser user = (AuthenticatedUser) requestContext.getSecurityContext()
                    .getUserPrincipal();

            // Only the first "filters" value is inspected; any repeated parameters are ignored.
            final String filters = requestContext.getUriInfo().getQueryParameters().getFirst("filters");

            if (!permitted(tormera, user, filters)) {
                requestContext.abortWith(
                        Response.status(Response.Status.FORBIDDEN).build()
                );
            }
        }
    }

    public static boolean permitted(final TormeraNode tormera, final AuthenticatedUser user, @Nullable final String filters) {
        // Super administrators skip the check entirely, as do requests with a missing or blank
        // filter.
        if (filters == null || filters.isBlank() || user.isSuperAdministrator()) {
            return true;
        }

        final Set<UUID> uuids = uuidsIn(filters);
        if (uuids.isEmpty()) {
            return true;
        }

        final boolean wholeOrganization = user.isOrganizationAdministrator();
        // Only UUIDs that match existing assets_tags rows can be counted, so UUIDs of other kinds
        // never cause a rejection. For example, a tenant user sending two tag UUIDs, one of which
        // belongs to another tenant, gets a count of 1 and is refused.
        final long tagsOutside = tormera.getDatabase().withHandle(handle -> {
            final Query query = handle.createQuery("""
                            SELECT COUNT(*) FROM assets_tags
                            WHERE uuid = ANY(:uuids::uuid[])
                              AND (organization_id <> :organization_id""" + (wholeOrganization ? ")" : " OR tenant_id <> :tenant_id)"))
                    .bind("uuids", "{" + Joiner.on(",").join(uuids) + "}")
                    .bind("organization_id", user.getOrganizationId());
            // The tenant_id parameter exists in the SQL only for non-organization administrators,
            // so it is bound only in that case.
            if (!wholeOrganization) {
                query.bind("tenant_id", user.getTenantId());
            }
            return query.mapTo(Long.class).one();
        });
        return tagsOutside == 0L;
    }

    /**
     * Malformed JSON yields an empty set, which permitted treats as allowed. Only values are
     * visited because forEach skips object keys. Numbers and booleans are ignored.
     */
    static Set<UUID> uuidsIn(final String filters) {
        final JsonNode parsed;
        try {
            parsed = FilterParser.OM.readTree(filters);
        } catch (JacksonException e) {
            return Set.of();
        }

        final Set<UUID> uuids = Sets.newHashSet();
        // An explicit stack walks the tree, so deeply nested input does not recurse.
        final Deque<JsonNode> pending = new ArrayDeque<>();
        pending.push(parsed);
        while (!pending.isEmpty()) {
            final JsonNode node = pending.pop();
            if (node.isString()) {
                try {
                    // NUL characters are stripped and whitespace trimmed before parsing, so padded
                    // UUIDs are still checked.
                    uuids.add(UUID.fromString(StoredTextModule.withoutNul(node.stringValue()).trim()));
                } catch (IllegalArgumentException ignored) {
                    // Not a UUID, nothing to check.
                }
            } else if (node.isContainer()) {
                node.forEach(pending::push);
            }
        }
        return uuids;
    }

}
