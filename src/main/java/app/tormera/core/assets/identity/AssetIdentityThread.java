/*
 * Runs on each scheduled execution. It loads every tenant of every organization and runs three
 * identity detectors for each one, passing them the tenant's configuration, which is loaded once
 * per tenant. Each detector call is timed by its own metrics timer and guarded separately, so an
 * exception is logged and the next detector still runs. A second pass then replays duplicate and
 * change detection for each tenant. It visits tenants in the order DetectionReplay.inTurn returns
 * and hands the same Budget object to every replay call.
 */
package app.tormera.core.assets.identity;

import app.tormera.core.TormeraNode;
import app.tormera.core.periodicals.Periodical;
import app.tormera.core.security.authentication.db.TenantEntry;
import app.tormera.core.taps.intake.DetectionReplay;
import app.tormera.core.util.MetricNames;

import com.codahale.metrics.Timer;

import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AssetIdentityThread extends Periodical {

    private static final Logger LOG = LogManager.getLogger(AssetIdentityThread.class);

    /**
     * Source of the authentication service, the assets manager and the metrics registry used
     * below.
     */
    private final TormeraNode tormera;

    /**
     * The detectors are created once and reused for every tenant and every execution, so any state
     * they keep carries over between runs.
     */
    private final DuplicateMacDetector duplicateDetector;
    private final IdentityChangeDetector changeDetector;
    private final AssetSuccessorDetector successorDetector;

    /**
     * Each timer also records failed runs: try-with-resources closes the timer context before the
     * catch block runs.
     */
    private final Timer duplicateTimer;
    private final Timer changeTimer;
    private final Timer successorTimer;

    public AssetIdentityThread(TormeraNode tormera) {
        this.tormera = tormera;

        this.duplicateDetector = new DuplicateMacDetector(tormera);
        this.changeDetector = new IdentityChangeDetector(tormera);
        this.successorDetector = new AssetSuccessorDetector(tormera);

        this.duplicateTimer = tormera.getMetrics().timer(MetricNames.IDENTITY_DUPLICATE_MAC_DETECTION_RUN_TIMER);
        this.changeTimer = tormera.getMetrics().timer(MetricNames.IDENTITY_CHANGE_DETECTION_RUN_TIMER);
        this.successorTimer = tormera.getMetrics().timer(MetricNames.IDENTITY_SUCCESSOR_DETECTION_RUN_TIMER);
    }

    @Override
    protected void execute() {
        // The replay pass below reuses this list, so a tenant added during an execution is first
        // seen on the next one.
        final List<TenantEntry> tenants = tormera.getAuthenticationService().findAllTenantsOfAllOrganizations();
        for (TenantEntry tenant : tenants) {
            final UUID organizationId = tenant.organizationUuid();
            final UUID tenantId = tenant.uuid();

            final AssetIdentityConfiguration config;
            try {
                // A failed load skips all three detectors for this tenant. The replay pass loads
                // the configuration again on its own.
                config = tormera.getAssetsManager().identity().getConfiguration(organizationId, tenantId);
            } catch (Exception e) {
                LOG.error("Could not load asset identity configuration of tenant [{}/{}]. Skipping.", organizationId, tenantId, e);
                continue;
            }

            // Each detector runs on its own; a failure in one does not stop the others.
            try (Timer.Context ignored = duplicateTimer.time()) {
                duplicateDetector.runForTenant(organizationId, tenantId, config);
            } catch (Exception e) {
                LOG.error("Could not run duplicate MAC detection for tenant [{}/{}]. Skipping.", organizationId, tenantId, e);
            }

            try (Timer.Context ignored = changeTimer.time()) {
                changeDetector.runForTenant(organizationId, tenantId, config);
            } catch (Exception e) {
                LOG.error("Could not run identity change detection for tenant [{}/{}]. Skipping.", organizationId, tenantId, e);
            }

            try (Timer.Context ignored = successorTimer.time()) {
                successorDetector.runForTenant(organizationId, tenantId, config);
            } catch (Exception e) {
                LOG.error("Could not run MAC change detection for tenant [{}/{}]. Skipping.", organizationId, tenantId, e);
            }
        }

        // Late data: replay duplicate and change detection per tenant, sharing one budget.
        final DetectionReplay.Budget budget = DetectionReplay.Budget.of(this);
        // Configuration is fetched again here rather than kept from the first loop, so a tenant
        // skipped above is still tried.
        for (TenantEntry tenant : DetectionReplay.inTurn(tenants)) {
            try {
                final AssetIdentityConfiguration config = tormera.getAssetsManager().identity()
                        .getConfiguration(tenant.organizationUuid(), tenant.uuid());
                // Both replay calls share one try, so if duplicate replay throws, change replay
                // for that tenant is skipped as well.
                duplicateDetector.replayForTenant(tenant.organizationUuid(), tenant.uuid(), config, budget);
                changeDetector.replayForTenant(tenant.organizationUuid(), tenant.uuid(), config, budget);
            } catch (Exception e) {
                LOG.error("Could not run asset identity detection over late data of tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e);
            }
        }
    }

    @Override
    public String getName() {
        return "AssetIdentityThread";
    }

}
