/*
 * Serves the REST endpoints for disconnection anomalies: paged listing with per-type counts, a
 * time histogram, single lookups, three ways to delete, the connection frames recorded around one
 * anomaly, and the per-tenant detection settings. All endpoints except the histogram first check
 * that the caller may see the passed organization and tenant, then work out which tap UUIDs the
 * caller may use. They hand the query to the DiscoAnomalies service from tormera.getDot11() and turn
 * each record into a response object with toResponse and the inherited buildMacResponse. Settings
 * are read through the same service and written to the database core registry. The class keeps no
 * mutable state between requests; the only cache, the tap name map, lives for a single request.
 */
package app.tormera.core.rest.resources.dot11;

import app.tormera.core.database.OrderDirection;
import app.tormera.core.dot11.Dot11ReasonCodes;
import app.tormera.core.dot11.db.monitoring.MonitoredSSID;
import app.tormera.core.dot11.disco.ConnectionFrameType;
import app.tormera.core.dot11.disco.DiscoAnomalies;
import app.tormera.core.dot11.disco.DiscoAnomalyDetector;
import app.tormera.core.dot11.disco.DiscoDetectionRegistryKeys;
import app.tormera.core.registry.RegistryChangeValidator;
import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.core.rest.requests.GenericConfigurationUpdateRequest;
import app.tormera.core.rest.requests.UUIDListRequest;
import app.tormera.core.rest.responses.dot11.disco.ConnectionFrameDetailsResponse;
import app.tormera.core.rest.responses.dot11.disco.ConnectionFrameListResponse;
import app.tormera.core.rest.responses.dot11.disco.DiscoAnomalyDetailsResponse;
import app.tormera.core.rest.responses.dot11.disco.DiscoAnomalyHistogramValueResponse;
import app.tormera.core.rest.responses.dot11.disco.DiscoAnomalyListResponse;
import app.tormera.core.rest.responses.dot11.disco.DiscoAnomalyReasonCodeResponse;
import app.tormera.core.rest.responses.dot11.disco.DiscoAnomalyTypeCountResponse;
import app.tormera.core.rest.responses.dot11.disco.DiscoDetectionConfigurationResponse;
import app.tormera.core.taps.Tap;
import app.tormera.core.util.Bucketing;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.filters.Filters;
import app.tormera.plugin.RegistryKey;
import app.tormera.plugin.rest.configuration.ConfigurationEntryResponse;
import app.tormera.plugin.rest.configuration.ConfigurationEntryValueType;
import app.tormera.plugin.rest.security.PermissionLevel;
import app.tormera.plugin.rest.security.RESTSecured;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Access checks, tap parsing, time range and filter parsing, BSSID resolution and MAC response
 * building are inherited helpers from Dot11BssidScopedResource. The class-level RESTSecured lets
 * any authenticated permission level in. Endpoints that change data or touch the detection
 * settings add the MANAGE_PERMISSION feature permission on top.
 */
@Path("/api/dot11/disco/anomalies")
@Produces(MediaType.APPLICATION_JSON)
@RESTSecured(PermissionLevel.ANY)
@Tag(name = "Disconnection Anomalies", description = "Tormera looks for the patterns that forced disconnections leave behind: disconnection frames that a real access point or client would not send that way, frames that arrive with another signal strength than the access point they name, authentication floods and unexpected EAPOL frames. Each pattern a tap observed around one access point, and one client where it concerns a single client, is recorded as an anomaly that stays open while the pattern continues. Anomalies are recorded per tap and are retention cleaned with the other WiFi data. Detection runs every minute and records at most 200 new anomalies per run and tenant, those of monitored networks first.")
public class Dot11DiscoAnomaliesResource extends Dot11BssidScopedResource {

    /**
     * Feature permission that the delete and configuration endpoints require in addition to the
     * class-level security.
     */
    private static final String MANAGE_PERMISSION = "dot11_monitoring_manage";
    /**
     * Upper bound for the page size of both listing endpoints and for the number of UUIDs in one
     * batch delete. A limit of 250 passes and 251 is answered with 400.
     */
    private static final int MAX_PAGE_SIZE = 250;
    // Connection frames are listed from this long before the first until this long after the last sighting.
    private static final int EVIDENCE_MARGIN_SECONDS = 60;

    /**
     * The parameter descriptions are shared constants, so the listing, histogram and filtered
     * delete endpoints document the same query parameters with the same wording.
     */
    private static final String FILTERS_DESCRIPTION =
            "JSON encoded filter definition as produced by the web interface filter builder. Fields: "
            + "anomaly_type, bssid, client, frame_count.";
    private static final String TAPS_DESCRIPTION =
            "Comma separated list of tap UUIDs to include, or * for all taps the user can access. Without it, "
            + "the result is empty.";
    private static final String BSSIDS_DESCRIPTION =
            "Comma separated list of BSSIDs. Narrows the result to anomalies of these access points. Ignored if "
            + "a monitored network is passed.";
    private static final String MONITORED_NETWORK_DESCRIPTION =
            "UUID of a monitored network. Narrows the result to anomalies of all BSSIDs of that network.";

    /**
     * Returns one page of anomalies together with the total match count and the count per type.
     * All three queries get the same time range, filters, BSSIDs and taps, so the numbers agree
     * with each other. The page is ordered by the chosen column and direction, or by last seen
     * descending by default.
     */
    @GET
    @Operation(
            operationId = "findDiscoAnomalies",
            summary = "List disconnection anomalies",
            description = "Returns the anomalies that were going on at any point inside the time range, with the number of "
                    + "anomalies per type. Sorts by the time an anomaly was last seen, descending, unless you pass a sorting "
                    + "column and direction. An anomaly lists at most 32 reason codes and 25 sample clients. The detection keeps "
                    + "the 10 pairs of stations with the most frames per tap, access point and detection in one run, and records "
                    + "at most 200 new anomalies per run."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Anomalies found.",
                    content = @Content(schema = @Schema(implementation = DiscoAnomalyListResponse.class))),
            @ApiResponse(responseCode = "400", description = "Unknown sorting column or direction, or page size above 250.",
                    content = @Content),
            @ApiResponse(responseCode = "401", description = "The monitored network is not accessible by the calling user.",
                    content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization, tenant or monitored network not found, or not accessible by the calling user.",
                    content = @Content)
    })
    public Response findAll(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @QueryParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") UUID tenantId,
            @Parameter(description = "Time range selector. Accepts the same format as the web interface time range picker.") @QueryParam("time_range") @Valid String timeRangeParameter,
            @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") String filtersParameter,
            @Parameter(description = TAPS_DESCRIPTION) @QueryParam("taps") String taps,
            @Parameter(description = BSSIDS_DESCRIPTION) @QueryParam("bssids") @Nullable String bssidsParam,
            @Parameter(description = MONITORED_NETWORK_DESCRIPTION) @QueryParam("monitored_network_id") @Nullable UUID monitoredNetworkId,
            @Parameter(description = "Sorting column: ANOMALY_TYPE, BSSID, CLIENT, FRAME_COUNT, FIRST_SEEN or LAST_SEEN. Omit to sort by LAST_SEEN.") @QueryParam("order_column") @Nullable String orderColumnParam,
            @Parameter(description = "Sorting direction, ASC or DESC.") @QueryParam("order_direction") @Nullable String orderDirectionParam,
            @Parameter(description = "Page size. Cannot exceed 250.") @QueryParam("limit") int limit,
            @Parameter(description = "Page offset.") @QueryParam("offset") int offset
    ) {
        // An inaccessible tenant gives 404 rather than 403, and this happens before any parameter
        // is parsed.
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        AuthenticatedUser authenticatedUser = getAuthenticatedUser(sc);
        // The tap list comes from the raw taps parameter scoped to this organization and tenant.
        // Per TAPS_DESCRIPTION, leaving it out yields an empty result rather than an error.
        List<UUID> tapUuids = tapsOfTenant(authenticatedUser, taps, organizationId, tenantId);
        TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        Filters filters = parseFilters(filtersParameter, sc);

        // Paging is checked only after taps, time range and filters are parsed, so errors in those
        // surface first. A limit of 0 passes this check.
        if (limit > MAX_PAGE_SIZE || limit < 0 || offset < 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // Defaults apply when no sort parameters are sent.
        DiscoAnomalies.OrderColumn orderColumn = DiscoAnomalies.OrderColumn.LAST_SEEN;
        OrderDirection orderDirection = OrderDirection.DESC;
        // Both parameters must be present to change the sort. If only one is sent it is ignored
        // and the defaults stay, with no error.
        if (orderColumnParam != null && orderDirectionParam != null) {
            try {
                // Upper-casing makes "frame_count" and "asc" work as well as "FRAME_COUNT" and
                // "ASC". An unknown name makes valueOf throw IllegalArgumentException, which
                // becomes 400. The defaults set above are never returned in that case.
                orderColumn = DiscoAnomalies.OrderColumn.valueOf(orderColumnParam.toUpperCase());
                orderDirection = OrderDirection.valueOf(orderDirectionParam.toUpperCase());
            } catch (IllegalArgumentException e) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
        }

        // The selection carries either a ready error response, such as 401 or 404 for a monitored
        // network, or the BSSIDs to narrow by. The error check must come before bssids() is used.
        BssidSelection bssids = resolveBssids(authenticatedUser, bssidsParam, monitoredNetworkId);
        if (bssids.error() != null) {
            return bssids.error();
        }

        final DiscoAnomalies service = tormera.getDot11().discoAnomalies();

        // The total counts every matching anomaly regardless of limit and offset, so a client can
        // work out the number of pages. For example, 600 matches with limit 250 gives three pages.
        long total = service.count(timeRange, filters, bssids.bssids(), tapUuids);

        List<DiscoAnomalyTypeCountResponse> types = Lists.newArrayList();
        // Each count carries the enum name as a stable key plus the type's display title, for the
        // type summary beside the table.
        for (DiscoAnomalies.TypeCount count : service.countByType(timeRange, filters, bssids.bssids(), tapUuids)) {
            types.add(DiscoAnomalyTypeCountResponse.create(count.type().name(), count.type().getTitle(), count.anomalies()));
        }

        // The monitored network map is loaded once for the whole page and passed to toResponse for
        // each anomaly, rather than queried once per row.
        Map<String, List<MonitoredSSID>> monitored = tormera.getDot11().discoAnomalies()
                .monitoredNetworksByBssid(organizationId, tenantId, false);
        // Shared across all rows of this page, so each tap is looked up once however many
        // anomalies it recorded.
        Map<UUID, String> tapNames = Maps.newHashMap();

        List<DiscoAnomalyDetailsResponse> result = Lists.newArrayList();
        for (DiscoAnomalies.Anomaly anomaly : service.findAll(timeRange, filters, bssids.bssids(), tapUuids,
                orderColumn, orderDirection, limit, offset)) {
            result.add(toResponse(anomaly, tapUuids, tapNames, monitored, organizationId, tenantId));
        }

        // Total, type counts and page rows go out in a single response object.
        return Response.ok(DiscoAnomalyListResponse.create(total, types, result)).build();
    }

    /**
     * Builds a time series of how many anomalies started in each bucket. The bucket size comes
     * from Bucketing.getConfig for the time range. There is no organization or tenant parameter
     * here; taps are checked through parseAndValidateTapIds against the calling user instead.
     */
    @GET
    @Path("/histogram")
    @Operation(
            operationId = "findDiscoAnomaliesHistogram",
            summary = "Get disconnection anomaly histogram",
            description = "Returns an object keyed by bucket timestamp with the number of anomalies that were "
                    + "first seen in each bucket, in total and per type. The bucket size is chosen automatically "
                    + "from the time range."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Histogram found. The response is an object keyed by bucket timestamp.",
                    content = @Content(schema = @Schema(implementation = Object.class))),
            @ApiResponse(responseCode = "401", description = "The monitored network is not accessible by the calling user.",
                    content = @Content),
            @ApiResponse(responseCode = "404", description = "Monitored network not found.", content = @Content)
    })
    public Response histogram(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Time range selector. Accepts the same format as the web interface time range picker.") @QueryParam("time_range") @Valid String timeRangeParameter,
            @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") String filtersParameter,
            @Parameter(description = TAPS_DESCRIPTION) @QueryParam("taps") String taps,
            @Parameter(description = BSSIDS_DESCRIPTION) @QueryParam("bssids") @Nullable String bssidsParam,
            @Parameter(description = MONITORED_NETWORK_DESCRIPTION) @QueryParam("monitored_network_id") @Nullable UUID monitoredNetworkId
    ) {
        AuthenticatedUser authenticatedUser = getAuthenticatedUser(sc);
        List<UUID> tapUuids = parseAndValidateTapIds(authenticatedUser, tormera, taps);
        TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        Filters filters = parseFilters(filtersParameter, sc);

        BssidSelection bssids = resolveBssids(authenticatedUser, bssidsParam, monitoredNetworkId);
        if (bssids.error() != null) {
            return bssids.error();
        }

        // TreeMap keys keep the buckets in ascending timestamp order, and the inner TreeMap keeps
        // type names in alphabetical order, so the JSON output is ordered the same way on every
        // call.
        Map<DateTime, Map<String, Long>> buckets = Maps.newTreeMap();
        for (DiscoAnomalies.HistogramBucket bucket : tormera.getDot11().discoAnomalies()
                .histogram(timeRange, Bucketing.getConfig(timeRange), filters, bssids.bssids(), tapUuids)) {
            // The service returns one row per bucket and type, and these rows are folded into one
            // map per bucket. For example, rows (10:00, type A, 3) and (10:00, type B, 2) become
            // {10:00: {A: 3, B: 2}}. A bucket with no rows does not appear at all.
            buckets.computeIfAbsent(bucket.bucket(), b -> Maps.newTreeMap()).put(bucket.type().name(), bucket.anomalies());
        }

        Map<DateTime, DiscoAnomalyHistogramValueResponse> response = Maps.newTreeMap();
        // The bucket total is the sum of its type counts. In the example above, 10:00 gets total 5
        // next to the per-type map.
        buckets.forEach((timestamp, types) -> response.put(timestamp,
                DiscoAnomalyHistogramValueResponse.create(timestamp,
                        types.values().stream().mapToLong(Long::longValue).sum(), types)));

        return Response.ok(response).build();
    }

    /**
     * Looks up one anomaly by UUID. It is only visible when it was recorded by a tap the caller
     * may access within the passed tenant.
     */
    @GET
    @Path("/show/{uuid}")
    @Operation(
            operationId = "findDiscoAnomaly",
            summary = "Get a disconnection anomaly",
            description = "Returns one anomaly. It is only found if a tap of the passed tenant that the calling "
                    + "user can access recorded it."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Anomaly found.",
                    content = @Content(schema = @Schema(implementation = DiscoAnomalyDetailsResponse.class))),
            @ApiResponse(responseCode = "404", description = "Anomaly, organization or tenant not found, or not accessible by the calling user.",
                    content = @Content)
    })
    public Response findOne(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @QueryParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") UUID tenantId,
            @Parameter(description = "Anomaly UUID.") @PathParam("uuid") UUID uuid
    ) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // All taps of the tenant that the user can access are used here, not a taps query
        // parameter. An anomaly from any other tap therefore looks the same as a missing one.
        List<UUID> tapUuids = tormera.getTapManager().allTapUUIDsAccessibleByUser(getAuthenticatedUser(sc), organizationId, tenantId);

        // The tap list is part of the lookup, so an empty result covers both a UUID that does not
        // exist and one recorded by a foreign tap. Both give 404.
        Optional<DiscoAnomalies.Anomaly> anomaly = tormera.getDot11().discoAnomalies().findOne(uuid, tapUuids);
        if (anomaly.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // A fresh name cache is enough because only one anomaly is converted.
        return Response.ok(toResponse(anomaly.get(), tapUuids, Maps.newHashMap(),
                tormera.getDot11().discoAnomalies().monitoredNetworksByBssid(organizationId, tenantId, false),
                organizationId, tenantId)).build();
    }

    /**
     * Deletes one anomaly, scoped through the tap UUIDs the caller may access in the tenant from
     * the path.
     */
    @DELETE
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = {MANAGE_PERMISSION})
    @Path("/organization/{organization_id}/tenant/{tenant_id}/show/{uuid}")
    @Operation(
            operationId = "deleteDiscoAnomaly",
            summary = "Delete a disconnection anomaly",
            description = "Deletes an anomaly. It is only deleted if a tap of the tenant that the calling user can "
                    + "access recorded it. The frames it was found in are kept, and alerts it raised stay. The detection "
                    + "looks at the last five minutes in every run, so an anomaly with frames from that time is recorded "
                    + "again. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Anomaly deleted.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Anomaly, organization or tenant not found, or not accessible by the calling user.",
                    content = @Content)
    })
    public Response delete(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @Parameter(description = "Anomaly UUID.") @PathParam("uuid") UUID uuid
    ) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        List<UUID> tapUuids = tormera.getTapManager().allTapUUIDsAccessibleByUser(getAuthenticatedUser(sc), organizationId, tenantId);

        // delete returns how many rows it removed. Zero means the UUID was unknown or belonged to
        // a tap outside the caller's reach, and both are reported as 404.
        if (tormera.getDot11().discoAnomalies().delete(List.of(uuid), tapUuids) == 0) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        return Response.ok().build();
    }

    /**
     * Batch delete by UUID. Unlike the single delete, it does not say which entries were skipped.
     */
    @PUT
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = {MANAGE_PERMISSION})
    @Path("/organization/{organization_id}/tenant/{tenant_id}/many/delete")
    @Operation(
            operationId = "deleteDiscoAnomalies",
            summary = "Delete multiple disconnection anomalies",
            description = "Deletes every anomaly in the list that a tap of the tenant that the calling user can access "
                    + "recorded. Other UUIDs are skipped. At most 250 UUIDs per call. The frames the anomalies were found "
                    + "in are kept, and alerts they raised stay. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Anomalies deleted.", content = @Content),
            @ApiResponse(responseCode = "400", description = "Missing request body, an empty entry or more than 250 UUIDs.",
                    content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.",
                    content = @Content)
    })
    public Response deleteMany(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @RequestBody(description = "The UUIDs of the anomalies to delete.", required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON))
            UUIDListRequest req
    ) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The body is rejected when it is missing, has no list, holds more than MAX_PAGE_SIZE
        // UUIDs, or contains a null entry. This keeps a null from reaching the delete query.
        if (req == null || req.uuids() == null || req.uuids().size() > MAX_PAGE_SIZE || req.uuids().contains(null)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // The removed count is ignored. UUIDs that do not exist or belong to inaccessible taps are
        // skipped silently, and the call returns 200 even when nothing was deleted.
        tormera.getDot11().discoAnomalies().delete(req.uuids(),
                tormera.getTapManager().allTapUUIDsAccessibleByUser(getAuthenticatedUser(sc), organizationId, tenantId));

        return Response.ok().build();
    }

    /**
     * Deletes everything matching the time range, filters and taps in one call, with no paging
     * limit. It takes no BSSID or monitored network parameter, so narrowing happens only through
     * the filters.
     */
    @PUT
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = {MANAGE_PERMISSION})
    @Path("/organization/{organization_id}/tenant/{tenant_id}/filtered/delete")
    @Operation(
            operationId = "deleteFilteredDiscoAnomalies",
            summary = "Delete all matching disconnection anomalies",
            description = "Deletes every anomaly of the selected taps that was going on at any point inside the time "
                    + "range and matches the filters, not only the anomalies of one page. The frames the anomalies were "
                    + "found in are kept, and alerts they raised stay. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Matching anomalies deleted.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.",
                    content = @Content)
    })
    public Response deleteFiltered(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @Parameter(description = "Time range selector. Accepts the same format as the web interface time range picker.") @QueryParam("time_range") @Valid String timeRangeParameter,
            @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") String filtersParameter,
            @Parameter(description = TAPS_DESCRIPTION) @QueryParam("taps") String taps
    ) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Parameters are parsed inline in the call, so a malformed time range or filter fails
        // here, after the tenant check has passed.
        tormera.getDot11().discoAnomalies().delete(
                parseTimeRangeQueryParameter(timeRangeParameter),
                parseFilters(filtersParameter, sc),
                tapsOfTenant(getAuthenticatedUser(sc), taps, organizationId, tenantId));

        return Response.ok().build();
    }

    /**
     * Lists the stored authentication, association and EAPOL records of the anomaly's tap, access
     * point and client, inside a window that is widened by EVIDENCE_MARGIN_SECONDS on both sides.
     */
    @GET
    @Path("/show/{uuid}/frames/connection")
    @Operation(
            operationId = "findDiscoAnomalyConnectionFrames",
            summary = "List the connection frames around a disconnection anomaly",
            description = "Returns the authentication, association and EAPOL frames the tap of the anomaly recorded for "
                    + "its access point, and its client if it has one, from one minute before the anomaly was first seen "
                    + "until one minute after it was last seen, oldest first. Taps combine frames that share type, "
                    + "addresses, status and channel within a report interval into one record with a frame count."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Frames found.",
                    content = @Content(schema = @Schema(implementation = ConnectionFrameListResponse.class))),
            @ApiResponse(responseCode = "400", description = "Page size above 250.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Anomaly, organization or tenant not found, or not accessible by the calling user.",
                    content = @Content)
    })
    public Response connectionFrames(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @QueryParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") UUID tenantId,
            @Parameter(description = "Anomaly UUID.") @PathParam("uuid") UUID uuid,
            @Parameter(description = "Page size. Cannot exceed 250.") @QueryParam("limit") int limit,
            @Parameter(description = "Page offset.") @QueryParam("offset") int offset
    ) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The same paging rules as findAll apply, checked before any database work.
        if (limit > MAX_PAGE_SIZE || limit < 0 || offset < 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        List<UUID> tapUuids = tormera.getTapManager().allTapUUIDsAccessibleByUser(getAuthenticatedUser(sc), organizationId, tenantId);

        final DiscoAnomalies anomalies = tormera.getDot11().discoAnomalies();
        // The anomaly must be resolved first because its tap, BSSID, client and time span define
        // the frame query. An anomaly outside the caller's taps gives 404 and reveals no frames.
        Optional<DiscoAnomalies.Anomaly> anomaly = anomalies.findOne(uuid, tapUuids);
        if (anomaly.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        DiscoAnomalies.Anomaly a = anomaly.get();
        // MAC addresses in the frames are resolved against the anomaly's own tap only, while the
        // anomaly listing resolves them against every accessible tap.
        List<UUID> anomalyTap = List.of(a.tapUuid());
        // Every ConnectionFrameType is requested, passed as enum names. A type added to the enum
        // is included here automatically.
        List<String> frameTypes = Arrays.stream(ConnectionFrameType.values()).map(Enum::name).toList();
        // For example, an anomaly first seen at 12:00:00 and last seen at 12:05:30 gets frames
        // from 11:59:00 to 12:06:30.
        DateTime from = a.firstSeen().minusSeconds(EVIDENCE_MARGIN_SECONDS);
        DateTime to = a.lastSeen().plusSeconds(EVIDENCE_MARGIN_SECONDS);

        // Count and page use identical arguments, so total matches what paging walks through.
        long total = anomalies.countConnectionFrames(a.tapUuid(), a.bssid(), a.client(), frameTypes, from, to);

        List<ConnectionFrameDetailsResponse> frames = Lists.newArrayList();

        // The client may be null for anomalies that do not concern a single client. It is passed
        // through to the service as it is.
        for (DiscoAnomalies.ConnectionFrame f : anomalies.findConnectionFrames(a.tapUuid(), a.bssid(), a.client(),
                frameTypes, from, to, limit, offset)) {
            frames.add(ConnectionFrameDetailsResponse.create(
                    f.id(),
                    f.frameType(),
                    buildMacResponse(f.transmitter(), anomalyTap, organizationId, tenantId),
                    buildMacResponse(f.receiver(), anomalyTap, organizationId, tenantId),
                    buildMacResponse(f.bssid(), anomalyTap, organizationId, tenantId),
                    f.algorithm(),
                    f.transaction(),
                    f.statusCode(),
                    f.frequency(),
                    f.signalStrengthAverage(),
                    f.frameCount(),
                    f.retryFrames(),
                    f.firstSeen(),
                    f.lastSeen()
            ));
        }

        return Response.ok(ConnectionFrameListResponse.create(total, frames)).build();
    }

    /**
     * Builds the settings view from the detection registry keys, each with its current tenant
     * value, default, restart flag and constraints.
     */
    @GET
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = {MANAGE_PERMISSION})
    @Path("/organization/{organization_id}/tenant/{tenant_id}/configuration")
    @Operation(
            operationId = "findDiscoAnomalyDetectionConfiguration",
            summary = "Get the disconnection anomaly detection configuration of a tenant",
            description = "Returns the detection settings of the tenant in three groups: general settings, detections "
                    + "on disconnection frames, and detections on the authentication and EAPOL frames of clients that "
                    + "connect. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Configuration found.",
                    content = @Content(schema = @Schema(implementation = DiscoDetectionConfigurationResponse.class))),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.",
                    content = @Content)
    })
    public Response getConfiguration(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId
    ) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The order of the add calls is the order the entries are returned in each group. The
        // titles here are the only labels the response carries for each key.
        List<ConfigurationEntryResponse> general = Lists.newArrayList();
        general.add(booleanEntry(DiscoDetectionRegistryKeys.MONITORED_NETWORKS_ONLY, "Only record anomalies of monitored networks", organizationId, tenantId));
        general.add(booleanEntry(DiscoDetectionRegistryKeys.FRAME_OVERFLOW_ENABLED, "Too many different frames", organizationId, tenantId));

        List<ConfigurationEntryResponse> frames = Lists.newArrayList();
        frames.add(booleanEntry(DiscoDetectionRegistryKeys.UNPROTECTED_FRAME_ENABLED, "Unprotected frame on protected network", organizationId, tenantId));
        frames.add(booleanEntry(DiscoDetectionRegistryKeys.UNPROTECTED_FRAME_IGNORE_MISSING_STATE, "Unprotected frame: Ignore reason codes 6 and 7", organizationId, tenantId));
        frames.add(booleanEntry(DiscoDetectionRegistryKeys.MIRRORED_FRAMES_ENABLED, "Frames in both directions", organizationId, tenantId));
        frames.add(booleanEntry(DiscoDetectionRegistryKeys.REPEATED_FRAMES_ENABLED, "Repeated transmissions", organizationId, tenantId));
        frames.add(booleanEntry(DiscoDetectionRegistryKeys.REPEATED_FRAMES_IGNORE_MISSING_STATE, "Repeated transmissions: Ignore reason codes 6 and 7", organizationId, tenantId));
        // Number settings are read with intValue, so these keys must hold integer values.
        // setConfiguration enforces this for keys with a numeric default.
        frames.add(numberEntry(DiscoDetectionRegistryKeys.REPEATED_FRAMES_MINIMUM_SEQUENCE_NUMBERS, "Repeated transmissions: Minimum sequence numbers within ten seconds", organizationId, tenantId));
        frames.add(numberEntry(DiscoDetectionRegistryKeys.REPEATED_FRAMES_MINIMUM_FRAMES, "Repeated transmissions: Minimum frames within ten seconds, without retransmissions", organizationId, tenantId));
        frames.add(booleanEntry(DiscoDetectionRegistryKeys.SIGNAL_MISMATCH_ENABLED, "Signal strength mismatch", organizationId, tenantId));
        frames.add(numberEntry(DiscoDetectionRegistryKeys.SIGNAL_MISMATCH_MINIMUM_DIFFERENCE, "Signal strength mismatch: Minimum distance from the range of the beacons of the access point (dB)", organizationId, tenantId));

        // Settings for frames of connecting clients: authentication flood, EAPOL flood and EAP
        // failure thresholds.
        List<ConfigurationEntryResponse> connections = Lists.newArrayList();
        connections.add(booleanEntry(DiscoDetectionRegistryKeys.AUTHENTICATION_FLOOD_ENABLED, "Authentication flood", organizationId, tenantId));
        connections.add(numberEntry(DiscoDetectionRegistryKeys.AUTHENTICATION_FLOOD_MINIMUM_TRANSMITTERS, "Authentication flood: Minimum transmitters per minute", organizationId, tenantId));
        connections.add(booleanEntry(DiscoDetectionRegistryKeys.EAPOL_FLOOD_ENABLED, "EAPOL flood", organizationId, tenantId));
        connections.add(numberEntry(DiscoDetectionRegistryKeys.EAPOL_FLOOD_MINIMUM_FRAMES, "EAPOL flood: Minimum frames per minute", organizationId, tenantId));
        connections.add(booleanEntry(DiscoDetectionRegistryKeys.EAP_FAILURE_ENABLED, "Unexpected EAP failure", organizationId, tenantId));
        connections.add(numberEntry(DiscoDetectionRegistryKeys.EAP_FAILURE_MINIMUM_FAILURES, "Unexpected EAP failure: Minimum failures per minute on networks that use EAP", organizationId, tenantId));

        return Response.ok(DiscoDetectionConfigurationResponse.create(general, frames, connections)).build();
    }

    /**
     * Applies a partial settings change for the tenant. Every entry is validated before any value
     * is written.
     */
    @PUT
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = {MANAGE_PERMISSION})
    @Path("/organization/{organization_id}/tenant/{tenant_id}/configuration")
    @Operation(
            operationId = "updateDiscoAnomalyDetectionConfiguration",
            summary = "Update the disconnection anomaly detection configuration of a tenant",
            description = "Updates one or more detection settings of the tenant. Accepted keys are the keys "
                    + "returned by the configuration endpoint. A change applies from the next detection run, "
                    + "which looks at the last five minutes again, and does not touch recorded anomalies. "
                    + "Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Configuration updated.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.",
                    content = @Content),
            @ApiResponse(responseCode = "422", description = "The change is empty, contains a key that is not part of the "
                    + "detection configuration, or a value violates the constraints of its configuration key.", content = @Content)
    })
    public Response setConfiguration(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @RequestBody(description = "Map of configuration keys and their new values, wrapped in a change field.", required = true, content = @Content(mediaType = MediaType.APPLICATION_JSON))
            @Valid GenericConfigurationUpdateRequest req
    ) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // An empty change map is rejected with 422 before validation, so a no-op request is never
        // treated as a success.
        if (req == null || req.change().isEmpty()) {
            return Response.status(422).build();
        }

        // The validator accepts only keys listed in DiscoDetectionRegistryKeys.ALL and checks
        // their constraints. An empty Optional means some entry failed, and the whole request is
        // rejected.
        Optional<List<RegistryChangeValidator.Change>> changes = RegistryChangeValidator.allowing(DiscoDetectionRegistryKeys.ALL).validate(req.change());
        if (changes.isEmpty()) {
            return Response.status(422).build();
        }

        // Keys with a numeric default are thresholds and only accept one to six digits.
        for (RegistryChangeValidator.Change c : changes.get()) {
            // A key counts as a threshold when its default is an optional minus sign followed by
            // digits. For example, a default of "5" makes it a threshold, while "true" does not.
            // Keys without a default compare against "" and never match.
            boolean isThreshold = Arrays.stream(DiscoDetectionRegistryKeys.ALL)
                    .anyMatch(key -> key.key().equals(c.key()) && key.defaultValue().orElse("").matches("-?\\d+"));
            // Threshold values must be one to six plain digits. "0" and "999999" pass, while "-1",
            // "1000000", "1.5" and "" are rejected with 422.
            if (isThreshold && !c.value().matches("\\d{1,6}")) {
                return Response.status(422).build();
            }
        }

        // Writes happen only after both validation passes. A request with one bad entry therefore
        // changes nothing.
        for (RegistryChangeValidator.Change c : changes.get()) {
            tormera.getDatabaseCoreRegistry().setValue(c.key(), c.value(), organizationId, tenantId);
        }

        return Response.ok().build();
    }

    /**
     * Converts one anomaly into its response form. It fills in the tap name from the per-request
     * cache, names each reason code, links the first monitored network of the BSSID, and resolves
     * the BSSID and client MACs against the passed tap list.
     */
    private DiscoAnomalyDetailsResponse toResponse(DiscoAnomalies.Anomaly anomaly, List<UUID> tapUuids,
                                                   Map<UUID, String> tapNames,
                                                   Map<String, List<MonitoredSSID>> monitored,
                                                   UUID organizationId, UUID tenantId) {
        // An unknown tap maps to a null name, and HashMap.computeIfAbsent does not store null
        // results. Such a tap is therefore looked up again for each of its anomalies.
        String tapName = tapNames.computeIfAbsent(anomaly.tapUuid(), uuid -> tormera.getTapManager()
                .findTap(uuid).map(Tap::name).orElse(null));

        List<DiscoAnomalyReasonCodeResponse> reasonCodes = Lists.newArrayList();
        // Each numeric reason code is paired with the name from Dot11ReasonCodes.name, in the
        // order the anomaly stores them.
        for (Integer code : anomaly.reasonCodes()) {
            reasonCodes.add(DiscoAnomalyReasonCodeResponse.create(code, Dot11ReasonCodes.name(code)));
        }

        // When several monitored networks share the BSSID, only the first in the list is linked. A
        // BSSID absent from the map gives null network fields.
        List<MonitoredSSID> networks = monitored.get(anomaly.bssid());
        MonitoredSSID network = networks == null ? null : networks.get(0);

        // The active flag is true when the anomaly was last seen less than 15 minutes before the
        // server's current time. For example, last seen 10 minutes ago means active and 20 minutes
        // ago means not. A null client stays null instead of becoming a MAC response.
        return DiscoAnomalyDetailsResponse.create(
                anomaly.uuid(),
                anomaly.tapUuid(),
                tapName,
                anomaly.type().name(),
                anomaly.type().getTitle(),
                buildMacResponse(anomaly.bssid(), tapUuids, organizationId, tenantId),
                anomaly.client() == null ? null : buildMacResponse(anomaly.client(), tapUuids, organizationId, tenantId),
                anomaly.firstSeen(),
                anomaly.lastSeen(),
                anomaly.lastSeen().isAfter(DateTime.now().minusMinutes(DiscoAnomalyDetector.MERGE_GAP_MINUTES)),
                anomaly.frameCount(),
                anomaly.framesFromBssid(),
                anomaly.peak(),
                anomaly.threshold(),
                anomaly.signalStrength(),
                anomaly.referenceSignalStrength(),
                reasonCodes,
                anomaly.frameTypes(),
                anomaly.sampleClients(),
                network == null ? null : network.uuid(),
                network == null ? null : network.ssid()
        );
    }

    /**
     * Builds a BOOLEAN settings entry from the tenant's current value as read by the service. The
     * default and constraints come from the registry key, with null and an empty list when absent.
     */
    private ConfigurationEntryResponse booleanEntry(RegistryKey key, String title, UUID organizationId, UUID tenantId) {
        return ConfigurationEntryResponse.create(
                key.key(),
                title,
                tormera.getDot11().discoAnomalies().booleanValue(key, organizationId, tenantId),
                ConfigurationEntryValueType.BOOLEAN,
                key.defaultValue().orElse(null),
                key.requiresRestart(),
                key.constraints().orElse(Collections.emptyList()),
                null
        );
    }

    /**
     * Same as booleanEntry, except that the current value is read as an integer and the entry is
     * typed NUMBER, so the interface shows a numeric input.
     */
    private ConfigurationEntryResponse numberEntry(RegistryKey key, String title, UUID organizationId, UUID tenantId) {
        return ConfigurationEntryResponse.create(
                key.key(),
                title,
                tormera.getDot11().discoAnomalies().intValue(key, organizationId, tenantId),
                ConfigurationEntryValueType.NUMBER,
                key.defaultValue().orElse(null),
                key.requiresRestart(),
                key.constraints().orElse(Collections.emptyList()),
                null
        );
    }

}
