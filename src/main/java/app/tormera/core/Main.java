/*
 * Builds the running program in one pass of start(). It sets up a HikariCP pool inside Jdbi with
 * PostgreSQL support, a DateTime binding and the row mappers, then runs the schema scripts, then
 * creates the one TormeraNode that everything else shares. Jersey receives that node through its
 * filters' constructors and through an HK2 binding, and each periodical receives it too; all
 * periodicals run on one scheduler thread. The Grizzly server comes last, and a shutdown hook
 * stops both the scheduler and the server. Mappers and schema are in place before the node exists
 * and before any periodical or request can query.
 */
package app.tormera.core;

import app.tormera.core.ethernet.dns.tunnels.DnsTunnelThread;
import app.tormera.core.ethernet.dns.tunnels.db.DnsTunnelExclusionEntry;
import app.tormera.core.ethernet.dns.tunnels.db.DnsTunnelExclusionEntryMapper;
import app.tormera.core.ethernet.recon.ReconThread;
import app.tormera.core.ethernet.spoofing.SpoofingThread;
import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntry;
import app.tormera.core.ethernet.spoofing.db.SpoofingExclusionEntryMapper;
import app.tormera.core.ethernet.recon.db.ReconExclusionEntry;
import app.tormera.core.ethernet.recon.db.ReconExclusionEntryMapper;
import app.tormera.core.assets.identity.AssetIdentityThread;
import app.tormera.core.assets.identity.db.AssetIdentityExclusionEntry;
import app.tormera.core.assets.identity.db.AssetIdentityExclusionEntryMapper;
import app.tormera.core.ethernet.beacons.db.BeaconExclusionEntry;
import app.tormera.core.ethernet.beacons.db.BeaconExclusionEntryMapper;
import app.tormera.core.ethernet.dhcp.db.DHCPFingerprintExclusionEntry;
import app.tormera.core.ethernet.dhcp.db.DHCPFingerprintExclusionEntryMapper;
import app.tormera.core.ethernet.icmp.db.IcmpExclusionEntry;
import app.tormera.core.ethernet.icmp.db.IcmpExclusionEntryMapper;
import app.tormera.core.dot11.disco.DiscoAnomalyThread;
import app.tormera.core.dot11.monitoring.channelswitches.Dot11ChannelSwitchMonitor;
import app.tormera.core.periodicals.Periodical;
import app.tormera.core.dot11.monitoring.Dot11MultipleChannelsMonitor;
import app.tormera.core.dot11.monitoring.ssids.KnownSSIDsThread;
import app.tormera.core.rest.resources.dot11.Dot11ChannelSwitchesResource;
import app.tormera.core.rest.resources.dot11.Dot11DiscoAnomaliesResource;
import app.tormera.core.rest.resources.locations.LocationsResource;
import app.tormera.core.rest.authentication.AssetTagFilterGuard;
import app.tormera.core.rest.authentication.RESTAuthenticationFilter;
import app.tormera.core.shared.db.GenericIntegerHistogramEntry;
import app.tormera.core.shared.db.GenericIntegerHistogramEntryMapper;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.argument.AbstractArgumentFactory;
import org.jdbi.v3.core.argument.Argument;
import org.jdbi.v3.core.config.ConfigRegistry;
import com.zaxxer.hikari.HikariDataSource;
import org.joda.time.DateTime;
import org.jdbi.v3.postgres.PostgresPlugin;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.datatype.joda.JodaModule;
import tools.jackson.jakarta.rs.base.DatabindExceptionMapper;
import tools.jackson.jakarta.rs.base.StreamReadExceptionMapper;
import tools.jackson.jakarta.rs.json.JacksonJsonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.Timestamp;
import java.sql.Types;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/*
 * Starts the program: connects to PostgreSQL, applies the shipped schema, creates the TormeraNode,
 * serves the REST resources on 127.0.0.1 and schedules every periodical.
 * Settings come from the environment: TORMERA_DATABASE_URL, TORMERA_DATABASE_USER,
 * TORMERA_DATABASE_PASSWORD, TORMERA_HTTP_PORT and TORMERA_PERIODICAL_SECONDS.
 */
public class Main {

    private static final Logger LOG = LogManager.getLogger(Main.class);

    // Applied in this order at every start; each file only creates what is not there yet.
    private static final List<String> SCHEMA = List.of(
            "01-core.sql",
            "02-services.sql",
            "03-auth.sql",
            "04-ethernet.sql",
            "04b-ethernet-dns.sql",
            "04c-ethernet-recon.sql",
            "05-assets.sql",
            "06-dot11.sql",
            "07-channelswitches.sql",
            "08-monitoring.sql",
            "09-locations.sql",
            "10-briefing.sql"
    );

    /**
     * Returns as soon as start() has scheduled the periodicals and started the server. The
     * scheduler's worker comes from the executor's default thread factory and is not a daemon
     * thread, so the process keeps running after main ends.
     */
    public static void main(String[] args) throws IOException {
        start();
        LOG.info("Started.");
    }

    // The REST resources that the start serves.
    static final List<Class<?>> RESOURCES = List.of(
            Dot11DiscoAnomaliesResource.class,
            Dot11ChannelSwitchesResource.class,
            LocationsResource.class
    );

    // The periodicals that the start schedules.
    static List<Periodical> periodicals(TormeraNode tormera) {
        // Builds fresh instances on each call, all holding the same node. start() calls this once,
        // and all eight then share one scheduler thread, so their runs never overlap and a slow
        // one delays the rest.
        return List.of(
                new SpoofingThread(tormera),
                new AssetIdentityThread(tormera),
                new ReconThread(tormera),
                new DnsTunnelThread(tormera),
                new DiscoAnomalyThread(tormera),
                new Dot11ChannelSwitchMonitor(tormera),
                new Dot11MultipleChannelsMonitor(tormera),
                new KnownSSIDsThread(tormera)
        );
    }

    /**
     * Returns the node so callers other than main can reach the services. A failure in reading or
     * running a schema script throws out of here before the server exists.
     */
    public static TormeraNode start() throws IOException {
        // A connection pool: the detectors open a handle for every registry value they read.
        HikariDataSource dataSource = new HikariDataSource();
        // An unset or blank variable falls back to the local default, so an empty value never
        // reaches the driver.
        dataSource.setJdbcUrl(setting("TORMERA_DATABASE_URL", "jdbc:postgresql://127.0.0.1:5432/tormera"));
        dataSource.setUsername(setting("TORMERA_DATABASE_USER", "tormera"));
        dataSource.setPassword(setting("TORMERA_DATABASE_PASSWORD", "tormera"));
        // Each handle that Jdbi opens borrows one connection from this pool and gives it back when
        // the handle closes.
        Jdbi jdbi = Jdbi.create(dataSource);
        jdbi.installPlugin(new PostgresPlugin());
        // Joda DateTime values, which the queries bind directly, bind as timestamps.
        jdbi.registerArgument(new AbstractArgumentFactory<DateTime>(Types.TIMESTAMP) {
            @Override
            protected Argument build(DateTime value, ConfigRegistry config) {
                // Only non-null values reach build; a null DateTime binds as an SQL NULL of the
                // TIMESTAMP type passed above. getMillis keeps the instant and drops the zone, so
                // one moment binds the same value whatever zone its DateTime carries.
                return (position, statement, ctx) -> statement.setTimestamp(position, new Timestamp(value.getMillis()));
            }
        });
        // Row mappers of the entries that the queries map by class (mapTo(X.class)).
        jdbi.registerRowMapper(GenericIntegerHistogramEntry.class, new GenericIntegerHistogramEntryMapper());
        jdbi.registerRowMapper(AssetIdentityExclusionEntry.class, new AssetIdentityExclusionEntryMapper());
        jdbi.registerRowMapper(DHCPFingerprintExclusionEntry.class, new DHCPFingerprintExclusionEntryMapper());
        jdbi.registerRowMapper(BeaconExclusionEntry.class, new BeaconExclusionEntryMapper());
        jdbi.registerRowMapper(IcmpExclusionEntry.class, new IcmpExclusionEntryMapper());
        jdbi.registerRowMapper(DnsTunnelExclusionEntry.class, new DnsTunnelExclusionEntryMapper());
        jdbi.registerRowMapper(ReconExclusionEntry.class, new ReconExclusionEntryMapper());
        jdbi.registerRowMapper(SpoofingExclusionEntry.class, new SpoofingExclusionEntryMapper());
        // Runs after the mappers are registered and before the node is created, so the tables
        // exist before any service built on this Jdbi queries.
        applySchema(jdbi);

        TormeraNode tormera = new TormeraNode(jdbi);

        ResourceConfig config = new ResourceConfig();
        // The JodaModule lets DateTime fields of request and response bodies convert to and from
        // JSON through this provider.
        config.register(new JacksonJsonProvider(JsonMapper.builder().addModule(new JodaModule()).build()));
        // A request body that is no valid JSON for its request class answers 400.
        config.register(DatabindExceptionMapper.class);
        config.register(StreamReadExceptionMapper.class);
        // Set.copyOf drops a duplicate class instead of failing, so a resource listed twice is
        // served once.
        config.registerClasses(Set.copyOf(RESOURCES));
        config.register(new RESTAuthenticationFilter(tormera));
        config.register(new AssetTagFilterGuard(tormera));
        // The resources are registered as classes and built by Jersey; this binding lets them
        // receive the same node by injection.
        config.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(tormera).to(TormeraNode.class);
            }
        });

        // The value serves as both the initial delay and the gap between runs. With 60, the first
        // run starts 60 seconds after start, and each later run starts 60 seconds after the
        // previous one ends. Text that is not a whole number throws NumberFormatException here,
        // and zero or a negative number makes scheduleWithFixedDelay throw
        // IllegalArgumentException.
        long seconds = Long.parseLong(setting("TORMERA_PERIODICAL_SECONDS", "60"));
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        for (Periodical periodical : periodicals(tormera)) {
            // If a run throws, the executor cancels that periodical's later runs while the others
            // keep their schedule.
            scheduler.scheduleWithFixedDelay(periodical, seconds, seconds, TimeUnit.SECONDS);
        }

        // Listens on the loopback address only. The port text is joined in unchecked, so a value
        // that makes no valid URI fails in URI.create.
        URI uri = URI.create("http://127.0.0.1:" + setting("TORMERA_HTTP_PORT", "22900") + "/");
        // This overload starts the server at once, so requests can arrive as soon as it returns.
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(uri, config);
        // shutdownNow interrupts any periodical that is running at exit and does not wait for it
        // to finish.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            scheduler.shutdownNow();
            server.shutdownNow();
        }));
        return tormera;
    }

    /**
     * Each file runs on its own handle in the listed order. The first script that fails throws out
     * of start, and the files after it are not applied.
     */
    private static void applySchema(Jdbi jdbi) throws IOException {
        for (String file : SCHEMA) {
            try (InputStream in = Main.class.getResourceAsStream("/schema/" + file)) {
                String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                jdbi.useHandle(handle -> handle.createScript(sql).execute());
            }
        }
    }

    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : value;
    }

}
