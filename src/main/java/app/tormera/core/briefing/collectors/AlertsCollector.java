/*
 * The alerts section of a briefing: load() reads the alerts of the organization and tenant that
 * were first raised in the window.
 */
package app.tormera.core.briefing.collectors;

import app.tormera.core.briefing.BriefingContext;
import app.tormera.core.detection.alerts.DetectionType;
import app.tormera.core.detection.alerts.db.DetectionAlertEntry;

import jakarta.annotation.Nullable;

import java.util.List;

public class AlertsCollector {

    private final BriefingContext ctx;
    private List<DetectionAlertEntry> newAlerts = List.of();

    public AlertsCollector(BriefingContext ctx) {
        this.ctx = ctx;
    }

    public AlertsCollector load() {
        this.newAlerts = ctx.tormera().getDetectionAlertService().findAlertsCreatedBetween(
                ctx.organizationId(), ctx.tenantId(), ctx.window().from(), ctx.window().to());
        return this;
    }

    public List<DetectionAlertEntry> newAlerts() {
        return newAlerts;
    }

    /**
     * The detection type of the alert, or null if its stored name is no type (any more).
     */
    @Nullable
    public static DetectionType typeOf(DetectionAlertEntry alert) {
        try {
            return DetectionType.valueOf(alert.detectionType());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
