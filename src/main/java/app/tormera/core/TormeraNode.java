package app.tormera.core;

import app.tormera.core.context.ContextService;
import app.tormera.core.detection.alerts.DetectionAlertService;
import app.tormera.core.messaging.MessageBus;
import app.tormera.core.oui.OuiService;
import app.tormera.core.quota.QuotaService;
import app.tormera.core.registry.DatabaseCoreRegistry;
import app.tormera.core.registry.Subsystems;
import app.tormera.core.security.authentication.AuthenticationService;
import app.tormera.core.tables.TablesService;
import app.tormera.core.taps.TapManager;
import com.codahale.metrics.MetricRegistry;
import org.jdbi.v3.core.Jdbi;

/*
 * The program's central object: the database and every service that the detectors, periodicals
 * and REST resources reach through it.
 */
public class TormeraNode {

    private final Jdbi database;
    private final MetricRegistry metrics = new MetricRegistry();
    private final DatabaseCoreRegistry databaseCoreRegistry;
    private final Subsystems subsystems;
    private final DetectionAlertService detectionAlertService;
    private final TapManager tapManager;
    private final TablesService tablesService;
    private final OuiService ouiService;
    private final QuotaService quotaService;
    private final MessageBus messageBus;
    private final ContextService contextService;
    private final AuthenticationService authenticationService;

    public TormeraNode(Jdbi database) {
        this.database = database;
        this.databaseCoreRegistry = new DatabaseCoreRegistry(database);
        this.subsystems = new Subsystems();
        this.detectionAlertService = new DetectionAlertService(database);
        this.tapManager = new TapManager(database);
        this.tablesService = new TablesService(database);
        this.ouiService = new OuiService();
        this.quotaService = new QuotaService(database);
        this.messageBus = new MessageBus();
        this.contextService = new ContextService(database);
        this.authenticationService = new AuthenticationService(database);
    }

    public Jdbi getDatabase() {
        return database;
    }

    public MetricRegistry getMetrics() {
        return metrics;
    }

    public DatabaseCoreRegistry getDatabaseCoreRegistry() {
        return databaseCoreRegistry;
    }

    public Subsystems getSubsystems() {
        return subsystems;
    }

    public DetectionAlertService getDetectionAlertService() {
        return detectionAlertService;
    }

    public TapManager getTapManager() {
        return tapManager;
    }

    public TablesService getTablesService() {
        return tablesService;
    }

    public OuiService getOuiService() {
        return ouiService;
    }

    public QuotaService getQuotaService() {
        return quotaService;
    }

    public MessageBus getMessageBus() {
        return messageBus;
    }

    public ContextService getContextService() {
        return contextService;
    }

    public AuthenticationService getAuthenticationService() {
        return authenticationService;
    }

}
