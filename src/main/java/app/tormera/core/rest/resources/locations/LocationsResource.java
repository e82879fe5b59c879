/*
 * Serves the REST endpoints for a tenant's locations. It lists and reads location summaries,
 * creates, renames and deletes locations, and reads and saves the building plan of a location with
 * its floors, shapes, infrastructure devices, connections and tap placements. Every handler first
 * checks that the caller may see the organization and tenant, mostly through accessibleLocation,
 * and the write endpoints add the locations_manage feature permission through their own
 * annotations. buildLocationSummary is shared by the list and single reads, and buildingResponse
 * by the building read and the building save. A save goes through buildingState, which validates
 * and converts the request, and any IllegalArgumentException on that path becomes a 422 answer.
 * Creating or updating a location broadcasts a cache invalidation for environment data to all
 * online cluster nodes.
 */
package app.tormera.core.rest.resources.locations;

import app.tormera.core.TormeraNode;
import app.tormera.core.assets.AssetManager;
import app.tormera.core.context.db.MacAddressContextEntry;
import app.tormera.core.detection.alerts.db.DetectionAlertAttributeEntry;
import app.tormera.core.detection.alerts.db.DetectionAlertEntry;
import app.tormera.core.dot11.AccessPointSiblings;
import app.tormera.core.dot11.Dot11;
import app.tormera.core.dot11.trilateration.LocationSolver;
import app.tormera.core.environment.EnvironmentService;
import app.tormera.core.environment.dto.EnvironmentData;
import app.tormera.core.environment.dto.LocationEnvironmentAlertDetails;
import app.tormera.core.floorplans.FloorPlans;
import app.tormera.core.floorplans.db.ConnectionEntry;
import app.tormera.core.floorplans.db.FloorShapeEntry;
import app.tormera.core.floorplans.db.InfrastructureEntry;
import app.tormera.core.floorplans.db.TapAttachmentEntry;
import app.tormera.core.floorplans.db.TenantLocationEntry;
import app.tormera.core.floorplans.db.TenantLocationFloorEntry;
import app.tormera.core.quota.QuotaType;
import app.tormera.core.rest.RestHelpers;
import app.tormera.core.rest.RestTools;
import app.tormera.core.rest.TrilaterationLocator;
import app.tormera.core.rest.UserAuthenticatedResource;
import app.tormera.core.rest.authentication.AuthenticatedUser;
import app.tormera.core.rest.requests.BuildingConnectionRequest;
import app.tormera.core.rest.requests.BuildingFloorRequest;
import app.tormera.core.rest.requests.BuildingInfrastructureRequest;
import app.tormera.core.rest.requests.BuildingRequest;
import app.tormera.core.rest.requests.BuildingTapRequest;
import app.tormera.core.rest.requests.CreateTenantLocationRequest;
import app.tormera.core.rest.requests.TapAttachmentRequest;
import app.tormera.core.rest.requests.UpdateTenantLocationRequest;
import app.tormera.core.rest.responses.alerts.DetectionAlertDetailsResponse;
import app.tormera.core.rest.responses.dot11.Dot11MacAddressContextResponse;
import app.tormera.core.rest.responses.dot11.Dot11MacAddressResponse;
import app.tormera.core.rest.responses.ethernet.EthernetMacAddressResponse;
import app.tormera.core.rest.responses.floorplans.TenantLocationFloorListResponse;
import app.tormera.core.rest.responses.locations.AccessPointBssidResponse;
import app.tormera.core.rest.responses.locations.AccessPointBssidsResponse;
import app.tormera.core.rest.responses.locations.BssidAccessPointResponse;
import app.tormera.core.rest.responses.locations.BssidMonitoredNetworkResponse;
import app.tormera.core.rest.responses.locations.BuildingFloorResponse;
import app.tormera.core.rest.responses.locations.BuildingResponse;
import app.tormera.core.rest.responses.locations.BuildingTapResponse;
import app.tormera.core.rest.responses.locations.ConnectionResponse;
import app.tormera.core.rest.responses.locations.FloorShapeResponse;
import app.tormera.core.rest.responses.locations.InfrastructureResponse;
import app.tormera.core.rest.responses.locations.LocationEnvironmentAlertDetailsResponse;
import app.tormera.core.rest.responses.locations.LocationEnvironmentConditionDetailsResponse;
import app.tormera.core.rest.responses.locations.LocationEnvironmentDataResponse;
import app.tormera.core.rest.responses.locations.LocationFloorDetailsResponse;
import app.tormera.core.rest.responses.locations.LocationSummaryResponse;
import app.tormera.core.rest.responses.locations.NoLocationSummaryResponse;
import app.tormera.core.rest.responses.locations.PathLossExponentEstimateResponse;
import app.tormera.core.rest.responses.locations.TapAttachmentResponse;
import app.tormera.core.rest.responses.misc.ErrorResponse;
import app.tormera.core.rest.responses.taps.TapHighLevelInformationDetailsResponse;
import app.tormera.core.security.authentication.db.TenantEntry;
import app.tormera.core.taps.Tap;
import app.tormera.core.util.TimeRange;
import app.tormera.core.util.Tools;
import app.tormera.plugin.Subsystem;
import app.tormera.plugin.distributed.messaging.ClusterMessage;
import app.tormera.plugin.distributed.messaging.MessageType;
import app.tormera.plugin.rest.security.PermissionLevel;
import app.tormera.plugin.rest.security.RESTSecured;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Every endpoint is nested under the organization and tenant given in the path. The class-level
 * annotation applies PermissionLevel.ANY. The write endpoints repeat that level on their own
 * methods and add the locations_manage feature permission.
 */
@Path("/api/locations/organizations/{organization_id}/tenants/{tenant_id}")
@Produces(MediaType.APPLICATION_JSON)
@RESTSecured(PermissionLevel.ANY)
@Tag(
        name = "Locations",
        description = "A location groups the taps of a tenant that are deployed at the same physical site, for example a " +
                "campus or a building. Its floors have a layout of outlines, rooms, staircases, walls and outdoor " +
                "areas, with all coordinates in meters. Taps are placed on a floor or attached to the " +
                "infrastructure devices and connections of the location. Reading is open to every user of the " +
                "tenant. Creating and changing locations, floors, infrastructure, connections and tap placements " +
                "requires the locations_manage feature permission.",
        externalDocs = @ExternalDocumentation(description = "Locations in the Tormera documentation",
                url = "https://go.tormera.org/locations")
)
public class LocationsResource extends UserAuthenticatedResource {

    /**
     * Used only for warnings when the path loss estimate or the BSSID recording lookup fails. Both
     * of those failures are logged here and still answered with a 200, not with an error status.
     */
    private static final Logger LOG = LogManager.getLogger(LocationsResource.class);

    /**
     * Injected node through which every service is reached. Each handler fetches the service it
     * needs on each call instead of keeping it in a field.
     */
    @Inject
    private TormeraNode tormera;

    @GET
    @Operation(
            operationId = "findLocations",
            summary = "List locations of a tenant",
            description = "Returns a summary of every location of the tenant with its floors, its taps and the " +
                    "current environmental data. Environmental data is null for locations without latitude and " +
                    "longitude. Up to 15 active detection alerts that were raised at a location are included, and only " +
                    "if the calling user holds the alerts_view feature permission. Taps and alerts without a " +
                    "location are not part of this list.",
            externalDocs = @ExternalDocumentation(description = "Environmental monitoring in the Tormera documentation",
                    url = "https://go.tormera.org/environmental-monitoring")
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Locations found.",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = LocationSummaryResponse.class)))),
            @ApiResponse(responseCode = "401", description = "Organization or tenant not accessible by the calling user.",
                    content = @Content)
    })
    public Response findAll(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId) {
        // The user is resolved before the tenant check because buildLocationSummary needs it, both
        // to filter taps and to decide whether detection alerts are listed.
        AuthenticatedUser user = getAuthenticatedUser(sc);

        // Read endpoints answer an inaccessible tenant with 401, while createLocation answers the
        // same case with 404.
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        List<LocationSummaryResponse> locations = Lists.newArrayList();
        // A limit of Integer.MAX_VALUE with offset 0 fetches every location of the tenant in one
        // page, so this list is never paginated.
        for (TenantLocationEntry location : tormera.getAuthenticationService().findAllTenantLocations(
                organizationId, tenantId, Integer.MAX_VALUE, 0)) {
            // Each summary runs its own tap, alert, environment and floor queries, so the cost of
            // this call grows with the number of locations.
            locations.add(buildLocationSummary(location, user, organizationId, tenantId));
        }

        // An empty tenant yields an empty JSON array with 200, not 404.
        return Response.ok(locations).build();
    }

    @GET
    @Path("/show/{location_id}")
    @Operation(
            operationId = "findLocation",
            summary = "Get a location of a tenant",
            description = "Returns the floors, the taps, the environmental data and the timezone of the location. " +
                    "The timezone and the environmental data are only set if the location has a latitude and a " +
                    "longitude, and only severe environmental alerts that are currently relevant are included. Up to " +
                    "15 active detection alerts that were raised at the location are included, and only if the " +
                    "calling user holds the alerts_view feature permission.",
            externalDocs = @ExternalDocumentation(description = "Environmental monitoring in the Tormera documentation",
                    url = "https://go.tormera.org/environmental-monitoring")
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Location found.",
                    content = @Content(schema = @Schema(implementation = LocationSummaryResponse.class))),
            @ApiResponse(responseCode = "401", description = "Organization or tenant not accessible by the calling user.",
                    content = @Content),
            @ApiResponse(responseCode = "404", description = "Location not found.", content = @Content)
    })
    public Response findOne(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Location UUID.") @PathParam("location_id") UUID locationId,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId) {
        // Resolved before the tenant check so the same user object reaches buildLocationSummary.
        AuthenticatedUser user = getAuthenticatedUser(sc);

        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // The organization and tenant from the path are passed together with the location UUID,
        // and an empty result becomes 404 below.
        Optional<TenantLocationEntry> loc = tormera.getAuthenticationService().findTenantLocation(
                locationId, organizationId, tenantId);
        if (loc.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Uses the same summary builder as findAll, so a single location and a list entry always
        // have the same shape.
        return Response.ok(buildLocationSummary(loc.get(), user, organizationId, tenantId)).build();
    }

    @GET
    @Path("/none")
    @Operation(
            operationId = "findNoLocation",
            summary = "Get taps and alerts without a location",
            description = "Returns the taps of the tenant that are not placed at a location, reduced to the taps " +
                    "the calling user can access, and the number of active detection alerts that were raised " +
                    "without a location. The alert count is null if the calling user does not hold the " +
                    "alerts_view feature permission. The name is the location name that such alerts carry and " +
                    "that the location filter of the alert search matches."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Summary found.",
                    content = @Content(schema = @Schema(implementation = NoLocationSummaryResponse.class))),
            @ApiResponse(responseCode = "401", description = "Organization or tenant not accessible by the calling user.",
                    content = @Content)
    })
    public Response findNoLocation(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId) {
        // Needed both for the tap access filter and for the alerts_view check on the alert count.
        AuthenticatedUser user = getAuthenticatedUser(sc);

        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Taps that are not placed at an existing location of the tenant.
        List<UUID> accessibleTaps = tormera.getTapManager().allTapUUIDsAccessibleByUser(user, organizationId, tenantId);
        // Only UUIDs of existing locations are collected. A tap whose locationId names a location
        // that no longer exists therefore counts as having no location.
        Set<UUID> locations = tormera.getAuthenticationService()
                .findAllTenantLocations(organizationId, tenantId, Integer.MAX_VALUE, 0).stream()
                .map(TenantLocationEntry::uuid)
                .collect(Collectors.toSet());
        // Collects the taps that end up without a location. Its size, not a separate count, is the
        // tap count of the response.
        List<TapHighLevelInformationDetailsResponse> taps = Lists.newArrayList();
        for (Tap tap : tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId)) {
            // A tap is skipped when the user can't access it or when it sits at a known location.
            // For example, a tap with locationId null, or with the UUID of a deleted location, is
            // kept. accessibleTaps is a List here, so each contains is a linear scan.
            if (!accessibleTaps.contains(tap.uuid()) || (tap.locationId() != null && locations.contains(tap.locationId()))) {
                continue;
            }
            // Only the UUID, the name and the activity derived from the last report are filled.
            // The two nulls are passed for fields this summary leaves empty.
            taps.add(TapHighLevelInformationDetailsResponse.create(tap.uuid(), tap.name(), null, null,
                    Tools.isTapActive(tap.lastReport())));
        }

        // Without the alerts_view permission, the alert count is null.
        return Response.ok(NoLocationSummaryResponse.create(
                "No Location", taps.size(),
                userHasPermission(user, "alerts_view") ? Long.valueOf(tormera.getDetectionAlertService()
                        .countActiveAlertsOfLocation(organizationId, tenantId, null)) : null,
                taps
        )).build();
    }

    @POST
    @RESTSecured(
            value = PermissionLevel.ANY,
            featurePermissions = {"locations_manage"}
    )
    @Operation(
            operationId = "createLocation",
            summary = "Create a location",
            description = "Creates a location and invalidates the environment data cache on all cluster nodes. " +
                    "Requires the locations_manage feature permission.",
            externalDocs = @ExternalDocumentation(description = "Locations in the Tormera documentation",
                    url = "https://go.tormera.org/locations")
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "201", description = "Location created.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Organization or tenant not found, or not accessible by the calling user.",
                    content = @Content),
            @ApiResponse(responseCode = "422", description = "Another location has this name, the name is \"No Location\", which is reserved for alerts and taps without a location, or the locations quota is exceeded.",
                    content = @Content(schema = @Schema(implementation = ErrorResponse.class)))
    })
    public Response createLocation(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @RequestBody(description = "Name, description and coordinates of the new location.", required = true,
                    content = @Content(mediaType = MediaType.APPLICATION_JSON))
            @NotNull @Valid CreateTenantLocationRequest req) {

        // Both an inaccessible tenant and a nonexistent tenant answer 404, so the caller can't
        // tell which case applied. tenantExists also requires the tenant to belong to the
        // organization in the path.
        if (!(passedTenantDataAccessible(sc, organizationId, tenantId) && tenantExists(organizationId, tenantId))) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The name is checked before the quota, so a reserved or duplicate name reports that
        // reason even when the quota is also used up.
        Optional<Response> nameRejection = rejectLocationName(organizationId, tenantId, req.name());
        if (nameRejection.isPresent()) {
            return nameRejection.get();
        }

        // A full locations quota yields 422, and nothing is written.
        if (!tormera.getQuotaService().isTenantQuotaAvailable(organizationId, tenantId, QuotaType.LOCATIONS)) {
            return unprocessable("Location quota exceeded. Please contact your administrator.");
        }

        // An empty description is stored as null through Strings.emptyToNull, so "" and a missing
        // description end up the same. Latitude and longitude are passed unchanged.
        tormera.getAuthenticationService().createTenantLocation(
                organizationId, tenantId, req.name(), Strings.emptyToNull(req.description()), req.latitude(), req.longitude());
        // Sent only after the location is stored, so the invalidation never goes out before the
        // new location exists.
        invalidateEnvironmentData();

        // The created location is not returned. The client has to read the list again to learn its
        // UUID.
        return Response.status(Response.Status.CREATED).build();
    }

    @PUT
    @RESTSecured(
            value = PermissionLevel.ANY,
            featurePermissions = {"locations_manage"}
    )
    @Path("/show/{location_id}")
    @Operation(
            operationId = "updateLocation",
            summary = "Update a location",
            description = "Invalidates the environment data cache on all cluster nodes. " +
                    "Requires the locations_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Location updated.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Location not found or not accessible by the calling user.",
                    content = @Content),
            @ApiResponse(responseCode = "422", description = "Another location has the new name, or the new name is \"No Location\", which is reserved for alerts and taps without a location.",
                    content = @Content(schema = @Schema(implementation = ErrorResponse.class)))
    })
    public Response updateLocation(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @Parameter(description = "Location UUID.") @PathParam("location_id") UUID locationId,
            @RequestBody(description = "New name, description and coordinates of the location.", required = true,
                    content = @Content(mediaType = MediaType.APPLICATION_JSON))
            @NotNull @Valid UpdateTenantLocationRequest req) {
        // accessibleLocation folds the tenant check and the lookup into one Optional, so both
        // failures answer 404.
        Optional<TenantLocationEntry> location = accessibleLocation(sc, organizationId, tenantId, locationId);
        if (location.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The name checks run only if the name really changes, compared trimmed and ignoring case.
        // Renaming "HQ" to " hq " skips them. Renaming "HQ" to "Annex" runs both the reserved-name
        // check and the duplicate check.
        if (!location.get().name().trim().equalsIgnoreCase(req.name().trim())) {
            Optional<Response> nameRejection = rejectLocationName(organizationId, tenantId, req.name());
            if (nameRejection.isPresent()) {
                return nameRejection.get();
            }
        }

        // Writes through the internal id of the entry that was found, not through the UUID from
        // the path. The description is again normalized from empty to null.
        tormera.getAuthenticationService().updateTenantLocation(
                location.get().id(), req.name(), Strings.emptyToNull(req.description()), req.latitude(), req.longitude());
        // The coordinates may have changed, so every node's cached environment data is dropped
        // after the write.
        invalidateEnvironmentData();

        return Response.ok().build();
    }

    @DELETE
    @RESTSecured(
            value = PermissionLevel.ANY,
            featurePermissions = {"locations_manage"}
    )
    @Path("/show/{location_id}")
    @Operation(
            operationId = "deleteLocation",
            summary = "Delete a location",
            description = "A location can only be deleted after all of its floors are gone. " +
                    "Requires the locations_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Location deleted.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Location not found or not accessible by the calling user.",
                    content = @Content),
            @ApiResponse(responseCode = "422", description = "The location still has floors.",
                    content = @Content(schema = @Schema(implementation = ErrorResponse.class)))
    })
    public Response deleteLocation(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @Parameter(description = "Location UUID.") @PathParam("location_id") UUID locationId) {
        // A location of another tenant, or one the caller can't reach, answers 404, as for the
        // other location-scoped endpoints.
        Optional<TenantLocationEntry> location = accessibleLocation(sc, organizationId, tenantId, locationId);
        if (location.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Any floor blocks the deletion with 422. Per the building save endpoint, floors go away
        // by saving a building that no longer contains them.
        if (tormera.getFloorPlans().countFloors(location.get().uuid()) > 0) {
            return unprocessable("A location can only be deleted after all of its floors are deleted.");
        }

        // Deletes by the internal id of the entry found under this tenant.
        tormera.getAuthenticationService().deleteTenantLocation(location.get().id());
        return Response.ok().build();
    }

    @PUT
    @RESTSecured(
            value = PermissionLevel.ANY,
            featurePermissions = {"locations_manage"}
    )
    @Path("/show/{location_id}/environment/alerts/eventing/enabled/{enabled}")
    @Operation(
            operationId = "updateLocationEnvironmentalAlertEventing",
            summary = "Toggle environmental alert eventing of a location",
            description = "Controls whether severe environmental alerts of this location raise detection events " +
                    "and trigger the event actions subscribed to them. Environmental monitoring needs Tormera " +
                    "Connect and a location with latitude and longitude. Requires the locations_manage feature " +
                    "permission.",
            externalDocs = @ExternalDocumentation(description = "Environmental monitoring in the Tormera documentation",
                    url = "https://go.tormera.org/environmental-monitoring")
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Setting updated.", content = @Content),
            @ApiResponse(responseCode = "404", description = "Location not found or not accessible by the calling user.",
                    content = @Content)
    })
    public Response setEnvironmentalAlertEventing(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @Parameter(description = "Location UUID.") @PathParam("location_id") UUID locationId,
            @Parameter(description = "Set to true to enable eventing, false to disable it.")
            @PathParam("enabled") boolean enabled) {
        // 404 when the tenant is inaccessible or when the location is not found under it.
        Optional<TenantLocationEntry> location = accessibleLocation(sc, organizationId, tenantId, locationId);
        if (location.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The flag and the updatedAt timestamp are written by two separate calls, in this order,
        // both keyed by the internal id.
        tormera.getAuthenticationService().setEnvironmentalAlertEventingOfTenantLocation(location.get().id(), enabled);
        tormera.getAuthenticationService().updateUpdatedAtOfTenantLocation(location.get().id());
        return Response.ok().build();
    }

    @GET
    @Path("/show/{location_id}/building")
    @Operation(
            operationId = "findLocationBuilding",
            summary = "Get the building of a location",
            description = "Returns the floors of the location with their layouts, the infrastructure devices, the " +
                    "connections between them and the taps. A floor that is drawn with the layout of another floor " +
                    "names that floor in layout_floor_id and has no shapes of its own. All coordinates are in " +
                    "meters. The taps are all taps of the tenant that the calling user can access, also those that " +
                    "are not placed or that are at another location. Position and attachment are only set for taps " +
                    "at this location. An access point lists the BSSIDs of the networks it serves. The revision " +
                    "changes with every save of the building and is passed back when saving. A location has up to " +
                    "250 floors, 2000 infrastructure devices and 4000 connections."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Building found.",
                    content = @Content(schema = @Schema(implementation = BuildingResponse.class))),
            @ApiResponse(responseCode = "404", description = "Location not found or not accessible by the calling user.",
                    content = @Content)
    })
    public Response findBuilding(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @Parameter(description = "Location UUID.") @PathParam("location_id") UUID locationId) {
        // Only access and existence are checked here. buildingResponse then reads everything by
        // the location UUID alone.
        if (accessibleLocation(sc, organizationId, tenantId, locationId).isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        return Response.ok(buildingResponse(sc, organizationId, tenantId, locationId)).build();
    }

    /**
     * Builds the full building view of a location. Shapes are grouped per floor, devices are
     * enriched with BSSIDs, asset state and MAC context, and every tap of the tenant that the user
     * can access is listed, with placement only for taps at this location. Both the building read
     * and a successful save return this, so a save hands back the new revision.
     */
    private BuildingResponse buildingResponse(
            SecurityContext sc, UUID organizationId, UUID tenantId, UUID locationId) {
        FloorPlans floorPlans = tormera.getFloorPlans();

        // Shapes, grouped by the floors they belong to.
        Map<UUID, List<FloorShapeResponse>> shapes = Maps.newHashMap();
        // One pass over all shapes of the location. Grouping them by floorId avoids a query per
        // floor.
        for (FloorShapeEntry shape : floorPlans.findShapesOfLocation(locationId)) {
            shapes.computeIfAbsent(shape.floorId(), id -> Lists.newArrayList()).add(shapeResponse(shape));
        }

        List<BuildingFloorResponse> floors = Lists.newArrayList();
        for (TenantLocationFloorEntry floor : floorPlans.findFloors(locationId)) {
            // A floor without shapes gets an empty list through getOrDefault. That covers a floor
            // drawn with another floor's layout, and also a floor that has no shapes yet. Shapes
            // whose floorId matches none of the listed floors never reach the response.
            floors.add(floorResponse(floor, shapes.getOrDefault(floor.uuid(), List.of())));
        }

        // Infrastructure devices with their BSSIDs, in the asset context known for their MACs.
        Map<UUID, List<String>> bssids = floorPlans.findInfrastructureBssids(locationId);
        // Devices without a MAC are left out of the lookup set, and the set merges duplicates when
        // two devices share a MAC.
        List<InfrastructureEntry> devices = floorPlans.findInfrastructure(locationId);
        Set<String> macs = devices.stream()
                .map(InfrastructureEntry::macAddress)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Asset states and MAC contexts are fetched in one batch each for all MACs, not once per
        // device.
        Map<String, AssetManager.AssetState> assets = tormera.getAssetsManager()
                .findAssetStatesByMacs(macs, organizationId, tenantId);
        Map<String, Optional<MacAddressContextEntry>> contexts = tormera.getContextService()
                .findMacAddressContexts(macs, organizationId, tenantId);
        // Each device gets its BSSID list by device UUID, or an empty list when it has none.
        // Devices keep the order returned by findInfrastructure.
        List<InfrastructureResponse> infrastructure = devices.stream()
                .map(device -> infrastructureResponse(
                        device, bssids.getOrDefault(device.uuid(), List.of()), assets, contexts))
                .collect(Collectors.toList());

        // Connections are copied field by field through connectionResponse, with no enrichment.
        List<ConnectionResponse> connections = floorPlans.findConnections(locationId).stream()
                .map(LocationsResource::connectionResponse)
                .collect(Collectors.toList());

        // All taps of the tenant the calling user can access, with placement and attachment only for those
        // that are at this location.
        Map<UUID, TapAttachmentEntry> attachments = Maps.newHashMap();
        // Keyed by tap UUID. If two attachment rows named the same tap, the later one would
        // overwrite the earlier one in this map.
        for (TapAttachmentEntry attachment : floorPlans.findTapAttachments(locationId)) {
            attachments.put(attachment.tapUuid(), attachment);
        }
        // Names of all tenant locations, so a tap at another location can be shown with that
        // location's UUID and name.
        Map<UUID, String> locationNames = Maps.newHashMap();
        for (TenantLocationEntry location : tormera.getAuthenticationService()
                .findAllTenantLocations(organizationId, tenantId, Integer.MAX_VALUE, 0)) {
            locationNames.put(location.uuid(), location.name());
        }
        // Copied into a HashSet for constant-time membership checks in the loop below.
        Set<UUID> accessibleTaps = Sets.newHashSet(tormera.getTapManager()
                .allTapUUIDsAccessibleByUser(getAuthenticatedUser(sc), organizationId, tenantId));
        List<BuildingTapResponse> taps = Lists.newArrayList();
        // Iterates all taps of the tenant, not only those at this location, because the editor
        // must also offer unplaced taps and taps placed elsewhere.
        for (Tap tap : tormera.getTapManager().findAllTapsOfTenant(organizationId, tenantId)) {
            if (!accessibleTaps.contains(tap.uuid())) {
                continue;
            }
            // locationId is the receiver so that equals is safe when the tap has no location. A
            // null tap.locationId() simply gives false.
            boolean here = locationId.equals(tap.locationId());
            TapAttachmentEntry attachment = attachments.get(tap.uuid());
            // The tap's location UUID and name appear only if the UUID names an existing tenant
            // location, and a null or unknown UUID leaves both null. The floor and x/y appear only
            // when that location is this one. A tap at another location therefore shows where it
            // is, but not its coordinates there.
            taps.add(BuildingTapResponse.create(
                    tap.uuid(),
                    tap.name(),
                    Tools.isTapActive(tap.lastReport()),
                    locationNames.containsKey(tap.locationId()) ? tap.locationId() : null,
                    locationNames.get(tap.locationId()),
                    here ? tap.floorId() : null,
                    here ? tap.x() : null,
                    here ? tap.y() : null,
                    attachment == null ? null : TapAttachmentResponse.create(
                            attachment.attachmentType(), attachment.infrastructureId(), attachment.connectionId())
            ));
        }
        // Sorted by name ignoring case, for example "alpha", "Beta", "gamma", whatever order the
        // tap manager returned.
        taps.sort(Comparator.comparing(BuildingTapResponse::name, String.CASE_INSENSITIVE_ORDER));

        // Revision and north are read with separate calls, after all other queries of this method.
        return BuildingResponse.create(
                floorPlans.findBuildingRevision(locationId), floorPlans.findBuildingNorth(locationId),
                floors, infrastructure, connections, taps);
    }

    /**
     * Maps a stored shape to its response, one field to one field. A new shape field has to be
     * added here and in the response type. Declared public static so that code outside this class
     * can reuse it.
     */
    public static FloorShapeResponse shapeResponse(FloorShapeEntry shape) {
        return FloorShapeResponse.create(
                shape.uuid(), shape.kind(), shape.outdoorType(), shape.name(), shape.closed(), shape.pathLossExponent(),
                shape.points(), shape.roomUse(), shape.color(), shape.landmarkType()
        );
    }

    @GET
    @Path("/show/{location_id}/floors")
    @Operation(
            operationId = "findLocationFloors",
            summary = "List floors of a location",
            description = "Returns the floors of a location, each with the taps that have a position on it and " +
                    "that the calling user can access. The page size is limited to 250."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Floors found.",
                    content = @Content(schema = @Schema(implementation = TenantLocationFloorListResponse.class))),
            @ApiResponse(responseCode = "404", description = "Location not found or not accessible by the calling user.",
                    content = @Content)
    })
    public Response findFloors(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @Parameter(description = "Location UUID.") @PathParam("location_id") UUID locationId,
            @Parameter(description = "Page size.") @QueryParam("limit") int limit,
            @Parameter(description = "Page offset.") @QueryParam("offset") int offset) {
        // 404 covers both the inaccessible tenant and the unknown location.
        Optional<TenantLocationEntry> location = accessibleLocation(sc, organizationId, tenantId, locationId);
        if (location.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // RestHelpers.pageSize bounds the requested limit, and a negative offset is raised to 0.
        // For example, offset -5 becomes 0, while offset 20 stays 20.
        return Response.ok(RestTools.buildFloorList(tormera, location.get(), getAuthenticatedUser(sc),
                RestHelpers.pageSize(limit), Math.max(offset, 0))).build();
    }

    @PUT
    @RESTSecured(
            value = PermissionLevel.ANY,
            featurePermissions = {"locations_manage"}
    )
    @Path("/show/{location_id}/building")
    @Operation(
            operationId = "saveLocationBuilding",
            summary = "Save the building of a location",
            description = "Replaces the floors, floor layouts, infrastructure devices and connections of the " +
                    "location by the passed ones in a single step. What is not passed is deleted, together with " +
                    "the tap placements on it, also those of taps that the calling user cannot access. A floor, " +
                    "device or connection with a UUID that is not known yet is created with that UUID. The BSSIDs " +
                    "of an access point are replaced by the passed ones, and a BSSID that an access point of " +
                    "another location of the tenant has is refused. The placement of a tap is only changed for " +
                    "taps that are passed, that the calling user can access and whose position or attachment " +
                    "differs from the stored one. A tap with a position or an attachment is moved to this location " +
                    "if it is at another one. Tormera uses the positions of the taps on a floor to trilaterate the " +
                    "position of WiFi signal sources. The revision must be the one that was returned when the " +
                    "building was read: a building that was changed in the meantime is not overwritten. All " +
                    "coordinates are in meters. Requires the locations_manage feature permission.",
            externalDocs = @ExternalDocumentation(description = "WiFi trilateration in the Tormera documentation",
                    url = "https://go.tormera.org/wifi-trilateration")
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Building saved. Returns the building with its new revision.",
                    content = @Content(schema = @Schema(implementation = BuildingResponse.class))),
            @ApiResponse(responseCode = "404", description = "Location not found or not accessible by the calling user.",
                    content = @Content),
            @ApiResponse(responseCode = "409", description = "The building was changed since the passed revision.",
                    content = @Content(schema = @Schema(implementation = ErrorResponse.class))),
            @ApiResponse(responseCode = "422", description = "Invalid building. The response body contains the reason.",
                    content = @Content(schema = @Schema(implementation = ErrorResponse.class)))
    })
    public Response saveBuilding(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @Parameter(description = "Location UUID.") @PathParam("location_id") UUID locationId,
            @RequestBody(description = "The building.", required = true,
                    content = @Content(mediaType = MediaType.APPLICATION_JSON))
            @NotNull BuildingRequest req) {
        // Access is checked before any parsing, so a caller without access learns nothing from
        // validation errors.
        if (accessibleLocation(sc, organizationId, tenantId, locationId).isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The accessible taps are computed once and handed to buildingState, which drops any tap
        // placement outside this set.
        Set<UUID> accessibleTaps = Sets.newHashSet(tormera.getTapManager()
                .allTapUUIDsAccessibleByUser(getAuthenticatedUser(sc), organizationId, tenantId));
        FloorPlans.BuildingState state;
        try {
            // A missing revision is thrown as an IllegalArgumentException inside the try, so it
            // takes the same 422 path as the validation errors.
            if (req.revision() == null) {
                throw new IllegalArgumentException("No revision passed.");
            }
            // buildingState validates and converts the whole request before any write. If it
            // throws, saveBuilding is never called and nothing is stored.
            state = buildingState(req, accessibleTaps);
            // The passed revision lets FloorPlans detect a concurrent change. It then throws
            // BuildingChangedException, which is answered with 409 below.
            tormera.getFloorPlans().saveBuilding(locationId, req.revision(), state);
        } catch (IllegalArgumentException e) {
            // The exception message goes to the client unchanged as the error reason, so validator
            // messages have to be fit for users.
            return unprocessable(e.getMessage());
        } catch (FloorPlans.BuildingChangedException e) {
            return Response.status(Response.Status.CONFLICT)
                    .entity(ErrorResponse.create("The building was changed by someone else in the meantime.")).build();
        }

        // The building is read again after saving, so the caller receives the new revision for its
        // next save.
        return Response.ok(buildingResponse(sc, organizationId, tenantId, locationId)).build();
    }

    @GET
    @Path("/show/{location_id}/floors/{floor_id}/path-loss-exponent")
    @Operation(
            operationId = "estimateFloorPathLossExponent",
            summary = "Estimate the path loss exponent of a floor",
            description = "Estimates the path loss exponent of a floor from the access points that are placed on " +
                    "it in the saved building and have BSSIDs assigned. Their places are known, so the exponent " +
                    "follows from how much weaker the placed taps of the location recorded them at a greater " +
                    "distance. The recordings of the last hour are used, of up to 128 BSSIDs, from taps that the " +
                    "calling user can access and that were not moved in that hour. The estimate is null if there " +
                    "are fewer than six pairs of access points and taps, if it may be off by more than 1.0, or if " +
                    "reading the recordings fails. The response then tells the reason. The floor is not changed."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Estimate calculated, or no estimate possible.",
                    content = @Content(schema = @Schema(implementation = PathLossExponentEstimateResponse.class))),
            @ApiResponse(responseCode = "404", description = "Location or floor not found, or not accessible by the calling user.",
                    content = @Content)
    })
    public Response estimatePathLossExponent(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @Parameter(description = "Location UUID.") @PathParam("location_id") UUID locationId,
            @Parameter(description = "Floor UUID.") @PathParam("floor_id") UUID floorId) {
        Optional<TenantLocationEntry> location = accessibleLocation(sc, organizationId, tenantId, locationId);
        // The floor must belong to this location. findFloors lists this location's floors, and the
        // floor UUID from the path must be among them, otherwise the answer is 404.
        if (location.isEmpty() || tormera.getFloorPlans().findFloors(locationId).stream()
                .noneMatch(floor -> floor.uuid().equals(floorId))) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // With the DOT11 subsystem disabled for the tenant, the tap list is empty and the estimate
        // runs without any taps.
        List<UUID> taps = tormera.getSubsystems().isEnabled(Subsystem.DOT11, organizationId, tenantId)
                ? tormera.getTapManager().allTapUUIDsAccessibleByUser(getAuthenticatedUser(sc), organizationId, tenantId)
                : List.of();

        LocationSolver.ExponentEstimate estimate;
        try {
            // A new locator is created for each request, and it receives the location entry, the
            // floor and the taps.
            estimate = new TrilaterationLocator(tormera).estimatePathLossExponent(location.get(), floorId, taps);
        } catch (Exception e) {
            // Any exception is logged and turned into a 200 with the reason NOT_AVAILABLE, a null
            // estimate and zero counts, so the client gets a reason instead of an error status.
            LOG.warn("Could not estimate the path loss exponent of a floor.", e);
            return Response.ok(PathLossExponentEstimateResponse.create(
                    null, null, 0, 0, "NOT_AVAILABLE", 0, 6)).build();
        }

        boolean found = estimate.finding() == LocationSolver.ExponentFinding.FOUND;
        // Exponent and uncertainty are rounded to one decimal. For example, 2.76 becomes
        // round(27.6) = 28, then 2.8, and 0.34 becomes 0.3. Both stay null unless the finding is
        // FOUND. The trailing 6 is the same value passed in the failure response above.
        return Response.ok(PathLossExponentEstimateResponse.create(
                found ? Math.round(estimate.exponent() * 10.0) / 10d : null,
                found ? Math.round(estimate.uncertainty() * 10.0) / 10d : null,
                estimate.places(), estimate.taps(),
                switch (estimate.finding()) {
                    // The switch expression has no default, so a new ExponentFinding constant
                    // stops compilation until it is mapped here. Two constants are renamed for the
                    // API: NO_SOURCES becomes NO_ACCESS_POINTS and TOO_FEW_PAIRS becomes
                    // TOO_FEW_RECORDINGS.
                    case FOUND -> null;
                    case NO_SOURCES -> "NO_ACCESS_POINTS";
                    case TOO_FEW_PAIRS -> "TOO_FEW_RECORDINGS";
                    case NOT_CLEAR -> "NOT_CLEAR";
                },
                estimate.pairs(), 6
        )).build();
    }

    @GET
    @Path("/show/{location_id}/building/bssids")
    @Operation(
            operationId = "findAccessPointBssids",
            summary = "Look up the BSSIDs of an access point",
            description = "Returns what is known about the passed BSSIDs, which are taken as those of one " +
                    "access point: the SSIDs each of them advertised in the last 24 hours, the monitored " +
                    "networks that expect it and the access point it is assigned to in the saved buildings of " +
                    "the tenant. Also returns other recorded BSSIDs whose address differs from one of the " +
                    "passed ones only in the first octet and the lower half of the last octet. Devices derive " +
                    "the addresses of their virtual access points this way, so these are likely further BSSIDs " +
                    "of the same access point. The address is chosen by the sender, so this is a hint and no " +
                    "proof. Only recordings of taps the calling user can access are used, and none if reading " +
                    "them fails or takes too long. Up to 64 BSSIDs can be passed. Monitored networks are only " +
                    "included if the calling user holds the dot11_monitoring_manage feature permission."
    )
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "BSSIDs looked up.",
                    content = @Content(schema = @Schema(implementation = AccessPointBssidsResponse.class))),
            @ApiResponse(responseCode = "404", description = "Location not found or not accessible by the calling user.",
                    content = @Content),
            @ApiResponse(responseCode = "422", description = "Invalid BSSIDs. The response body contains the reason.",
                    content = @Content(schema = @Schema(implementation = ErrorResponse.class)))
    })
    public Response findAccessPointBssids(
            @Parameter(hidden = true) @Context SecurityContext sc,
            @Parameter(description = "Organization UUID.") @PathParam("organization_id") UUID organizationId,
            @Parameter(description = "Tenant UUID.") @PathParam("tenant_id") UUID tenantId,
            @Parameter(description = "Location UUID.") @PathParam("location_id") UUID locationId,
            @Parameter(description = "Comma separated list of BSSIDs.") @QueryParam("bssids") String bssidsParameter) {
        // Access is checked first. The lookup itself searches the buildings of the whole tenant,
        // not only this location.
        if (accessibleLocation(sc, organizationId, tenantId, locationId).isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        List<String> bssids;
        try {
            // A null or empty parameter becomes an empty list. Otherwise the text is split on
            // commas with no trimming here, and validBssids checks the entries as access point
            // BSSIDs. It throws IllegalArgumentException, which is answered with 422.
            bssids = FloorPlans.validBssids(FloorPlans.InfrastructureType.ACCESS_POINT,
                    Strings.isNullOrEmpty(bssidsParameter) ? List.of() : Arrays.asList(bssidsParameter.split(",")));
        } catch (IllegalArgumentException e) {
            return unprocessable(e.getMessage());
        }

        AuthenticatedUser user = getAuthenticatedUser(sc);
        // With the DOT11 subsystem disabled, no tap is passed, so no recordings are used.
        List<UUID> taps = tormera.getSubsystems().isEnabled(Subsystem.DOT11, organizationId, tenantId)
                ? tormera.getTapManager().allTapUUIDsAccessibleByUser(user, organizationId, tenantId)
                : List.of();
        AccessPointSiblings.Device device;
        try {
            // The window ends at this moment and starts RECORDED_BSSIDS_HOURS earlier, so with 24
            // it covers the last day.
            DateTime now = DateTime.now();
            device = tormera.getDot11().accessPointSiblings().findOfDevice(bssids,
                    TimeRange.create(now.minusHours(RECORDED_BSSIDS_HOURS), now, false), taps);
        } catch (Exception e) {
            // The recordings are a hint. Failing to read them must not fail the whole lookup.
            LOG.warn("Could not look up the recordings of the BSSIDs of an access point.", e);
            // The fallback has no recorded BSSIDs, no similar BSSIDs and limited set to false. The
            // rest of the method still answers with assignments, monitored networks and contexts.
            device = new AccessPointSiblings.Device(List.of(), List.of(), false);
        }

        // Indexes the recordings of the passed BSSIDs by address. Each passed BSSID then finds its
        // own recording, or null if it was not seen in the window.
        Map<String, AccessPointSiblings.Sibling> recorded = Maps.newHashMap();
        device.recorded().forEach(sibling -> recorded.put(sibling.bssid(), sibling));

        // Assignments, monitored networks and contexts are looked up for the passed and the similar BSSIDs.
        List<String> all = Lists.newArrayList(bssids);
        // all holds the passed BSSIDs first and the similar ones after them, so each of the
        // following lookups covers both groups in a single query.
        device.siblings().forEach(sibling -> all.add(sibling.bssid()));
        Map<String, FloorPlans.AccessPointOfBssid> accessPoints = tormera.getFloorPlans()
                .findAccessPointsOfBssids(organizationId, tenantId, all);

        // Stays null without the dot11_monitoring_manage permission. accessPointBssidResponse then
        // reports null instead of an empty list, so null means the data was withheld while an
        // empty list means no match.
        Map<String, List<BssidMonitoredNetworkResponse>> monitoredNetworks = null;
        if (userHasPermission(user, "dot11_monitoring_manage")) {
            monitoredNetworks = Maps.newHashMap();
            for (Dot11.MonitoredNetworkOfBSSID monitoredNetwork : tormera.getDot11()
                    .findMonitoredNetworksOfBSSIDs(organizationId, tenantId, all)) {
                // A BSSID expected by several monitored networks collects all of them in one list.
                monitoredNetworks.computeIfAbsent(monitoredNetwork.bssid(), bssid -> Lists.newArrayList())
                        .add(BssidMonitoredNetworkResponse.create(monitoredNetwork.networkUuid(), monitoredNetwork.ssid()));
            }
        }

        Map<String, Optional<MacAddressContextEntry>> contexts = tormera.getContextService()
                .findMacAddressContexts(all, organizationId, tenantId);

        List<AccessPointBssidResponse> own = Lists.newArrayList();
        // Passed BSSIDs are answered in the order they were passed, including those with no
        // recording.
        for (String bssid : bssids) {
            own.add(accessPointBssidResponse(bssid, recorded.get(bssid), monitoredNetworks, accessPoints, contexts));
        }
        List<AccessPointBssidResponse> similar = Lists.newArrayList();
        // Similar BSSIDs use the sibling itself as the recording, since they were found through
        // recordings in the first place.
        for (AccessPointSiblings.Sibling sibling : device.siblings()) {
            similar.add(accessPointBssidResponse(sibling.bssid(), sibling, monitoredNetworks, accessPoints, contexts));
        }

        // limited comes from the sibling lookup and is false when the fallback was used.
        return Response.ok(AccessPointBssidsResponse.create(own, similar, device.limited())).build();
    }

    /**
     * Builds one BSSID entry. The OUI vendor and the MAC context come from the shared lookups, the
     * SSIDs and last-seen time from the recording, the monitored networks only when the permission
     * allowed them, and the assigned access point when one exists. A missing recording gives an
     * empty SSID list and a null last-seen time.
     */
    private AccessPointBssidResponse accessPointBssidResponse(
            String bssid,
            @Nullable AccessPointSiblings.Sibling recorded,
            @Nullable Map<String, List<BssidMonitoredNetworkResponse>> monitoredNetworks,
            Map<String, FloorPlans.AccessPointOfBssid> accessPoints,
            Map<String, Optional<MacAddressContextEntry>> contexts) {
        // The third argument of the MAC response is passed as null. A BSSID without a stored
        // context gets a null context object through the empty Optional default.
        return AccessPointBssidResponse.create(
                Dot11MacAddressResponse.create(
                        bssid,
                        tormera.getOuiService().lookup(bssid).orElse(null),
                        null,
                        contexts.getOrDefault(bssid, Optional.empty())
                                .map(context -> Dot11MacAddressContextResponse.create(
                                        context.name(), context.description(), context.notes()))
                                .orElse(null)
                ),
                recorded == null ? List.of() : recorded.ssids(),
                recorded == null ? null : recorded.lastSeen(),
                monitoredNetworks == null ? null : monitoredNetworks.getOrDefault(bssid, List.of()),
                accessPoints.containsKey(bssid) ? BssidAccessPointResponse.create(accessPoints.get(bssid)) : null
        );
    }

    /**
     * Length of the recording window for the BSSID lookup, in hours.
     */
    private static final int RECORDED_BSSIDS_HOURS = 24;

    /**
     * Validates a building request and converts it to FloorPlans state without writing anything.
     * Every rejection is an IllegalArgumentException, which saveBuilding answers with 422. The
     * method itself never stores data, so calling it twice with the same request gives the same
     * result or the same exception.
     */
    private static FloorPlans.BuildingState buildingState(BuildingRequest req, Set<UUID> accessibleTaps) {
        // Floors, infrastructure and connections are all required, because the save replaces them
        // completely. Passing an empty list deletes all of that kind, while null is refused. The
        // taps list, by contrast, may be null.
        if (req.floors() == null || req.infrastructure() == null || req.connections() == null) {
            throw new IllegalArgumentException("Floors, infrastructure and connections must be passed.");
        }

        List<FloorPlans.FloorState> floors = Lists.newArrayList();
        for (BuildingFloorRequest request : req.floors()) {
            // A null entry inside a required list fails the whole save instead of being skipped.
            if (request == null) {
                throw new IllegalArgumentException("Empty floor passed.");
            }
            // A missing ceiling height or path loss exponent defaults to 3 before validation, so
            // an omitted value is stored as 3 and not as null.
            float ceilingHeight = request.ceilingHeight() == null ? 3f : request.ceilingHeight();
            float pathLossExponent = request.pathLossExponent() == null ? 3f : request.pathLossExponent();
            // Each validator either returns the accepted value or throws. The floor number, name,
            // ceiling height and exponent are checked here, and the layout floor and the shapes
            // are passed on as given. Every shape is marked closed with true. A null shape entry
            // is mapped to null and handed on in the list.
            floors.add(new FloorPlans.FloorState(
                    request.id(),
                    FloorPlans.validFloorNumber(request.number()),
                    FloorPlans.validName(request.name(), false),
                    FloorPlans.validCeilingHeight(ceilingHeight),
                    FloorPlans.validPathLossExponent(pathLossExponent),
                    request.layoutFloorId(),
                    request.shapes() == null ? List.of() : request.shapes().stream()
                            .map(shape -> shape == null ? null : new FloorPlans.Shape(
                                    shape.kind(), shape.outdoorType(), shape.name(), true, shape.pathLossExponent(),
                                    shape.points(), shape.roomUse(), shape.color(), shape.landmarkType()))
                            .collect(Collectors.toList())
            ));
        }

        // Devices are validated in request order, so the first invalid one decides the error
        // message.
        List<FloorPlans.InfrastructureState> infrastructure = Lists.newArrayList();
        for (BuildingInfrastructureRequest request : req.infrastructure()) {
            if (request == null) {
                throw new IllegalArgumentException("Empty infrastructure device passed.");
            }
            // The type is parsed into the enum first, because validTypeLabel and validBssids both
            // depend on it. It is then stored by its enum name.
            FloorPlans.InfrastructureType type = FloorPlans.parse(
                    FloorPlans.InfrastructureType.class, request.type(), "device type");
            // The name is validated with the second argument true here, unlike floors, which pass
            // false. MAC, coordinates and BSSIDs each go through their FloorPlans validator.
            infrastructure.add(new FloorPlans.InfrastructureState(
                    request.id(),
                    request.floorId(),
                    type.name(),
                    FloorPlans.validTypeLabel(type, request.typeLabel()),
                    FloorPlans.validName(request.name(), true),
                    FloorPlans.validMacAddress(request.macAddress()),
                    FloorPlans.validCoordinate(request.x()),
                    FloorPlans.validCoordinate(request.y()),
                    FloorPlans.validBssids(type, request.bssids())
            ));
        }

        List<FloorPlans.ConnectionState> connections = Lists.newArrayList();
        // Connections reference devices by id only. This method does not check that those ids
        // exist in the request.
        for (BuildingConnectionRequest request : req.connections()) {
            if (request == null) {
                throw new IllegalArgumentException("Empty connection passed.");
            }
            // Only the speed is validated here. The two device ids are passed on unchanged.
            connections.add(new FloorPlans.ConnectionState(
                    request.id(),
                    request.infrastructureAId(),
                    request.infrastructureBId(),
                    FloorPlans.validSpeed(request.speedMbps())
            ));
        }

        // Only taps that are passed and that the calling user can access are applied.
        List<FloorPlans.TapState> taps = Lists.newArrayList();
        // A null taps list counts as no tap changes, not as removing every placement.
        for (BuildingTapRequest request : req.taps() == null ? List.<BuildingTapRequest>of() : req.taps()) {
            // Null entries, entries without a UUID and taps the user can't access are skipped
            // silently. Their stored placements therefore stay as they are, instead of failing the
            // save.
            if (request == null || request.uuid() == null || !accessibleTaps.contains(request.uuid())) {
                continue;
            }
            TapAttachmentRequest attachment = request.attachment();
            // The floor is kept only when x or y is given. For example, x 4.0 with y null keeps
            // the floor and stores y as null, while x and y both null drop the floor. The
            // attachment type is parsed only when an attachment object is present.
            taps.add(new FloorPlans.TapState(
                    request.uuid(),
                    request.x() == null && request.y() == null ? null : request.floorId(),
                    request.x() == null ? null : FloorPlans.validCoordinate(request.x()),
                    request.y() == null ? null : FloorPlans.validCoordinate(request.y()),
                    attachment == null ? null : FloorPlans.parse(FloorPlans.AttachmentType.class, attachment.type(), "attachment type"),
                    attachment == null ? null : attachment.infrastructureId(),
                    attachment == null ? null : attachment.connectionId()
            ));
        }

        // north is passed unvalidated. Everything else has already passed the checks above.
        return new FloorPlans.BuildingState(req.north(), floors, infrastructure, connections, taps);
    }

    /**
     * Returns empty both when the tenant is not accessible and when the location is not found, so
     * every location-scoped endpoint answers both cases with the same 404.
     */
    private Optional<TenantLocationEntry> accessibleLocation(
            SecurityContext sc, UUID organizationId, UUID tenantId, UUID locationId) {
        if (!passedTenantDataAccessible(sc, organizationId, tenantId)) {
            return Optional.empty();
        }

        // Looked up with organization, tenant and location UUID together, as in findOne.
        return tormera.getAuthenticationService().findTenantLocation(locationId, organizationId, tenantId);
    }

    private boolean tenantExists(UUID organizationId, UUID tenantId) {
        Optional<TenantEntry> tenant = tormera.getAuthenticationService().findTenant(tenantId);
        // A tenant that exists but belongs to another organization counts as nonexistent.
        return tenant.isPresent() && tenant.get().organizationUuid().equals(organizationId);
    }

    /**
     * Returns a ready 422 response for a refused name, or empty when the name is acceptable.
     * Callers return the response as is.
     */
    private Optional<Response> rejectLocationName(UUID organizationId, UUID tenantId, String name) {
        // The reserved name is compared trimmed and ignoring case, so "  no location " is refused
        // too. The name is reserved because findNoLocation uses it for taps and alerts without a
        // location.
        if (name.trim().equalsIgnoreCase("No Location")) {
            return Optional.of(unprocessable("The name \"No Location\" is reserved."));
        }

        // The duplicate check receives the name untrimmed. Whether spacing or case matter there is
        // decided by the authentication service.
        if (tormera.getAuthenticationService().tenantLocationNameExists(organizationId, tenantId, name)) {
            return Optional.of(unprocessable("A location with this name already exists."));
        }

        return Optional.empty();
    }

    // Makes all cluster nodes drop their cached environment data.
    private void invalidateEnvironmentData() {
        // A single INVALIDATE_CACHE message with cache_type environment_data is sent to all online
        // nodes, so each node drops its cached environment data.
        tormera.getMessageBus().sendToAllOnlineNodes(ClusterMessage.create(
                MessageType.INVALIDATE_CACHE, Map.of("cache_type", "environment_data"), true));
    }

    /**
     * 422 is passed as a plain status number, with an ErrorResponse body that carries the message.
     */
    private static Response unprocessable(String message) {
        return Response.status(422)
                .entity(ErrorResponse.create(message)).build();
    }

    /**
     * Copies a floor with its already grouped shapes. layoutFloorId is passed through, so a floor
     * drawn with another floor's layout names that floor.
     */
    private static BuildingFloorResponse floorResponse(
            TenantLocationFloorEntry floor, List<FloorShapeResponse> shapes) {
        return BuildingFloorResponse.create(
                floor.uuid(), floor.number(), floor.name(), floor.ceilingHeight(), floor.pathLossExponent(),
                floor.layoutFloorId(), shapes, floor.createdAt(), floor.updatedAt()
        );
    }

    private InfrastructureResponse infrastructureResponse(
            InfrastructureEntry device, List<String> bssids,
            Map<String, AssetManager.AssetState> assets,
            Map<String, Optional<MacAddressContextEntry>> contexts) {
        // The MAC part stays null for a device without a MAC, and then no OUI, asset or context
        // lookup happens.
        EthernetMacAddressResponse mac = null;
        if (device.macAddress() != null) {
            // Asset and context are taken from the maps built once in buildingResponse, so this
            // method issues only the OUI lookup per device.
            AssetManager.AssetState asset = assets.get(device.macAddress());
            // Asset UUID and active flag are null when no asset state is known for the MAC.
            mac = EthernetMacAddressResponse.create(
                    device.macAddress(),
                    tormera.getOuiService().lookup(device.macAddress()).orElse(null),
                    asset == null ? null : asset.uuid(),
                    asset == null ? null : asset.isActive(),
                    RestHelpers.macContextEntryToResponse(contexts.getOrDefault(device.macAddress(), Optional.empty()))
            );
        }

        // The BSSIDs passed in are an empty list for a device without any, never null.
        return InfrastructureResponse.create(
                device.uuid(), device.floorId(), device.deviceType(), device.typeLabel(), device.name(), mac,
                device.x(), device.y(), bssids
        );
    }

    /**
     * Copies the stored connection one to one.
     */
    private static ConnectionResponse connectionResponse(ConnectionEntry connection) {
        return ConnectionResponse.create(
                connection.uuid(), connection.infrastructureAId(), connection.infrastructureBId(), connection.speedMbps()
        );
    }

    /**
     * Builds the summary of one location that findAll and findOne return. It gathers the taps the
     * user can access at the location, the active detection alert count and list, environment data
     * with filtered alerts, the timezone and the floors with their positioned tap counts.
     */
    private LocationSummaryResponse buildLocationSummary(
            TenantLocationEntry location, AuthenticatedUser user, UUID organizationId, UUID tenantId) {
        // Only taps the user is allowed to see, and all active detection alerts that were raised
        // at the location regardless of the assigned taps.
        Set<UUID> accessibleTaps = Sets.newHashSet(tormera.getTapManager()
                .allTapUUIDsAccessibleByUser(user, organizationId, tenantId));
        // Only taps at this location that the user can access are kept. The same filtered list
        // feeds the tap count, the tap list and the per-floor counts.
        List<Tap> taps = tormera.getTapManager().findAllTapsAtLocation(location.uuid()).stream()
                .filter(tap -> accessibleTaps.contains(tap.uuid()))
                .collect(Collectors.toList());
        // The long count is cast to int. The count is taken whether or not the user holds
        // alerts_view, while the alert list below is filled only with that permission.
        int detectionAlertCount = (int) tormera.getDetectionAlertService().countActiveAlertsOfLocation(
                organizationId, tenantId, location.uuid());

        //take the uuid and name, activity of one tap
        List<TapHighLevelInformationDetailsResponse> tapsList = Lists.newArrayList();
        for (Tap tap : taps) {
            tapsList.add(TapHighLevelInformationDetailsResponse.create(
                    tap.uuid(), tap.name(), null, null, Tools.isTapActive(tap.lastReport())));
        }

        // Empty when the environment service has no data for the location. The whole environment
        // part of the response is then null.
        Optional<EnvironmentData> environmentDataOptional = tormera.getEnvironmentService().getEnvironmentData(location.uuid());
        LocationEnvironmentDataResponse environmentDataResponse;
        if (environmentDataOptional.isPresent()) {
            EnvironmentData environment = environmentDataOptional.get();
            List<LocationEnvironmentAlertDetailsResponse> environmentAlerts = Lists.newArrayList();
            for (LocationEnvironmentAlertDetails alertDetails : environment.alerts()) {
                // An alert is dropped when its severity ordinal is below 3, or when it is not
                // currently relevant. For example, ordinal 2 is dropped and ordinal 3 is kept if
                // relevant. An alert with null severity passes the severity filter and is judged
                // only on relevance.
                if ((alertDetails.severity() != null && EnvironmentService.severityOrdinal(alertDetails.severity()) < 3)
                    || !EnvironmentService.alertIsCurrentlyRelevant(alertDetails)) {
                    continue;
                }

                environmentAlerts.add(LocationEnvironmentAlertDetailsResponse.create(
                        alertDetails.event(), alertDetails.severity(),
                        alertDetails.certainty(), alertDetails.urgency(),
                        alertDetails.headline(), alertDetails.description(),
                        alertDetails.senderName(),
                        alertDetails.effective(), alertDetails.expires(), alertDetails.ends()
                ));
            }

            LocationEnvironmentConditionDetailsResponse condition;
            // A missing current condition is reported as null, not as an empty object.
            if (environment.condition() != null) {
                condition = LocationEnvironmentConditionDetailsResponse.create(
                        environment.condition().displayName(),
                        environment.condition().severity()
                );
            } else {
                condition = null;
            }

            // Station, report and the weather values are copied as they are, together with the
            // filtered alert list.
            environmentDataResponse = LocationEnvironmentDataResponse.create(
                    environment.stationId(),
                    environment.metar(),
                    condition,
                    environment.temperature(),
                    environment.windDirection(),
                    environment.windSpeed(),
                    environment.windGust(),
                    environment.visibility(),
                    environmentAlerts
            );
        } else {
            environmentDataResponse = null;
        }

        String timezone;

        // Either coordinate null or exactly 0.0 counts as no coordinates, and no timezone lookup
        // is made. The lookup below receives longitude first and latitude second.
        if (location.longitude() == null || location.latitude() == null
            || location.longitude() == 0.0 || location.latitude() == 0.0 ) {
            // No coordinates, no timezone available.
            timezone = null;
        } else {
            // Try to identify timezone.
            Optional<ZoneId> tz = tormera.getEnvironmentService().getTimezoneAtCoordinates(
                    location.longitude(), location.latitude());

            // A lookup without a result also gives a null timezone. Otherwise the zone's ID string
            // is returned.
            timezone = tz.map(ZoneId::getId).orElse(null);
        }

        List<DetectionAlertDetailsResponse> detectionAlerts = Lists.newArrayList();
        // Without alerts_view the alert list stays empty, although the count above still reports
        // active alerts.
        if (userHasPermission(user, "alerts_view")) {
            // At most 15 active alerts of this location are loaded, and each one costs two further
            // queries for its attributes and its timeline count.
            for (DetectionAlertEntry alert : tormera.getDetectionAlertService().findActiveAlertsOfLocation(
                    organizationId, tenantId, location.uuid(), 15
            )) {
                List<DetectionAlertAttributeEntry> attributes =
                        tormera.getDetectionAlertService().findAlertAttributes(alert.id());
                // The timeline count is reduced by one and never goes below zero. For example, 4
                // entries give 3, and 0 or 1 entries give 0. The location name is passed so the
                // alert details show where the alert was raised.
                detectionAlerts.add(RestTools.buildAlertDetailsResponse(tormera, alert, attributes,
                        location.name(),
                        Math.max(0, tormera.getDetectionAlertService().countAlertTimelineEntries(alert.id()) - 1)));
            }
        }

        // A floor drawn with the layout of another floor has a layout if its source floor has one.
        Set<UUID> floorsWithLayout = tormera.getFloorPlans().findFloorsWithLayout(location.uuid());
        List<LocationFloorDetailsResponse> floors = Lists.newArrayList();
        for (TenantLocationFloorEntry floor : tormera.getFloorPlans().findFloors(location.uuid())) {
            // A tap counts for a floor only when its floorId matches and both x and y are set. A
            // tap with a floor but a missing x is not counted.
            int tapCount = (int) taps.stream()
                    .filter(tap -> floor.uuid().equals(tap.floorId()) && tap.x() != null && tap.y() != null)
                    .count();
            // The layout flag checks the floor's layout source against the set of floors with a
            // layout. A floor that reuses another floor's layout is therefore marked when that
            // source floor has one.
            floors.add(LocationFloorDetailsResponse.create(
                    floor.uuid(), floor.number(), Tools.buildFloorName(floor),
                    floorsWithLayout.contains(floor.layoutSourceId()), tapCount
            ));
        }

        // The tap count is the size of the filtered list, so it always matches the number of
        // listed taps.
        return LocationSummaryResponse.create(
                location.uuid(),
                location.name(),
                location.description(),
                taps.size(),
                detectionAlertCount,
                detectionAlerts,
                timezone,
                environmentDataResponse,
                location.longitude(),
                location.latitude(),
                tapsList,
                floors,
                location.environmentalAlertEventingEnabled(),
                location.createdAt(),
                location.updatedAt()
        );
    }

}
