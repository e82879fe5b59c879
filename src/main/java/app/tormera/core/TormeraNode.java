/*
 * Holds one instance of each service for the life of the program, all built in the constructor
 * from the shared Jdbi. Three of them (assets, Ethernet and WiFi) receive the node itself so they
 * can reach the others through its getters. The getters hand back those same instances on every
 * call; only getDot11Collector builds new objects per call. Construction runs in assignment order,
 * so a service given the node can use only the fields assigned before it.
 */
package app.tormera.core;

import app.tormera.core.assets.AssetManager;
import app.tormera.core.briefing.BriefingContext;
import app.tormera.core.briefing.collectors.AlertsCollector;
import app.tormera.core.briefing.collectors.Dot11Collector;
import app.tormera.core.context.ContextService;
import app.tormera.core.detection.alerts.DetectionAlertService;
import app.tormera.core.dot11.Dot11;
import app.tormera.core.environment.EnvironmentService;
import app.tormera.core.floorplans.FloorPlans;
import app.tormera.core.ethernet.Ethernet;
import app.tormera.core.messaging.MessageBus;
import app.tormera.core.oui.OuiService;
import app.tormera.core.quota.QuotaService;
import app.tormera.core.search.SearchSource;
import app.tormera.core.search.sources.ManagementSearch;
import app.tormera.core.registry.DatabaseCoreRegistry;
import app.tormera.core.registry.Subsystems;
import app.tormera.core.security.authentication.AuthenticationService;
import app.tormera.core.tables.TablesService;
import app.tormera.core.taps.TapManager;
import com.codahale.metrics.MetricRegistry;
import org.jdbi.v3.core.Jdbi;

import java.util.List;

/*
 * The program's central object: the database and every service that the detectors, periodicals
 * and REST resources reach through it.
 */
public class TormeraNode {

    private final Jdbi database;
    /**
     * Created along with the node, before the constructor body runs, so it is already set for
     * every service built below.
     */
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
    private final AssetManager assetsManager;
    private final FloorPlans floorPlans;
    private final EnvironmentService environmentService;
    private final Ethernet ethernet;
    private final Dot11 dot11;
    // The search sources of the management area.
    private final List<SearchSource> searchSources = ManagementSearch.sources();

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
        // Receives the node while it is still being built. At this point floorPlans,
        // environmentService, ethernet and dot11 are still null, so AssetManager, and the
        // AssetIdentity and AssetProfiles it builds from the node, can rely only on the fields
        // above.
        this.assetsManager = new AssetManager(this);
        this.floorPlans = new FloorPlans(database);
        this.environmentService = new EnvironmentService();
        // Ethernet and Dot11 come last so that every other service is assigned before they receive
        // the node; Ethernet is built while dot11 is still null.
        this.ethernet = new Ethernet(this);
        this.dot11 = new Dot11(this);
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

    public AssetManager getAssetsManager() {
        return assetsManager;
    }

    public FloorPlans getFloorPlans() {
        return floorPlans;
    }

    public EnvironmentService getEnvironmentService() {
        return environmentService;
    }

    public Ethernet getEthernet() {
        return ethernet;
    }

    public Dot11 getDot11() {
        return dot11;
    }

    public List<SearchSource> getSearchSources() {
        return searchSources;
    }

    // The WiFi section of a briefing, loaded for the context with the alerts new in its window.
    public Dot11Collector getDot11Collector(BriefingContext ctx) {
        // Builds fresh collectors on every call, with nothing cached. The alerts are loaded first,
        // and their result goes to the WiFi collector, which then loads its own section for the
        // same context.
        return new Dot11Collector(ctx, new AlertsCollector(ctx).load()).load();
    }

}
