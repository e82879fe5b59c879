/*
 * Runs the known SSIDs monitor for every tenant that turned it on, with the tenant's dwell time
 * and eventing settings, then replays windows that received late data.
 */
package app.tormera.core.dot11.monitoring.ssids;

import app.tormera.core.TormeraNode;
import app.tormera.core.periodicals.Periodical;
import app.tormera.core.security.authentication.db.TenantEntry;
import app.tormera.core.taps.intake.DetectionReplay;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each run first keeps only the tenants whose IS_ENABLED value parses as true. It then monitors
 * each of those tenants separately, so an exception for one tenant is logged and the rest
 * continue. Finally it walks the same tenant list through DetectionReplay, with a single budget
 * shared across the whole run. Registry values are read and parsed again on every use, so a
 * changed setting applies from the next run.
 */
public class KnownSSIDsThread extends Periodical {

    private static final Logger LOG = LogManager.getLogger(KnownSSIDsThread.class);

    private static final String REPLAY_NAME = "dot11_known_ssids";

    private final TormeraNode tormera;
    private final KnownSSIDsMonitor monitor;

    public KnownSSIDsThread(TormeraNode tormera) {
        this.tormera = tormera;
        this.monitor = new KnownSSIDsMonitor(tormera);
    }

    @Override
    protected void execute() {
        // Boolean.parseBoolean treats any value other than "true" (in any letter case) as false,
        // so a malformed setting turns monitoring off for that tenant.
        final List<TenantEntry> tenants = tormera.getAuthenticationService().findAllTenantsOfAllOrganizations().stream()
                .filter(t -> Boolean.parseBoolean(tormera.getDatabaseCoreRegistry().getValueOrDefault(KnownSSIDsRegistryKeys.IS_ENABLED, t.organizationUuid(), t.uuid())))
                .toList();

        for (TenantEntry tenant : tenants) {
            try {
                monitor.runForTenant(tenant.organizationUuid(), tenant.uuid(), dwellTime(tenant),
                        Boolean.parseBoolean(tormera.getDatabaseCoreRegistry().getValueOrDefault(KnownSSIDsRegistryKeys.EVENTING_ENABLED, tenant.organizationUuid(), tenant.uuid())));
            } catch (Exception e) {
                LOG.error("Could not monitor SSIDs of tenant [{}/{}]. Skipping.", tenant.organizationUuid(), tenant.uuid(), e);
            }
        }

        // Replay starts only after the live pass has finished for every tenant, and it reuses the
        // tenant list captured above.
        final DetectionReplay replay = tormera.getTablesService().backfills().replay();
        // One budget is built per run from this periodical and shared across all tenants below.
        final DetectionReplay.Budget budget = DetectionReplay.Budget.of(this);
        for (TenantEntry tenant : DetectionReplay.inTurn(tenants)) {
            try {
                // REPLAY_NAME is the same string as the monitor's name(). Each replayed moment
                // reruns the monitor with the tenant's current dwell time, and the step comes from
                // DwellTimeMonitor.REPLAY_STEP.
                replay.replayWindows(REPLAY_NAME, tenant.organizationUuid(), tenant.uuid(),
                        () -> DwellTimeMonitor.REPLAY_STEP, budget,
                        moment -> monitor.replayForTenant(tenant.organizationUuid(), tenant.uuid(), dwellTime(tenant), moment));
            } catch (Exception e) {
                LOG.error("Could not monitor SSIDs over late data of tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e);
            }
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException on a non-numeric value. In the live pass, the
     * surrounding catch turns that into a skipped tenant.
     */
    private int dwellTime(TenantEntry tenant) {
        return Integer.parseInt(tormera.getDatabaseCoreRegistry().getValueOrDefault(KnownSSIDsRegistryKeys.DWELL_TIME_MINUTES, tenant.organizationUuid(), tenant.uuid()));
    }

    @Override
    public String getName() {
        return "802.11 Known SSIDs Monitor";
    }

}
