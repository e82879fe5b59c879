/*
 * Runs on a schedule as a Periodical and performs Ethernet reconnaissance detection for every
 * tenant of every organization. Each run makes two passes over the same tenant list. The first
 * calls runForTenant on each tenant, and the second replays late-arriving data through
 * replayForTenant. A single ReconDetector is created in the constructor and reused across all runs
 * and tenants.
 */
package app.tormera.core.ethernet.recon;

import app.tormera.core.TormeraNode;
import app.tormera.core.periodicals.Periodical;
import app.tormera.core.security.authentication.db.TenantEntry;
import app.tormera.core.taps.intake.DetectionReplay;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReconThread extends Periodical {

    private static final Logger LOG = LogManager.getLogger(ReconThread.class);

    private final TormeraNode tormera;
    private final ReconDetector detector;

    public ReconThread(final TormeraNode tormera) {
        this.tormera = tormera;
        this.detector = new ReconDetector(tormera);
    }

    @Override
    protected void execute() {
        // The tenant list is fetched once per run, so both passes see the same tenants even if
        // tenants change mid-run.
        final List<TenantEntry> tenants = tormera.getAuthenticationService().findAllTenantsOfAllOrganizations();

        for (TenantEntry tenant : tenants) {
            // Failures are caught per tenant and logged with the exception, so one tenant's error
            // does not stop detection for the rest.
            try {
                detector.runForTenant(tenant.organizationUuid(), tenant.uuid());
            } catch (Exception e) {
                LOG.error("Could not run recon detection for tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e);
            }
        }

        // One budget is created per run and shared by every tenant in the replay loop, rather than
        // a fresh budget per tenant.
        final DetectionReplay.Budget budget = DetectionReplay.Budget.of(this);
        // The replay pass iterates tenants in the order returned by DetectionReplay.inTurn instead
        // of the raw list order used above.
        for (TenantEntry tenant : DetectionReplay.inTurn(tenants)) {
            try {
                detector.replayForTenant(tenant.organizationUuid(), tenant.uuid(), budget);
            } catch (Exception e) {
                LOG.error("Could not run recon detection over late data of tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e);
            }
        }
    }

    @Override
    public String getName() {
        // Returns the simple class name, "ReconThread".
        return ReconThread.class.getSimpleName();
    }

}
