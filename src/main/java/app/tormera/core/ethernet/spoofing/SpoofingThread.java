/*
 * Runs the four spoofing detectors for each tenant of each organization whenever the periodical
 * executes, then runs them again over late-arriving data. Live detection completes for all tenants
 * before any replay starts. Every detector call sits in its own try block, so an exception is
 * logged with the organization and tenant IDs and the remaining detectors and tenants still run.
 * The detector instances are created once in the constructor and reused by every execution.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.TormeraNode;
import app.tormera.core.periodicals.Periodical;
import app.tormera.core.security.authentication.db.TenantEntry;
import app.tormera.core.taps.intake.DetectionReplay;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SpoofingThread extends Periodical {

    private static final Logger LOG = LogManager.getLogger(SpoofingThread.class);

    private final TormeraNode tormera;

    private final ArpSpoofingDetector arpDetector;
    private final DhcpSpoofingDetector dhcpDetector;
    private final NameResolutionSpoofingDetector nameresDetector;
    private final DnsSpoofingDetector dnsDetector;

    public SpoofingThread(TormeraNode tormera) {
        this.tormera = tormera;
        this.arpDetector = new ArpSpoofingDetector(tormera);
        this.dhcpDetector = new DhcpSpoofingDetector(tormera);
        this.nameresDetector = new NameResolutionSpoofingDetector(tormera);
        this.dnsDetector = new DnsSpoofingDetector(tormera);
    }

    @Override
    protected void execute() {
        // The tenant list is fetched once per run and reused by the replay pass below, so both
        // passes cover the same tenants.
        List<TenantEntry> tenants = tormera.getAuthenticationService().findAllTenantsOfAllOrganizations();

        // Within one tenant the live order is fixed: ARP, then DHCP, then name resolution, then
        // DNS.
        for (TenantEntry tenant : tenants) {
            try {
                arpDetector.runForTenant(tenant.organizationUuid(), tenant.uuid());
            } catch (Exception e) {
                LOG.error("Could not run ARP spoofing detection for tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e
                );
            }

            try {
                dhcpDetector.runForTenant(tenant.organizationUuid(), tenant.uuid());
            } catch (Exception e) {
                LOG.error("Could not run DHCP spoofing detection for tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e
                );
            }

            try {
                nameresDetector.runForTenant(tenant.organizationUuid(), tenant.uuid());
            } catch (Exception e) {
                LOG.error("Could not run name resolution spoofing detection for tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e
                );
            }

            try {
                dnsDetector.runForTenant(tenant.organizationUuid(), tenant.uuid());
            } catch (Exception e) {
                LOG.error("Could not run DNS spoofing detection for tenant [{}/{}]. Skipping.",
                        tenant.organizationUuid(), tenant.uuid(), e
                );
            }
        }

        // Runs detection over late data, sharing a single budget across the tenants and the detector kinds.
        DetectionReplay.Budget budget = DetectionReplay.Budget.of(this);
        // Tenant order for the replay pass comes from DetectionReplay.inTurn rather than directly
        // from the list order used above.
        for (TenantEntry tenant : DetectionReplay.inTurn(tenants)) {
            // The lambdas are built per tenant so each captures that tenant's IDs and the shared
            // budget; none of them runs until replay.run() below.
            List<Runnable> replays = List.of(
                    () -> arpDetector.replayForTenant(tenant.organizationUuid(), tenant.uuid(), budget),
                    () -> dhcpDetector.replayForTenant(tenant.organizationUuid(), tenant.uuid(), budget),
                    () -> nameresDetector.replayForTenant(tenant.organizationUuid(), tenant.uuid(), budget),
                    () -> dnsDetector.replayForTenant(tenant.organizationUuid(), tenant.uuid(), budget)
            );

            // Detector order within a tenant is also taken from inTurn; a failing replay is logged
            // and the loop continues with the next one.
            for (Runnable replay : DetectionReplay.inTurn(replays)) {
                try {
                    replay.run();
                } catch (Exception e) {
                    LOG.error("Could not run spoofing detection over late data of tenant [{}/{}]. Skipping.",
                            tenant.organizationUuid(), tenant.uuid(), e
                    );
                }
            }
        }
    }

    @Override
    public String getName() {
        // Fixed name handed to the Periodical base class.
        return "SpoofingThread";
    }

}
