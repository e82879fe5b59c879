/*
 * Runs as a periodical job that performs disconnection anomaly detection for every tenant of every
 * organization. A first pass runs live detection per tenant; a second pass replays late data,
 * sharing one budget across the tenants that DetectionReplay.inTurn yields. A failure for one
 * tenant is logged and skipped in either pass, so the remaining tenants still run.
 */
package app.tormera.core.dot11.disco;

import app.tormera.core.TormeraNode;
import app.tormera.core.periodicals.Periodical;
import app.tormera.core.security.authentication.db.TenantEntry;
import app.tormera.core.taps.intake.DetectionReplay;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiscoAnomalyThread extends Periodical {

    private static final Logger LOG = LogManager.getLogger(DiscoAnomalyThread.class);

    private final TormeraNode tormera;

    /**
     * One detector instance serves every tenant and both passes across runs.
     */
    private final DiscoAnomalyDetector detector;

    public DiscoAnomalyThread(TormeraNode tormera) {
        this.tormera = tormera;
        this.detector = new DiscoAnomalyDetector(tormera);
    }

    @Override
    protected void execute() {
        // Fetched once per run and reused for both passes.
        List<TenantEntry> tenants = tormera.getAuthenticationService().findAllTenantsOfAllOrganizations();

        for (TenantEntry tenant : tenants) {
            // Catching Exception per tenant keeps one failing tenant from ending the whole run.
            try {
                detector.runForTenant(tenant.organizationUuid(), tenant.uuid());
            } catch (Exception e) {
                LOG.error("Could not run disconnection anomaly detection for tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e);
            }
        }

        // Live detection runs first; the replay over late data then shares one budget across
        // tenants, in the order DetectionReplay.inTurn hands them out.
        DetectionReplay.Budget budget = DetectionReplay.Budget.of(this);

        for (TenantEntry stale : DetectionReplay.inTurn(tenants)) {
            try {
                detector.replayForTenant(stale.organizationUuid(), stale.uuid(), budget);
            } catch (Exception e) {
                LOG.error("Could not run disconnection anomaly detection over late data of tenant [{}/{}]. Skipping.",
                        stale.organizationUuid(), stale.uuid(), e);
            }
        }
    }

    @Override
    public String getName() {
        // The name under which the periodical is identified.
        return "802.11 Disco Anomaly Detector";
    }

}
