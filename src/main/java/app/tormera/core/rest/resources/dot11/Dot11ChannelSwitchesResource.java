/*
 * Serves the JSON endpoints for channel switch announcements that taps recorded: time histograms,
 * paginated lists, anomaly summaries, deletion, burst threshold simulation, monitor histograms,
 * signal strength comparisons and the alert settings of a tenant. Most handlers take the same
 * path. They read the user from the security context, parse time range, filters and tap selection,
 * check access to a tenant or monitored network, validate sorting and paging, then call the Dot11
 * service from tormera and wrap its rows in response objects. Announcement rows pass through
 * buildResponses, which caches tap names and MAC metadata for the length of one call. Sorting
 * strings go through parseOrder or parseHistogramOrder, and a null result from either becomes a
 * 400. Alert settings are read through ChannelSwitchAlertConfiguration and written as registry
 * values scoped to organization and tenant.
 */
package app.tormera.core.rest.resources.dot11;

import app.tormera.core.database.OrderDirection;
import app.tormera.core.database.generic.TwoColumnHistogramOrderColumn;
import app.tormera.core.dot11.Dot11;
import app.tormera.core.dot11.channelswitches.ChannelSwitchAlertConfiguration;
import app.tormera.core.dot11.channelswitches.ChannelSwitchAlertRegistryKeys;
import app.tormera.core.dot11.channelswitches.ChannelSwitchMonitorRule;
import app.tormera.core.dot11.db.ChannelSwitchChannelCount;
import app.tormera.core.dot11.db.ChannelSwitchEntry;
import app.tormera.core.dot11.db.ChannelSwitchHistogramEntry;
import app.tormera.core.dot11.db.Dot11MacFrameCount;
import app.tormera.core.dot11.db.monitoring.MonitoredBSSID;
import app.tormera.core.dot11.db.monitoring.MonitoredSSID;
import app.tormera.core.dot11.signal.FrameSource;
import app.tormera.core.registry.RegistryChangeValidator;
import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.core.rest.requests.GenericConfigurationUpdateRequest;
import app.tormera.core.rest.requests.IdListRequest;
import app.tormera.core.rest.responses.dot11.Dot11MacLinkMetadataResponse;
import app.tormera.core.rest.responses.dot11.channelswitches.ChannelSwitchAlertConfigurationResponse;
import app.tormera.core.rest.responses.dot11.channelswitches.ChannelSwitchAnomalyHistogramValueResponse;
import app.tormera.core.rest.responses.dot11.channelswitches.ChannelSwitchAnomalyListResponse;
import app.tormera.core.rest.responses.dot11.channelswitches.ChannelSwitchAnomalyTypeCountResponse;
import app.tormera.core.rest.responses.dot11.channelswitches.ChannelSwitchDetailsResponse;
import app.tormera.core.rest.responses.dot11.channelswitches.ChannelSwitchHistogramValueResponse;
import app.tormera.core.rest.responses.dot11.channelswitches.ChannelSwitchListResponse;
import app.tormera.core.rest.responses.dot11.channelswitches.ChannelSwitchMonitorHistogramResponse;
import app.tormera.core.rest.responses.dot11.channelswitches.ChannelSwitchMonitorHistogramValueResponse;
import app.tormera.core.rest.responses.dot11.signal.FrameSignalAnalysisResponse;
import app.tormera.core.rest.responses.dot11.signal.FrameSignalChartsResponse;
import app.tormera.core.rest.responses.dot11.signal.FrameSignalTransmitterListResponse;
import app.tormera.core.rest.responses.shared.HistogramValueStructureResponse;
import app.tormera.core.rest.responses.shared.HistogramValueType;
import app.tormera.core.rest.responses.shared.TwoColumnTableHistogramResponse;
import app.tormera.core.rest.responses.shared.TwoColumnTableHistogramValueResponse;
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

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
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

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Every endpoint lives under /api/dot11/channelswitches and returns JSON. Methods that need the
 * dot11_monitoring_manage feature permission declare their own RESTSecured annotation with it, and
 * the others carry only this class-level one. Helpers this class calls without defining them, such
 * as getAuthenticatedUser, parseAndValidateTapIds, resolveBssids, tapsOfTenant,
 * passedTenantDataAccessible, entityAccessible, buildMacResponse and the shared signal methods,
 * come from Dot11BssidScopedResource or its ancestors, as does the tormera field.
 */
@Path("/api/dot11/channelswitches")
@Produces(MediaType.APPLICATION_JSON)
@RESTSecured(PermissionLevel.ANY)
@Tag(name = "Channel Switch Announcements", description = "Access points announce a change of channel to their clients in beacons, probe responses and action frames. Forged announcements move or disconnect clients of " +
        "networks that protect their management frames. These endpoints show the announcements your taps recorded, the anomalies Tormera found in them and whether the access point " +
        "followed its announcement.")
public class Dot11ChannelSwitchesResource extends Dot11BssidScopedResource {

    /**
     * These parameter descriptions are used inside annotation attributes, so they must stay
     * compile-time constants, meaning static final Strings with literal initializers. A computed
     * value here would stop the annotations from compiling.
     */
    private static final String TIME_RANGE_DESCRIPTION = "Time range selector. Accepts the same format as the web interface time range picker.";
    private static final String FILTERS_DESCRIPTION = "JSON encoded filter definition as produced by the web interface filter builder.";
    /**
     * TAPS_DESCRIPTION goes on endpoints that read the taps parameter through
     * parseAndValidateTapIds or tapsOfTenant. The network-scoped endpoints use
     * NETWORK_TAPS_DESCRIPTION instead, because networkTaps below treats a missing, empty or "*"
     * value as every accessible tap of the network.
     */
    private static final String TAPS_DESCRIPTION = "Comma separated list of tap UUIDs to include. Use * for all taps the user can access. Without the parameter, no taps are selected and the result is empty.";
    /**
     * These two texts describe the two inputs that every caller of resolveBssids passes together.
     * The rule that a network wins over the BSSID list is decided inside resolveBssids, not in
     * this class, so the text has to follow that helper.
     */
    private static final String BSSIDS_DESCRIPTION = "Comma separated list of BSSIDs. Narrows the result to announcements of these BSSIDs. Ignored if a monitored network is passed.";
    private static final String MONITORED_NETWORK_DESCRIPTION = "UUID of a monitored network. Narrows the result to announcements of all BSSIDs of that network.";
    private static final String NETWORK_TAPS_DESCRIPTION = "Comma separated list of tap UUIDs to include. Omit for all taps of the network the user can access.";
    /**
     * Only deleteFiltered uses this. Its anomalies_only parameter is a primitive boolean, so when
     * it is absent JAX-RS supplies false and every matching announcement is deleted, not just the
     * anomalous ones.
     */
    private static final String ANOMALIES_ONLY_DESCRIPTION = "Only announcements that have at least one anomaly or were not followed.";

    /**
     * This is the upper bound for the limit of every paginated list in this class and for the
     * number of IDs in one bulk delete. A limit of exactly 250 passes and 251 gets a 400. Because
     * it is a constant expression it can be concatenated into annotation strings. The signal
     * endpoints do not read it, since they forward paging to the shared signal helpers unchanged.
     */
    private static final int MAX_PAGE_SIZE = 250;

    /**
     * Builds a frame count histogram over time. It takes no organization or tenant parameter and
     * makes no passedTenantDataAccessible call. The rows are selected only by the taps that
     * parseAndValidateTapIds returns, the time range, the filters and the BSSID selection.
     */
    @GET
    @Path("/histogram")
    @Operation(
            operationId = "findChannelSwitchHistogram",
            summary = "Get channel switch announcement histogram",
            description = "Returns an object keyed by bucket timestamp with the number of frames that announced a channel switch in each bucket " +
                    "and how many of them were part of an announcement with anomalies. Narrow the result with filters, a set of BSSIDs, or the " +
                    "BSSIDs of a monitored network. A monitored network takes precedence over the BSSID list."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Histogram found. The response is an object keyed by bucket timestamp.",
                    content = @Content(schema = @Schema(implementation = Object.class))),
            @ApiResponse(responseCode = "401", description = "The monitored network is not accessible by the calling user.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Monitored network not found.", content = @Content)
    })
    public Response histogram(@Parameter(hidden = true) @Context final SecurityContext sc,
                              @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                              @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") final String filtersParameter,
                              @Parameter(description = TAPS_DESCRIPTION) @QueryParam("taps") final String taps,
                              @Parameter(description = BSSIDS_DESCRIPTION) @QueryParam("bssids") @Nullable final String bssidsParam,
                              @Parameter(description = MONITORED_NETWORK_DESCRIPTION) @QueryParam("monitored_network_id") @Nullable final UUID monitoredNetworkId) {
        final AuthenticatedUser authenticatedUser = getAuthenticatedUser(sc);
        // All four inputs are parsed before the BSSID check that can return early. Whatever these
        // parse helpers do with malformed input therefore happens before any monitored network is
        // looked up.
        final List<UUID> tapUuids = parseAndValidateTapIds(authenticatedUser, tormera, taps);
        final TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        final Filters filters = parseFilters(filtersParameter, sc);
        // The bucketing is derived from the time range alone and handed to the query. The bucket
        // keys in the response therefore follow the size this configuration picks, not anything
        // the client asks for.
        final Bucketing.BucketingConfiguration bucketing = Bucketing.getConfig(timeRange);

        // resolveBssids returns either an error response or a BSSID selection. A non-null error is
        // returned unchanged, which is how the documented 401 and 404 cases for a monitored
        // network end the request. Otherwise bssids() is passed to the query exactly as the helper
        // built it, including when neither input was given.
        final BssidSelection bssids = resolveBssids(authenticatedUser, bssidsParam, monitoredNetworkId);
        if (bssids.error() != null) {
            return bssids.error();
        }

        // A TreeMap keyed by DateTime orders the buckets by instant, so the JSON object lists them
        // chronologically whatever order the query returns. If two rows had the same bucket, the
        // later put would replace the earlier one.
        final Map<DateTime, ChannelSwitchHistogramValueResponse> response = Maps.newTreeMap();
        for (ChannelSwitchHistogramEntry h : tormera.getDot11().getChannelSwitchHistogram(timeRange, bucketing, tapUuids, filters, bssids.bssids())) {
            // Each value repeats its bucket timestamp next to the total and the anomalous frame
            // counts, so an entry still carries its time when read on its own.
            response.put(h.bucket(), ChannelSwitchHistogramValueResponse.create(h.bucket(), h.frameCount(), h.anomalousFrameCount()));
        }

        return Response.ok(response).build();
    }

    /**
     * Returns a paginated list of announcements together with a total. The steps run in a fixed
     * order: parse the inputs, check tenant access (404), validate sort and paging (400), resolve
     * the BSSID selection (its own error), then count and fetch. The organization and tenant drive
     * the access check and the MAC metadata of each row. The rows themselves are selected by taps,
     * time, filters and BSSIDs.
     */
    @GET
    @Path("/announcements")
    @Operation(
            operationId = "findChannelSwitches",
            summary = "List channel switch announcements",
            description = "Returns the recorded channel switch announcements. Taps aggregate frames that share BSSID, frame type, switch mode, announced " +
                    "channel and the channel they were recorded on within a report interval into one record with a frame count. The outcome is empty " +
                    "until Tormera judged it, which takes about six minutes. Sorts by time descending unless you pass a sorting column and direction."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Announcements found.",
                    content = @Content(schema = @Schema(implementation = ChannelSwitchListResponse.class))),
            @ApiResponse(responseCode = "400", description = "Unknown sorting column or direction, or page size above " + MAX_PAGE_SIZE + ".", content = @Content),
            @ApiResponse(responseCode = "401", description = "The monitored network is not accessible by the calling user.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization, tenant or monitored network not found, or not accessible by the calling user.", content = @Content)
    })
    public Response announcements(@Parameter(hidden = true) @Context final SecurityContext sc,
                                  @Parameter(description = "Organization UUID.") @QueryParam("organization_id") final UUID organizationId,
                                  @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") final UUID tenantId,
                                  @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                                  @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") final String filtersParameter,
                                  @Parameter(description = TAPS_DESCRIPTION) @QueryParam("taps") final String taps,
                                  @Parameter(description = BSSIDS_DESCRIPTION) @QueryParam("bssids") @Nullable final String bssidsParam,
                                  @Parameter(description = MONITORED_NETWORK_DESCRIPTION) @QueryParam("monitored_network_id") @Nullable final UUID monitoredNetworkId,
                                  @Parameter(description = "Sorting column. Omit to sort by time.") @QueryParam("order_column") @Nullable final String orderColumnParam,
                                  @Parameter(description = "Sorting direction, ASC or DESC.") @QueryParam("order_direction") @Nullable final String orderDirectionParam,
                                  @Parameter(description = "Page size. Cannot exceed " + MAX_PAGE_SIZE + ".") @QueryParam("limit") final int limit,
                                  @Parameter(description = "Page offset.") @QueryParam("offset") final int offset) {
        final AuthenticatedUser authenticatedUser = getAuthenticatedUser(sc);
        final List<UUID> tapUuids = parseAndValidateTapIds(authenticatedUser, tormera, taps);
        final TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        final Filters filters = parseFilters(filtersParameter, sc);

        // The response is the same 404 whether the tenant does not exist or the user may not
        // access it. This check runs after parsing, so parse failures come first here. The
        // tenant-scoped delete and anomaly endpoints do it the other way round.
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // parseOrder returns null only for an unknown column or direction. A missing value falls
        // back to CREATED_AT DESC. Limit and offset are primitive ints, so when omitted they
        // arrive as 0. Zero passes both checks, and a negative value or a limit above 250 is
        // rejected.
        final ChannelSwitchOrder order = parseOrder(orderColumnParam, orderDirectionParam);
        if (order == null || limit < 0 || limit > MAX_PAGE_SIZE || offset < 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // The BSSID selection is resolved after the cheap parameter checks. A request with bad
        // paging therefore answers 400 without resolving the monitored network.
        final BssidSelection bssids = resolveBssids(authenticatedUser, bssidsParam, monitoredNetworkId);
        if (bssids.error() != null) {
            return bssids.error();
        }

        // The total is counted with the same time range, filters, BSSIDs and taps as the page
        // query, but without limit, offset and order. A client can divide it by the page size to
        // get the number of pages.
        final long total = tormera.getDot11().countChannelSwitches(timeRange, filters, bssids.bssids(), tapUuids);
        final List<ChannelSwitchEntry> announcements = tormera.getDot11().findChannelSwitches(
                timeRange, filters, bssids.bssids(), limit, offset, order.column(), order.direction(), tapUuids
        );

        // The list goes through the four-argument buildResponses, which passes an empty
        // monitored-network map. Every entry here therefore has a null network UUID and SSID, and
        // only findOne fills those fields.
        return Response.ok(ChannelSwitchListResponse.create(total, buildResponses(announcements, tapUuids, organizationId, tenantId))).build();
    }

    /**
     * Deletes announcements by ID in bulk. The service receives every tap of the path tenant that
     * the user can access, so IDs recorded by other taps are left alone. The count the delete
     * returns is ignored, and the answer is 200 even when no ID matched.
     */
    @PUT
    @Path("/announcements/organization/{organization_id}/tenant/{tenant_id}/many/delete")
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = "dot11_monitoring_manage")
    @Operation(
            operationId = "deleteChannelSwitches",
            summary = "Delete multiple channel switch announcements",
            description = "Deletes every announcement in the list that a tap of the tenant that the calling user can access recorded. Other IDs " +
                    "are skipped. At most " + MAX_PAGE_SIZE + " IDs per call. Alerts the announcements raised stay. The frames of a deleted announcement " +
                    "count as beacons of its access point again in signal strength comparisons. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Announcements deleted.", content = @Content),
            @ApiResponse(responseCode = "400", description = "Missing request body, an empty entry or more than " + MAX_PAGE_SIZE + " IDs.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.", content = @Content)
    })
    public Response deleteMany(@Parameter(hidden = true) @Context final SecurityContext sc,
                               @Parameter(description = "Organization UUID.") @PathParam("organization_id") final UUID organizationId,
                               @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") final UUID tenantId,
                               @RequestBody(description = "The IDs of the announcements to delete.", required = true,
                                            content = @Content(mediaType = MediaType.APPLICATION_JSON)) final IdListRequest req) {
        // Tenant access is checked before the body. An inaccessible tenant therefore answers 404
        // even when the body is malformed.
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Rejects a missing body, a body without ids, more than 250 IDs, or a null entry. An empty
        // ids list is not rejected and still reaches the delete call. Duplicate IDs are passed on
        // as given.
        if (req == null || req.ids() == null || req.ids().size() > MAX_PAGE_SIZE || req.ids().contains(null)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        tormera.getDot11().deleteChannelSwitches(
                req.ids(), tormera.getTapManager().allTapUUIDsAccessibleByUser(getAuthenticatedUser(sc), organizationId, tenantId)
        );

        return Response.ok().build();
    }

    /**
     * Deletes by query, across all pages, instead of by ID. After the tenant check, the taps
     * parameter is combined with the path tenant by tapsOfTenant. The service then gets the time
     * range, the filters, that tap list and the anomalies_only flag. The answer is 200 with no
     * count.
     */
    @PUT
    @Path("/announcements/organization/{organization_id}/tenant/{tenant_id}/filtered/delete")
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = "dot11_monitoring_manage")
    @Operation(
            operationId = "deleteFilteredChannelSwitches",
            summary = "Delete all matching channel switch announcements",
            description = "Deletes every announcement of the selected taps that was recorded inside the time range and matches the filters, not only " +
                    "the announcements of one page. Alerts the announcements raised stay. The frames of a deleted announcement count as beacons of " +
                    "its access point again in signal strength comparisons. With anomalies_only, only announcements that have an anomaly or were " +
                    "not followed are deleted. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Matching announcements deleted.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.", content = @Content)
    })
    public Response deleteFiltered(@Parameter(hidden = true) @Context final SecurityContext sc,
                                   @Parameter(description = "Organization UUID.") @PathParam("organization_id") final UUID organizationId,
                                   @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") final UUID tenantId,
                                   @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                                   @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") final String filtersParameter,
                                   @Parameter(description = TAPS_DESCRIPTION) @QueryParam("taps") final String taps,
                                   @Parameter(description = ANOMALIES_ONLY_DESCRIPTION) @QueryParam("anomalies_only") final boolean anomaliesOnly) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        final TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        final Filters filters = parseFilters(filtersParameter, sc);
        // The tap list here comes from tapsOfTenant with the taps parameter. deleteMany and delete
        // instead pass every accessible tap of the tenant.
        final List<UUID> tapUuids = tapsOfTenant(getAuthenticatedUser(sc), taps, organizationId, tenantId);

        tormera.getDot11().deleteChannelSwitches(timeRange, filters, tapUuids, anomaliesOnly);

        return Response.ok().build();
    }

    /**
     * Looks up a single announcement. Unlike the list endpoints, it asks discoAnomalies for the
     * tenant's monitored networks keyed by BSSID and hands that map to buildResponses, so the
     * response can carry the network of the BSSID.
     */
    @GET
    @Path("/announcements/show/{id}")
    @Operation(
            operationId = "findChannelSwitch",
            summary = "Get a channel switch announcement",
            description = "Returns one announcement, with the monitored network its BSSID belongs to. It is only found if a tap of the passed " +
                    "tenant that the calling user can access recorded it."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Announcement found.",
                    content = @Content(schema = @Schema(implementation = ChannelSwitchDetailsResponse.class))),
            @ApiResponse(responseCode = "404", description = "Announcement, organization or tenant not found, or not accessible by the calling user.", content = @Content)
    })
    public Response findOne(@Parameter(hidden = true) @Context final SecurityContext sc,
                            @Parameter(description = "Organization UUID.") @QueryParam("organization_id") final UUID organizationId,
                            @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") final UUID tenantId,
                            @Parameter(description = "Announcement ID.") @PathParam("id") long id) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The lookup is limited to every tap of the tenant that the user can access. An ID
        // recorded by a tap outside that list gives the same 404 as an ID that does not exist.
        final List<UUID> tapUuids = tormera.getTapManager().allTapUUIDsAccessibleByUser(getAuthenticatedUser(sc), organizationId, tenantId);
        final Optional<ChannelSwitchEntry> announcement = tormera.getDot11().findChannelSwitch(id, tapUuids);
        if (announcement.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // buildResponses gets a one-element list, and get(0) takes its only result. The same tap
        // list feeds the MAC metadata of the BSSID.
        return Response.ok(buildResponses(List.of(announcement.get()), tapUuids,
                tormera.getDot11().discoAnomalies().monitoredNetworksByBssid(organizationId, tenantId, false), organizationId, tenantId).get(0)).build();
    }

    /**
     * Deletes a single announcement by ID, limited to the accessible taps of the path tenant.
     * Unlike deleteMany it checks the returned count. A count of 0 means no row with that ID on
     * those taps and is answered with 404, so deleting the same ID a second time also gets 404.
     */
    @DELETE
    @Path("/announcements/organization/{organization_id}/tenant/{tenant_id}/show/{id}")
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = "dot11_monitoring_manage")
    @Operation(
            operationId = "deleteChannelSwitch",
            summary = "Delete a channel switch announcement",
            description = "Deletes an announcement. It is only deleted if a tap of the tenant that the calling user can access recorded it. Alerts " +
                    "it raised stay. Its frames count as beacons of its access point again in signal strength comparisons. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Announcement deleted.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Announcement, organization or tenant not found, or not accessible by the calling user.", content = @Content)
    })
    public Response delete(@Parameter(hidden = true) @Context final SecurityContext sc,
                           @Parameter(description = "Organization UUID.") @PathParam("organization_id") final UUID organizationId,
                           @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") final UUID tenantId,
                           @Parameter(description = "Announcement ID.") @PathParam("id") final long id) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        final List<UUID> tapUuids = tormera.getTapManager().allTapUUIDsAccessibleByUser(getAuthenticatedUser(sc), organizationId, tenantId);
        if (tormera.getDot11().deleteChannelSwitches(List.of(id), tapUuids) == 0) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        return Response.ok().build();
    }

    /**
     * Builds the anomaly list from three service calls that share the time range, filters and
     * taps: a total count, counts per anomaly type, and one page of rows. Only the page uses
     * limit, offset and order, so the counts per type always cover the whole range.
     */
    @GET
    @Path("/anomalies")
    @Operation(
            operationId = "findChannelSwitchAnomalies",
            summary = "List channel switch announcements with anomalies",
            description = "Returns the announcements of the time range that have at least one anomaly or were not followed (outcome STAYED or " +
                    "BOTH_CHANNELS), with the number of announcements per anomaly and per such outcome. An announcement with several anomalies " +
                    "counts for each of them. Sorts by time descending unless you pass a sorting column and direction."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Announcements found.",
                    content = @Content(schema = @Schema(implementation = ChannelSwitchAnomalyListResponse.class))),
            @ApiResponse(responseCode = "400", description = "Unknown sorting column or direction, or page size above " + MAX_PAGE_SIZE + ".", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.", content = @Content)
    })
    public Response anomalies(@Parameter(hidden = true) @Context final SecurityContext sc,
                              @Parameter(description = "Organization UUID.") @QueryParam("organization_id") final UUID organizationId,
                              @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") final UUID tenantId,
                              @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                              @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") final String filtersParameter,
                              @Parameter(description = TAPS_DESCRIPTION) @QueryParam("taps") final String taps,
                              @Parameter(description = "Sorting column. Omit to sort by time.") @QueryParam("order_column") @Nullable final String orderColumnParam,
                              @Parameter(description = "Sorting direction, ASC or DESC.") @QueryParam("order_direction") @Nullable final String orderDirectionParam,
                              @Parameter(description = "Page size. Cannot exceed " + MAX_PAGE_SIZE + ".") @QueryParam("limit") final int limit,
                              @Parameter(description = "Page offset.") @QueryParam("offset") final int offset) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // tapsOfTenant builds one tap list from the taps parameter and the tenant. The count, the
        // type counts and the page all use that list, so the three parts of the response describe
        // the same taps.
        final List<UUID> tapUuids = tapsOfTenant(getAuthenticatedUser(sc), taps, organizationId, tenantId);
        final TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        final Filters filters = parseFilters(filtersParameter, sc);

        // This runs after the tenant check. An inaccessible tenant therefore answers 404 even when
        // the sort or paging values are invalid.
        final ChannelSwitchOrder order = parseOrder(orderColumnParam, orderDirectionParam);
        if (order == null || limit < 0 || limit > MAX_PAGE_SIZE || offset < 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        final List<ChannelSwitchAnomalyTypeCountResponse> types = Lists.newArrayList();
        // One response entry is made per returned type count, in service order. An announcement
        // with several anomalies is counted under each type, so the entries can add up to more
        // than the total.
        for (Dot11.ChannelSwitchAnomalyTypeCount count : tormera.getDot11().countChannelSwitchAnomaliesByType(timeRange, filters, tapUuids)) {
            types.add(ChannelSwitchAnomalyTypeCountResponse.create(count.type(), count.announcements()));
        }

        // The total and the page are separate service calls made inside the argument list. Java
        // evaluates arguments left to right, so the count query runs before the type list is used
        // and before the page query.
        return Response.ok(ChannelSwitchAnomalyListResponse.create(
                tormera.getDot11().countChannelSwitchAnomalies(timeRange, filters, tapUuids),
                types,
                buildResponses(tormera.getDot11().findChannelSwitchAnomalies(
                        timeRange, filters, limit, offset, order.column(), order.direction(), tapUuids
                ), tapUuids, organizationId, tenantId)
        )).build();
    }

    /**
     * Merges two bucketed series, counts per type and totals per bucket, into one object keyed by
     * time. Both series use the same bucketing configuration from the same time range, which is
     * what lets their bucket keys be matched by equality below.
     */
    @GET
    @Path("/anomalies/histogram")
    @Operation(
            operationId = "findChannelSwitchAnomaliesHistogram",
            summary = "Get histogram of channel switch announcements with anomalies",
            description = "Returns an object keyed by bucket timestamp with the number of announcements that have at least one anomaly or were " +
                    "not followed, in total and per anomaly or outcome. The bucket size is chosen automatically from the time range."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Histogram found. The response is an object keyed by bucket timestamp.",
                    content = @Content(schema = @Schema(implementation = Object.class))),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.", content = @Content)
    })
    public Response anomaliesHistogram(@Parameter(hidden = true) @Context final SecurityContext sc,
                                       @Parameter(description = "Organization UUID.") @QueryParam("organization_id") final UUID organizationId,
                                       @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") final UUID tenantId,
                                       @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                                       @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") final String filtersParameter,
                                       @Parameter(description = TAPS_DESCRIPTION) @QueryParam("taps") final String taps) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The tenant check runs first and the tap list is built once. Both histogram queries below
        // get the same taps, time range, filters and bucketing.
        final List<UUID> tapUuids = tapsOfTenant(getAuthenticatedUser(sc), taps, organizationId, tenantId);
        final TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        final Filters filters = parseFilters(filtersParameter, sc);
        final Bucketing.BucketingConfiguration bucketing = Bucketing.getConfig(timeRange);

        // Groups the counts per type by bucket. The outer map is only used for lookups. The inner
        // TreeMap sorts anomaly types by name so the JSON is stable. Example: rows (t1, X, 3) and
        // (t1, Y, 1) become t1 -> {X: 3, Y: 1}. A second row with the same bucket and type would
        // overwrite the first.
        final Map<DateTime, Map<String, Long>> types = Maps.newHashMap();
        for (Dot11.ChannelSwitchAnomalyTypeCount count : tormera.getDot11().getChannelSwitchAnomalyTypeHistogram(timeRange, bucketing, filters, tapUuids)) {
            types.computeIfAbsent(count.bucket(), b -> Maps.newTreeMap()).put(count.type(), count.announcements());
        }

        final Map<DateTime, ChannelSwitchAnomalyHistogramValueResponse> response = Maps.newTreeMap();
        // The total series decides which buckets appear. A bucket that has type counts but no
        // total row is dropped. A total bucket with no type rows gets an empty immutable map
        // rather than null.
        for (Dot11.ChannelSwitchAnomalyBucket bucket : tormera.getDot11().getChannelSwitchAnomalyHistogram(timeRange, bucketing, filters, tapUuids)) {
            response.put(bucket.bucket(), ChannelSwitchAnomalyHistogramValueResponse.create(
                    bucket.bucket(), bucket.announcements(), types.getOrDefault(bucket.bucket(), Map.of())
            ));
        }

        return Response.ok(response).build();
    }

    /**
     * Replays the burst threshold rule for one monitored network over recorded data without
     * changing its stored configuration. The organization and tenant come from the stored network,
     * not from request parameters, and they scope both the tap list and the MAC metadata.
     */
    @GET
    @Path("/simulation")
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = "dot11_monitoring_manage")
    @Operation(
            operationId = "simulateChannelSwitchMonitor",
            summary = "Simulate the channel switch monitor",
            description = "Returns the recorded announcements in beacons of BSSIDs of a monitored network that are at or above the passed burst " +
                    "threshold. The channel switch monitor also alerts on anomalies and on announcements that were not followed, which no threshold " +
                    "changes and which are not part of the simulation. Reads the passed taps, or all taps of the network that the calling user can " +
                    "access. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Simulation completed.",
                    content = @Content(schema = @Schema(implementation = ChannelSwitchListResponse.class))),
            @ApiResponse(responseCode = "400", description = "Burst threshold outside of 10 to 1000, unknown sorting column or direction, or page size above " + MAX_PAGE_SIZE + ".", content = @Content),
            @ApiResponse(responseCode = "404", description = "Monitored network not found or not accessible by the calling user.", content = @Content)
    })
    public Response simulation(@Parameter(hidden = true) @Context final SecurityContext sc,
                               @Parameter(description = "Monitored network UUID.") @QueryParam("monitored_network_id") @NotNull final UUID monitoredNetworkId,
                               @Parameter(description = "Burst threshold in frames per second, 10 to 1000.") @QueryParam("burst_threshold") final int burstThreshold,
                               @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                               @Parameter(description = NETWORK_TAPS_DESCRIPTION) @QueryParam("taps") @Nullable final String taps,
                               @Parameter(description = "Sorting column. Omit to sort by time.") @QueryParam("order_column") @Nullable final String orderColumnParam,
                               @Parameter(description = "Sorting direction, ASC or DESC.") @QueryParam("order_direction") @Nullable final String orderDirectionParam,
                               @Parameter(description = "Page size. Cannot exceed " + MAX_PAGE_SIZE + ".") @QueryParam("limit") final int limit,
                               @Parameter(description = "Page offset.") @QueryParam("offset") final int offset) {
        final AuthenticatedUser authenticatedUser = getAuthenticatedUser(sc);
        // The time range is parsed before the network is looked up, and the bucketless list query
        // below uses it as is.
        final TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);

        // The network is looked up and access-checked before the parameters are validated. An
        // unknown or inaccessible network therefore answers 404 even when burst_threshold or
        // paging is invalid, and the two 404 cases look the same.
        final Optional<MonitoredSSID> network = tormera.getDot11().findMonitoredSSID(monitoredNetworkId);
        if (network.isEmpty() || !entityAccessible(authenticatedUser, network.get())) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        final ChannelSwitchOrder order = parseOrder(orderColumnParam, orderDirectionParam);
        // The threshold bounds are inclusive: 10 and 1000 pass, 9 and 1001 get 400.
        // burst_threshold is a primitive int, so a missing value arrives as 0 and is rejected.
        if (order == null || limit < 0 || limit > MAX_PAGE_SIZE || offset < 0 || burstThreshold < 10 || burstThreshold > 1000) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // The taps and the BSSIDs are both derived from the stored network. The same tap list
        // drives the count, the page and the MAC metadata of each row.
        final List<UUID> tapUuids = networkTaps(authenticatedUser, network.get(), taps);
        final List<String> bssids = monitoredBssids(network.get());

        // The count and the page use the same threshold, BSSIDs and taps. Only the page takes
        // limit, offset and order, so the total describes every row that passes the threshold.
        final long total = tormera.getDot11().countChannelSwitchesAtBurstThreshold(timeRange, bssids, burstThreshold, tapUuids);
        final List<ChannelSwitchEntry> announcements = tormera.getDot11().findChannelSwitchesAtBurstThreshold(
                timeRange, bssids, burstThreshold, limit, offset, order.column(), order.direction(), tapUuids
        );

        return Response.ok(ChannelSwitchListResponse.create(
                total, buildResponses(announcements, tapUuids, network.get().organizationId(), network.get().tenantId())
        )).build();
    }

    /**
     * Checks the threshold itself because highlightedHistogram treats any non-null threshold as a
     * simulation and does no range check. The check runs before the network lookup, so a bad
     * threshold gets 400 here even for an unknown network. That is the reverse of the order in
     * simulation.
     */
    @GET
    @Path("/simulation/histogram")
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = "dot11_monitoring_manage")
    @Operation(
            operationId = "simulateChannelSwitchMonitorHistogram",
            summary = "Get histogram of a channel switch monitor simulation",
            description = "Returns the number of frames that announced a channel switch for BSSIDs of a monitored network per bucket, and how many " +
                    "of them belong to announcements in beacons at or above the passed burst threshold. Reads the passed taps, or all taps of the " +
                    "network that the calling user can access. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Simulation completed.",
                    content = @Content(schema = @Schema(implementation = ChannelSwitchMonitorHistogramResponse.class))),
            @ApiResponse(responseCode = "400", description = "Burst threshold outside of 10 to 1000.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Monitored network not found or not accessible by the calling user.", content = @Content)
    })
    public Response simulationHistogram(@Parameter(hidden = true) @Context final SecurityContext sc,
                                        @Parameter(description = "Monitored network UUID.") @QueryParam("monitored_network_id") @NotNull final UUID monitoredNetworkId,
                                        @Parameter(description = "Burst threshold in frames per second, 10 to 1000.") @QueryParam("burst_threshold") final int burstThreshold,
                                        @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                                        @Parameter(description = NETWORK_TAPS_DESCRIPTION) @QueryParam("taps") @Nullable final String taps) {
        if (burstThreshold < 10 || burstThreshold > 1000) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        return highlightedHistogram(sc, monitoredNetworkId, burstThreshold, timeRangeParameter, taps);
    }

    /**
     * Passes null as the threshold, so highlightedHistogram uses the network's stored burst
     * threshold and disabled rules instead of a simulated value.
     */
    @GET
    @Path("/monitor/histogram")
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = "dot11_monitoring_manage")
    @Operation(
            operationId = "findChannelSwitchMonitorHistogram",
            summary = "Get histogram of the channel switch monitor",
            description = "Returns the number of frames that announced a channel switch for BSSIDs of a monitored network per bucket, and how many " +
                    "of them belong to announcements the channel switch monitor of the network alerts on: with an alerting anomaly, in beacons at " +
                    "or above the burst threshold of the network, or not followed by the access point. Detection methods that are disabled for the " +
                    "network do not count. Reads the passed taps, or all taps of the network that the calling user can access. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Histogram found.",
                    content = @Content(schema = @Schema(implementation = ChannelSwitchMonitorHistogramResponse.class))),
            @ApiResponse(responseCode = "404", description = "Monitored network not found or not accessible by the calling user.", content = @Content)
    })
    public Response monitorHistogram(@Parameter(hidden = true) @Context final SecurityContext sc,
                                     @Parameter(description = "Monitored network UUID.") @QueryParam("monitored_network_id") @NotNull final UUID monitoredNetworkId,
                                     @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                                     @Parameter(description = NETWORK_TAPS_DESCRIPTION) @QueryParam("taps") @Nullable final String taps) {
        return highlightedHistogram(sc, monitoredNetworkId, null, timeRangeParameter, taps);
    }

    /**
     * Shared body of the simulation and monitor histograms. A null threshold runs the monitor
     * histogram with the network's own burst threshold and its disabled rules parsed by
     * ChannelSwitchMonitorRule.parse. Any value runs the simulation histogram with that threshold
     * alone. Both branches return the same bucket type with a total frame count and a highlighted
     * frame count.
     */
    private Response highlightedHistogram(final SecurityContext sc,
                                          final UUID monitoredNetworkId,
                                          @Nullable final Integer simulatedBurstThreshold,
                                          final String timeRangeParameter,
                                          @Nullable final String taps) {
        final AuthenticatedUser authenticatedUser = getAuthenticatedUser(sc);
        final TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        final Bucketing.BucketingConfiguration bucketing = Bucketing.getConfig(timeRange);

        // This is the same lookup and access check as in simulation. Here it runs after the
        // bucketing is chosen but before any query, so an unknown network costs no database read
        // beyond the lookup.
        final Optional<MonitoredSSID> network = tormera.getDot11().findMonitoredSSID(monitoredNetworkId);
        if (network.isEmpty() || !entityAccessible(authenticatedUser, network.get())) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The BSSIDs and taps are derived from the stored network exactly as in simulation, so the
        // list and the histogram of a simulation describe the same data.
        final List<String> bssids = monitoredBssids(network.get());
        final List<UUID> tapUuids = networkTaps(authenticatedUser, network.get(), taps);

        final List<Dot11.HighlightedChannelSwitchBucket> histogram = simulatedBurstThreshold == null
                ? tormera.getDot11().getChannelSwitchMonitorHistogram(
                        timeRange,
                        bucketing,
                        bssids,
                        network.get().detectionConfigChannelSwitchBurstThreshold(),
                        ChannelSwitchMonitorRule.parse(network.get().detectionConfigChannelSwitchDisabledRules()),
                        tapUuids
                )
                : tormera.getDot11().getChannelSwitchSimulationHistogram(timeRange, bucketing, bssids, simulatedBurstThreshold, tapUuids);

        // The TreeMap keeps the buckets in time order for the JSON object. A repeated bucket would
        // keep only the last row.
        final Map<DateTime, ChannelSwitchMonitorHistogramValueResponse> buckets = Maps.newTreeMap();
        for (Dot11.HighlightedChannelSwitchBucket b : histogram) {
            buckets.put(b.bucket(), ChannelSwitchMonitorHistogramValueResponse.create(b.bucket(), b.frameCount(), b.highlightedFrameCount()));
        }

        // The bucket size in milliseconds is sent with the buckets so a client knows how wide each
        // bucket is for the chosen time range.
        return Response.ok(ChannelSwitchMonitorHistogramResponse.create(bucketing.bucketSizeMs(), buckets)).build();
    }

    /**
     * Builds the tap list for a network-scoped request. The base list is every tap of the
     * network's organization and tenant that the user can access. A null, empty or "*" value
     * returns that list unchanged. Otherwise each parsed tap is kept only if it is in the base
     * list, in parsed order. Example: with base [A, B], taps=A,C gives [A] and taps=C gives an
     * empty list.
     */
    private List<UUID> networkTaps(final AuthenticatedUser authenticatedUser, final MonitoredSSID network, @Nullable final String taps) {
        final List<UUID> networkTaps = tormera.getTapManager()
                .allTapUUIDsAccessibleByUser(authenticatedUser, network.organizationId(), network.tenantId());

        if (taps == null || taps.isEmpty() || taps.equals("*")) {
            return networkTaps;
        }

        return parseAndValidateTapIds(authenticatedUser, tormera, taps).stream()
                .filter(networkTaps::contains)
                .toList();
    }

    /**
     * Maps the monitored BSSIDs of the network to their address strings. A network with no BSSIDs
     * gives an empty list, which the queries receive as is.
     */
    private List<String> monitoredBssids(final MonitoredSSID network) {
        return tormera.getDot11().findMonitoredBSSIDsOfMonitoredNetwork(network.id()).stream()
                .map(MonitoredBSSID::bssid)
                .toList();
    }

    /**
     * Overload used by the list endpoints. Its empty immutable map matches no BSSID, so both
     * network fields of every entry stay null.
     */
    private List<ChannelSwitchDetailsResponse> buildResponses(final List<ChannelSwitchEntry> entries,
                                                              final List<UUID> tapUuids,
                                                              final UUID organizationId,
                                                              final UUID tenantId) {
        return buildResponses(entries, tapUuids, Map.of(), organizationId, tenantId);
    }

    /**
     * Turns announcement rows into detail responses, keeping the input order. Two caches that live
     * only for this call avoid repeated lookups: tap names by tap UUID and MAC metadata by BSSID.
     * A page of 250 rows from one known tap and one BSSID makes one findTap call and one
     * buildMacResponse call.
     */
    private List<ChannelSwitchDetailsResponse> buildResponses(final List<ChannelSwitchEntry> entries,
                                                              final List<UUID> tapUuids,
                                                              final Map<String, List<MonitoredSSID>> monitored,
                                                              final UUID organizationId,
                                                              final UUID tenantId) {
        final Map<UUID, String> tapNames = Maps.newHashMap();
        final Map<String, Dot11MacLinkMetadataResponse> macs = Maps.newHashMap();

        final List<ChannelSwitchDetailsResponse> announcements = Lists.newArrayList();
        for (ChannelSwitchEntry entry : entries) {
            // HashMap.computeIfAbsent records nothing when the function returns null. A tap that
            // findTap cannot find is therefore looked up again for every row, and its name stays
            // null in the response.
            final String tapName = tapNames.computeIfAbsent(entry.tapUuid(),
                    uuid -> tormera.getTapManager().findTap(uuid).map(Tap::name).orElse(null));
            // The monitored map sends a BSSID to its monitored networks. When a BSSID belongs to
            // several networks, only the first one in the list is reported. A BSSID missing from
            // the map leaves both network fields null.
            final List<MonitoredSSID> networks = monitored.get(entry.bssid());
            final MonitoredSSID network = networks == null ? null : networks.get(0);

            // The arguments follow the parameter order of ChannelSwitchDetailsResponse.create one
            // by one. Adding or moving a field needs the same position on both sides, since a swap
            // of two arguments of the same type would still compile. MAC metadata uses the
            // request's tap list, organization and tenant.
            announcements.add(ChannelSwitchDetailsResponse.create(
                    entry.id(),
                    entry.tapUuid(),
                    tapName,
                    entry.createdAt(),
                    macs.computeIfAbsent(entry.bssid(),
                            mac -> buildMacResponse(mac, tapUuids, organizationId, tenantId)),
                    entry.frameType(),
                    entry.announcementType(),
                    entry.switchMode(),
                    entry.frequency(),
                    entry.newOperatingClass(),
                    entry.newChannel(),
                    entry.newFrequency(),
                    entry.countMin(),
                    entry.countMax(),
                    entry.frameCount(),
                    entry.peakFramesPerSecond(),
                    entry.timestampRepetitions(),
                    entry.timestampMismatchFrames(),
                    entry.interleavedBeacons(),
                    entry.trailingElementFrames(),
                    entry.anomalies(),
                    entry.outcome(),
                    entry.signalStrengthMin(),
                    entry.signalStrengthMax(),
                    entry.signalStrengthAverage(),
                    network == null ? null : network.uuid(),
                    network == null ? null : network.ssid()
            ));
        }

        return announcements;
    }

    /**
     * Pairs a validated sort column with a direction. parseOrder creates it, and the list
     * endpoints pass both parts to the service queries.
     */
    private record ChannelSwitchOrder(Dot11.ChannelSwitchOrderColumn column, OrderDirection direction) {}

    /**
     * Parses the sorting parameters without regard to case by upper-casing them before valueOf. If
     * either one is null, both fall back to CREATED_AT DESC, so a direction given alone is
     * ignored. An unknown name makes valueOf throw IllegalArgumentException, which becomes null
     * and then a 400. Example: ("created_at", "asc") gives CREATED_AT ASC and ("created_at", "up")
     * gives null. An empty string is not null, so it reaches valueOf and also gives null.
     */
    @Nullable
    private static ChannelSwitchOrder parseOrder(@Nullable final String orderColumn, @Nullable final String orderDirection) {
        if (orderColumn == null || orderDirection == null) {
            return new ChannelSwitchOrder(Dot11.ChannelSwitchOrderColumn.CREATED_AT, OrderDirection.DESC);
        }

        try {
            return new ChannelSwitchOrder(
                    Dot11.ChannelSwitchOrderColumn.valueOf(orderColumn.toUpperCase()),
                    OrderDirection.valueOf(orderDirection.toUpperCase())
            );
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Lists the top BSSIDs by announcing frame count, paginated. It follows the same order as
     * announcements: parse, tenant check, sort and paging validation, BSSID selection, then a
     * total and one page. Sorting uses the two-column histogram columns and defaults to VALUE
     * DESC, so the BSSIDs with the most frames come first.
     */
    @GET
    @Path("/histograms/bssids")
    @Operation(
            operationId = "findChannelSwitchBssids",
            summary = "List top announcing BSSIDs",
            description = "Returns the BSSIDs with the most frames that announced a channel switch. Results are paginated."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Histogram found.",
                    content = @Content(schema = @Schema(implementation = TwoColumnTableHistogramResponse.class))),
            @ApiResponse(responseCode = "400", description = "Unknown sorting column or direction, or page size above " + MAX_PAGE_SIZE + ".", content = @Content),
            @ApiResponse(responseCode = "401", description = "The monitored network is not accessible by the calling user.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization, tenant or monitored network not found, or not accessible by the calling user.", content = @Content)
    })
    public Response bssids(@Parameter(hidden = true) @Context final SecurityContext sc,
                           @Parameter(description = "Organization UUID.") @QueryParam("organization_id") final UUID organizationId,
                           @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") final UUID tenantId,
                           @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                           @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") final String filtersParameter,
                           @Parameter(description = TAPS_DESCRIPTION) @QueryParam("taps") final String taps,
                           @Parameter(description = BSSIDS_DESCRIPTION) @QueryParam("bssids") @Nullable final String bssidsParam,
                           @Parameter(description = MONITORED_NETWORK_DESCRIPTION) @QueryParam("monitored_network_id") @Nullable final UUID monitoredNetworkId,
                           @Parameter(description = "Sorting column, KEY or VALUE. Defaults to the frame count.") @QueryParam("order_column") @Nullable final String orderColumnParam,
                           @Parameter(description = "Sorting direction, ASC or DESC.") @QueryParam("order_direction") @Nullable final String orderDirectionParam,
                           @Parameter(description = "Page size. Cannot exceed " + MAX_PAGE_SIZE + ".") @QueryParam("limit") final int limit,
                           @Parameter(description = "Page offset.") @QueryParam("offset") final int offset) {
        final AuthenticatedUser authenticatedUser = getAuthenticatedUser(sc);
        final List<UUID> tapUuids = parseAndValidateTapIds(authenticatedUser, tormera, taps);
        final TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        final Filters filters = parseFilters(filtersParameter, sc);

        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Unlike parseOrder, this parser defaults to the value column, the frame count, in
        // descending order. Bad values give the same 400 as bad paging.
        final HistogramOrder order = parseHistogramOrder(orderColumnParam, orderDirectionParam);
        if (order == null || limit < 0 || limit > MAX_PAGE_SIZE || offset < 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        final BssidSelection bssids = resolveBssids(authenticatedUser, bssidsParam, monitoredNetworkId);
        if (bssids.error() != null) {
            return bssids.error();
        }

        // The total is counted over the same time range, filters, BSSIDs and taps as the page,
        // without limit and offset, so a client can page through all rows.
        final long total = tormera.getDot11().countChannelSwitchBssids(timeRange, filters, bssids.bssids(), tapUuids);
        final List<TwoColumnTableHistogramValueResponse> values = Lists.newArrayList();
        for (Dot11MacFrameCount s : tormera.getDot11().getChannelSwitchBssidHistogram(
                timeRange, filters, bssids.bssids(), limit, offset, order.column(), order.direction(), tapUuids
        )) {
            // Each row pairs the MAC, typed DOT11_MAC and carrying its link metadata, with the
            // frame count, typed INTEGER and carrying no metadata. buildMacResponse runs once per
            // row here, so a page of 250 rows makes 250 calls.
            values.add(TwoColumnTableHistogramValueResponse.create(
                    HistogramValueStructureResponse.create(
                            s.mac(),
                            HistogramValueType.DOT11_MAC,
                            buildMacResponse(s.mac(), tapUuids, organizationId, tenantId)
                    ),
                    HistogramValueStructureResponse.create(s.frameCount(), HistogramValueType.INTEGER, null)
            ));
        }

        return Response.ok(TwoColumnTableHistogramResponse.create(total, true, values)).build();
    }

    /**
     * Lists the top announced target channels. Like histogram, it takes no organization or tenant
     * and makes no tenant check. The rows are selected by the parsed taps, time range, filters and
     * BSSID selection, and no MAC metadata is built.
     */
    @GET
    @Path("/histograms/channels")
    @Operation(
            operationId = "findChannelSwitchChannels",
            summary = "List top announced channels",
            description = "Returns the channels that were announced as the channel to switch to, with the number of frames that announced each. " +
                    "A channel that does not exist in its band has no frequency. Results are paginated."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Histogram found.",
                    content = @Content(schema = @Schema(implementation = TwoColumnTableHistogramResponse.class))),
            @ApiResponse(responseCode = "400", description = "Unknown sorting column or direction, or page size above " + MAX_PAGE_SIZE + ".", content = @Content),
            @ApiResponse(responseCode = "401", description = "The monitored network is not accessible by the calling user.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Monitored network not found.", content = @Content)
    })
    public Response channels(@Parameter(hidden = true) @Context final SecurityContext sc,
                             @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                             @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") final String filtersParameter,
                             @Parameter(description = TAPS_DESCRIPTION) @QueryParam("taps") final String taps,
                             @Parameter(description = BSSIDS_DESCRIPTION) @QueryParam("bssids") @Nullable final String bssidsParam,
                             @Parameter(description = MONITORED_NETWORK_DESCRIPTION) @QueryParam("monitored_network_id") @Nullable final UUID monitoredNetworkId,
                             @Parameter(description = "Sorting column, KEY or VALUE. Defaults to the frame count.") @QueryParam("order_column") @Nullable final String orderColumnParam,
                             @Parameter(description = "Sorting direction, ASC or DESC.") @QueryParam("order_direction") @Nullable final String orderDirectionParam,
                             @Parameter(description = "Page size. Cannot exceed " + MAX_PAGE_SIZE + ".") @QueryParam("limit") final int limit,
                             @Parameter(description = "Page offset.") @QueryParam("offset") final int offset) {
        final AuthenticatedUser authenticatedUser = getAuthenticatedUser(sc);
        final List<UUID> tapUuids = parseAndValidateTapIds(authenticatedUser, tormera, taps);
        final TimeRange timeRange = parseTimeRangeQueryParameter(timeRangeParameter);
        final Filters filters = parseFilters(filtersParameter, sc);

        final HistogramOrder order = parseHistogramOrder(orderColumnParam, orderDirectionParam);
        if (order == null || limit < 0 || limit > MAX_PAGE_SIZE || offset < 0) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        final BssidSelection bssids = resolveBssids(authenticatedUser, bssidsParam, monitoredNetworkId);
        if (bssids.error() != null) {
            return bssids.error();
        }

        final long total = tormera.getDot11().countChannelSwitchChannels(timeRange, filters, bssids.bssids(), tapUuids);
        final List<TwoColumnTableHistogramValueResponse> values = Lists.newArrayList();
        for (ChannelSwitchChannelCount s : tormera.getDot11().getChannelSwitchChannelHistogram(
                timeRange, filters, bssids.bssids(), limit, offset, order.column(), order.direction(), tapUuids
        )) {
            // The metadata carries the raw channel and frequency next to the display label. A
            // mutable HashMap is used because Map.of throws on null values, and newFrequency can
            // be null, as the label code below shows.
            final Map<String, Object> metadata = Maps.newHashMap();
            metadata.put("new_channel", s.newChannel());
            metadata.put("new_frequency", s.newFrequency());

            // Label example: channel 36 with frequency 5180 reads "36 (5180 MHz)", and channel 36
            // with a null frequency reads "36". The count column is typed INTEGER with no
            // metadata, as in bssids.
            values.add(TwoColumnTableHistogramValueResponse.create(
                    HistogramValueStructureResponse.create(
                            s.newFrequency() == null ? String.valueOf(s.newChannel()) : s.newChannel() + " (" + s.newFrequency() + " MHz)",
                            HistogramValueType.GENERIC,
                            metadata
                    ),
                    HistogramValueStructureResponse.create(s.frameCount(), HistogramValueType.INTEGER, null)
            ));
        }

        return Response.ok(TwoColumnTableHistogramResponse.create(total, true, values)).build();
    }

    /**
     * Forwards to the shared signalAnalysis with FrameSource.CHANNEL_SWITCH and adds no logic of
     * its own. limit and offset are primitive ints, so when omitted they are forwarded as 0.
     */
    @GET
    @Path("/signal")
    @Operation(
            operationId = "findChannelSwitchSignalAnalysis",
            summary = "Compare the signal strength of channel switch announcements with their access points",
            description = "Compares the signal strength of the frames that announced a channel switch with the signal strength of the access points " +
                    "they were sent in the name of. The filters have to leave one or two access points; with more, only their number is returned. A " +
                    "tap records an access point at another strength on every frequency it tunes to, so there is one finding per tap, tuned " +
                    "frequency and access point. Findings are sorted by importance: those with mismatches first, then those that were compared by " +
                    "their largest difference, then those that could not be compared. They are paginated, while the totals of the access points cover " +
                    "all of them. An announcing frame is compared " +
                    "with the beacons and probe responses of the access point that carry no announcement, on the same tap and frequency, in the " +
                    "minute the announcement was reported in and the five minutes before, which is what the signal strength mismatch detection " +
                    "uses. A frame is a mismatch when it differs by the configured threshold or more. The latest 25,000 records are evaluated."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Analysis found.",
                    content = @Content(schema = @Schema(implementation = FrameSignalAnalysisResponse.class))),
            @ApiResponse(responseCode = "400", description = "Page size too large.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.", content = @Content),
            @ApiResponse(responseCode = "422", description = "The comparison did not finish within 30 seconds per statement. Select a shorter time range or fewer taps.",
                    content = @Content)
    })
    public Response signal(@Parameter(hidden = true) @Context final SecurityContext sc,
                           @Parameter(description = "Organization UUID.") @QueryParam("organization_id") final UUID organizationId,
                           @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") final UUID tenantId,
                           @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                           @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") final String filtersParameter,
                           @Parameter(description = "Comma separated list of tap UUIDs to include, or * for all taps of the tenant the user can access. " +
                                   "Without it, the result is empty.") @QueryParam("taps") final String taps,
                           @Parameter(description = "Page size of the findings, 25 if omitted. Cannot exceed 100.") @QueryParam("limit") final int limit,
                           @Parameter(description = "Page offset of the findings.") @QueryParam("offset") final int offset) {
        return signalAnalysis(FrameSource.CHANNEL_SWITCH, sc, organizationId, tenantId, timeRangeParameter, filtersParameter, taps, limit, offset);
    }

    /**
     * Forwards to the shared signalCharts overload with FrameSource.CHANNEL_SWITCH. The two
     * methods share a name and differ only by that leading argument. Removing it would make this
     * method call itself and recurse without end.
     */
    @GET
    @Path("/signal/charts")
    @Operation(
            operationId = "findChannelSwitchSignalCharts",
            summary = "Chart the signal strength of channel switch announcements next to their access points",
            description = "Returns the announcing frames of up to 10 combinations of tap and tuned frequency with their signal strength, next to " +
                    "the signal strength of the beacons and probe responses of their access points that carry no announcement, for charting " +
                    "both over time. Without a selection, the 6 combinations of the most important findings are returned. Each chart has at " +
                    "most 1,000 records, and every record carries the signal strength it was compared with and a histogram of the signal " +
                    "strength of every single frame. The filters have to leave one or two access points, as for the findings."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Charts found.",
                    content = @Content(schema = @Schema(implementation = FrameSignalChartsResponse.class))),
            @ApiResponse(responseCode = "400", description = "Malformed selection, or more than 10 charts selected.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.", content = @Content),
            @ApiResponse(responseCode = "422", description = "The comparison did not finish within 30 seconds per statement. Select a shorter time range or fewer taps.",
                    content = @Content)
    })
    public Response signalCharts(@Parameter(hidden = true) @Context final SecurityContext sc,
                                 @Parameter(description = "Organization UUID.") @QueryParam("organization_id") final UUID organizationId,
                                 @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") final UUID tenantId,
                                 @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                                 @Parameter(description = FILTERS_DESCRIPTION) @QueryParam("filters") final String filtersParameter,
                                 @Parameter(description = "Comma separated list of tap UUIDs to include, or * for all taps of the tenant the user can access. " +
                                         "Without it, the result is empty.") @QueryParam("taps") final String taps,
                                 @Parameter(description = "Comma separated selection of up to 10 charts, each a tap UUID and a frequency in MHz joined by a colon. " +
                                         "Omit for the charts of the most important findings.") @QueryParam("charts") @Nullable final String chartsParameter) {
        return signalCharts(FrameSource.CHANNEL_SWITCH, sc, organizationId, tenantId, timeRangeParameter, filtersParameter, taps, chartsParameter);
    }

    /**
     * Forwards to the shared signalTransmitters overload with FrameSource.CHANNEL_SWITCH. Unlike
     * signal and signalCharts, it passes no filters, only time range, taps and paging.
     */
    @GET
    @Path("/signal/transmitters")
    @Operation(
            operationId = "findChannelSwitchSignalTransmitters",
            summary = "List access points with channel switch announcements for a signal strength comparison",
            description = "Returns the access points with the most announcing frames that were recorded with a signal strength. Every access " +
                    "point comes with the time of its last announcement and the number of beacons and probe responses its announcing frames " +
                    "can be compared with, counted on the taps and frequencies they were recorded on. Announcements have no receiver, so the " +
                    "receiver count is always zero. Results are paginated."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Access points found.",
                    content = @Content(schema = @Schema(implementation = FrameSignalTransmitterListResponse.class))),
            @ApiResponse(responseCode = "400", description = "Page size too large.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.", content = @Content),
            @ApiResponse(responseCode = "422", description = "The comparison did not finish within 30 seconds per statement. Select a shorter time range or fewer taps.",
                    content = @Content)
    })
    public Response signalTransmitters(@Parameter(hidden = true) @Context final SecurityContext sc,
                                       @Parameter(description = "Organization UUID.") @QueryParam("organization_id") final UUID organizationId,
                                       @Parameter(description = "Tenant UUID.") @QueryParam("tenant_id") final UUID tenantId,
                                       @Parameter(description = TIME_RANGE_DESCRIPTION) @QueryParam("time_range") @Valid final String timeRangeParameter,
                                       @Parameter(description = "Comma separated list of tap UUIDs to include, or * for all taps of the tenant the user can access. " +
                                               "Without it, the result is empty.") @QueryParam("taps") final String taps,
                                       @Parameter(description = "Page size, 10 if omitted. Cannot exceed 25.") @QueryParam("limit") final int limit,
                                       @Parameter(description = "Page offset.") @QueryParam("offset") final int offset) {
        return signalTransmitters(FrameSource.CHANNEL_SWITCH, sc, organizationId, tenantId, timeRangeParameter, taps, limit, offset);
    }

    /**
     * Builds two groups of configuration entries from the loaded ChannelSwitchAlertConfiguration.
     * The general group holds the monitored-networks-only flag and the signal mismatch threshold.
     * The other-networks group holds one on/off entry per rule, with the burst threshold entry
     * placed right after the BURST_RATE toggle. The entry order follows the declaration order of
     * ChannelSwitchMonitorRule.
     */
    @GET
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = "dot11_monitoring_manage")
    @Path("/organization/{organization_id}/tenant/{tenant_id}/configuration")
    @Operation(
            operationId = "findChannelSwitchAlertConfiguration",
            summary = "Get the channel switch alert configuration of a tenant",
            description = "Returns the settings of the tenant in two groups: whether alerts are raised for monitored networks only and the " +
                    "threshold of the signal strength mismatch detection, which applies to all networks, and the rate threshold and detection " +
                    "methods that apply to access points outside of monitored networks. Monitored networks carry their own rate threshold and " +
                    "methods. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Configuration found.",
                    content = @Content(schema = @Schema(implementation = ChannelSwitchAlertConfigurationResponse.class))),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.", content = @Content)
    })
    public Response getAlertConfiguration(@Parameter(hidden = true) @Context final SecurityContext sc,
                                          @Parameter(description = "Organization UUID.") @PathParam("organization_id") final UUID organizationId,
                                          @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") final UUID tenantId) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The configuration is loaded from the organization and tenant on every call, and this
        // resource keeps nothing between requests.
        final ChannelSwitchAlertConfiguration configuration = ChannelSwitchAlertConfiguration.load(tormera, organizationId, tenantId);

        final List<ConfigurationEntryResponse> general = Lists.newArrayList();
        general.add(configurationEntry(ChannelSwitchAlertRegistryKeys.MONITORED_NETWORKS_ONLY, "Only alert for monitored networks",
                configuration.monitoredNetworksOnly(), ConfigurationEntryValueType.BOOLEAN));
        general.add(configurationEntry(ChannelSwitchAlertRegistryKeys.SIGNAL_MISMATCH_MINIMUM_DIFFERENCE,
                "Signal strength mismatch: Minimum distance from the range of the beacons of the access point (dB)",
                configuration.signalMismatchMinimumDifference(), ConfigurationEntryValueType.NUMBER));

        final List<ConfigurationEntryResponse> otherNetworks = Lists.newArrayList();
        for (ChannelSwitchMonitorRule rule : ChannelSwitchMonitorRule.values()) {
            // A rule shows as enabled when it is absent from the disabled set. An empty set
            // therefore shows every rule as on.
            otherNetworks.add(configurationEntry(ChannelSwitchAlertRegistryKeys.OTHER_NETWORKS_RULES.get(rule),
                    alertRuleTitle(rule), !configuration.otherNetworksDisabledRules().contains(rule), ConfigurationEntryValueType.BOOLEAN));
            // The threshold entry is added inside the loop so it stays next to its toggle. Moving
            // BURST_RATE in the enum moves both entries together.
            if (rule == ChannelSwitchMonitorRule.BURST_RATE) {
                otherNetworks.add(configurationEntry(ChannelSwitchAlertRegistryKeys.OTHER_NETWORKS_BURST_THRESHOLD,
                        "Rate threshold: Minimum announcing beacons per second", configuration.otherNetworksBurstThreshold(),
                        ConfigurationEntryValueType.NUMBER));
            }
        }

        return Response.ok(ChannelSwitchAlertConfigurationResponse.create(general, otherNetworks)).build();
    }

    @PUT
    @RESTSecured(value = PermissionLevel.ANY, featurePermissions = "dot11_monitoring_manage")
    @Path("/organization/{organization_id}/tenant/{tenant_id}/configuration")
    @Operation(
            operationId = "updateChannelSwitchAlertConfiguration",
            summary = "Update the channel switch alert configuration of a tenant",
            description = "Updates one or more alert settings of the tenant. Accepted keys are the keys returned by the configuration endpoint. " +
                    "A change applies from the next run of the monitor, which looks at the last five minutes again, and does not touch existing " +
                    "alerts. Requires the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Configuration updated.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.", content = @Content),
            @ApiResponse(responseCode = "422", description = "The change is empty, contains a key that is not part of the alert configuration, or a value violates the " +
                    "constraints of its configuration key.", content = @Content)
    })
    public Response setAlertConfiguration(@Parameter(hidden = true) @Context final SecurityContext sc,
                                          @Parameter(description = "Organization UUID.") @PathParam("organization_id") final UUID organizationId,
                                          @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") final UUID tenantId,
                                          @RequestBody(description = "Map of configuration keys and their new values, wrapped in a change field.", required = true,
                                                       content = @Content(mediaType = MediaType.APPLICATION_JSON)) @Valid final GenericConfigurationUpdateRequest req) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // An empty change map gets 422 before the registry validator runs.
        if (req == null || req.change().isEmpty()) {
            return Response.status(422).build();
        }

        // The validator is limited to ChannelSwitchAlertRegistryKeys.ALL, and an empty Optional
        // means the change was rejected. A rejection answers 422 before anything is written.
        final Optional<List<RegistryChangeValidator.Change>> changes = RegistryChangeValidator.allowing(ChannelSwitchAlertRegistryKeys.ALL).validate(req.change());
        if (changes.isEmpty()) {
            return Response.status(422).build();
        }

        // Threshold values must be plain numbers of up to four digits.
        for (RegistryChangeValidator.Change c : changes.get()) {
            // Only the burst threshold for other networks and the minimum difference for signal
            // mismatch are checked here. Example: "1000" passes, while "10000", "-5", "5.5" and ""
            // fail, and leading zeros such as "0010" pass. All changes are checked before the
            // write loop starts, so one bad threshold leaves every key unchanged.
            final boolean isThreshold = c.key().equals(ChannelSwitchAlertRegistryKeys.OTHER_NETWORKS_BURST_THRESHOLD.key())
                    || c.key().equals(ChannelSwitchAlertRegistryKeys.SIGNAL_MISMATCH_MINIMUM_DIFFERENCE.key());
            if (isThreshold && !c.value().matches("\\d{1,4}")) {
                return Response.status(422).build();
            }
        }

        // Each accepted change is written as a registry value scoped to the path organization and
        // tenant, one key at a time, in the order the validator returned them.
        for (RegistryChangeValidator.Change c : changes.get()) {
            tormera.getDatabaseCoreRegistry().setValue(c.key(), c.value(), organizationId, tenantId);
        }

        return Response.ok().build();
    }

    /**
     * Display titles for the rule toggles. The switch expression has no default, so it must cover
     * every ChannelSwitchMonitorRule constant. Adding a constant without a case here fails
     * compilation instead of producing a missing title.
     */
    private static String alertRuleTitle(final ChannelSwitchMonitorRule rule) {
        return switch (rule) {
            case INVALID_CHANNEL -> "Invalid channel";
            case REPEATED_TIMESTAMP -> "Repeated timestamp";
            case TIMESTAMP_MISMATCH -> "Timestamp mismatch";
            case INTERLEAVED_BEACONS -> "Interleaved beacons";
            case SIGNAL_MISMATCH -> "Signal strength mismatch";
            case BURST_RATE -> "Rate threshold";
            case NOT_FOLLOWED -> "Not followed";
        };
    }

    /**
     * Turns a registry key into a configuration entry. The caller supplies the title, current
     * value and type. The key supplies its name, default value, restart flag and constraints. An
     * absent default becomes null and absent constraints become an empty list. The last argument
     * is passed as null.
     */
    private static ConfigurationEntryResponse configurationEntry(final RegistryKey key,
                                                                 final String title,
                                                                 final Object value,
                                                                 final ConfigurationEntryValueType type) {
        return ConfigurationEntryResponse.create(
                key.key(),
                title,
                value,
                type,
                key.defaultValue().orElse(null),
                key.requiresRestart(),
                key.constraints().orElse(Collections.emptyList()),
                null
        );
    }

    /**
     * Sort column and direction for the two-column histograms, produced by parseHistogramOrder and
     * passed to the BSSID and channel queries.
     */
    private record HistogramOrder(TwoColumnHistogramOrderColumn column, OrderDirection direction) {}

    /**
     * Follows the same rules as parseOrder, but over TwoColumnHistogramOrderColumn and defaulting
     * to VALUE DESC when either parameter is missing. Example: ("value", "asc") gives VALUE ASC,
     * and ("count", "asc") gives null, which the endpoints answer with 400.
     */
    @Nullable
    private static HistogramOrder parseHistogramOrder(@Nullable final String orderColumn, @Nullable final String orderDirection) {
        if (orderColumn == null || orderDirection == null) {
            return new HistogramOrder(TwoColumnHistogramOrderColumn.VALUE, OrderDirection.DESC);
        }

        try {
            return new HistogramOrder(
                    TwoColumnHistogramOrderColumn.valueOf(orderColumn.toUpperCase()),
                    OrderDirection.valueOf(orderDirection.toUpperCase())
            );
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
