/*
 * Runs DNS tunnel detection as a Periodical for every tenant of every organization: first live
 * (runForTenant), then over late-arriving data (replayForTenant) with one budget per run. A
 * failure is logged per tenant and the other tenants still run.
 */
package app.tormera.core.ethernet.dns.tunnels;

import app.tormera.core.TormeraNode;
import app.tormera.core.periodicals.Periodical;
import app.tormera.core.security.authentication.db.TenantEntry;
import app.tormera.core.taps.intake.DetectionReplay;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DnsTunnelThread extends Periodical {

    private static final Logger LOG = LogManager.getLogger(DnsTunnelThread.class);

    private final TormeraNode tormera;
    private final DnsTunnelDetector detector;

    public DnsTunnelThread(final TormeraNode tormera) {
        this.tormera = tormera;
        this.detector = new DnsTunnelDetector(tormera);
    }

    /**
     * Two passes share one tenant list: the live pass finishes for every tenant before any replay
     * starts, so replay never runs ahead of live detection in the same run.
     */
    @Override
    protected void execute() {
        final List<TenantEntry> tenants = tormera.getAuthenticationService().findAllTenantsOfAllOrganizations();

        for (TenantEntry tenant : tenants) {
            // The try sits inside the loop, so an exception from one tenant is logged and the loop
            // goes on with the next tenant.
            try {
                detector.runForTenant(tenant.organizationUuid(), tenant.uuid());
            } catch (Exception e) {
                LOG.error("Could not run DNS tunnel detection for tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e);
            }
        }

        // One budget is made for the whole run and handed to each tenant's replay, so it is shared
        // by all tenants rather than renewed per tenant.
        final DetectionReplay.Budget budget = DetectionReplay.Budget.of(this);
        // Tenants are replayed in the order DetectionReplay.inTurn returns, which need not be the
        // order they were fetched in.
        for (TenantEntry tenant : DetectionReplay.inTurn(tenants)) {
            try {
                detector.replayForTenant(tenant.organizationUuid(), tenant.uuid(), budget);
            } catch (Exception e) {
                LOG.error("Could not run DNS tunnel detection over late data of tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e);
            }
        }
    }

    @Override
    public String getName() {
        // The simple class name, "DnsTunnelThread".
        return DnsTunnelThread.class.getSimpleName();
    }

}
