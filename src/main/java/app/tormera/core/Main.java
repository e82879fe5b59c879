package app.tormera.core;

import app.tormera.core.periodicals.Periodical;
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
import org.jdbi.v3.postgres.PostgresPlugin;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.datatype.joda.JodaModule;
import tools.jackson.jakarta.rs.json.JacksonJsonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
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
            "03-auth.sql"
    );

    public static void main(String[] args) throws IOException {
        start();
        LOG.info("Started.");
    }

    // The REST resources that the start serves.
    static final List<Class<?>> RESOURCES = List.of(
    );

    // The periodicals that the start schedules.
    static List<Periodical> periodicals(TormeraNode tormera) {
        return List.of(
        );
    }

    public static TormeraNode start() throws IOException {
        Jdbi jdbi = Jdbi.create(
                setting("TORMERA_DATABASE_URL", "jdbc:postgresql://127.0.0.1:5432/tormera"),
                setting("TORMERA_DATABASE_USER", "tormera"),
                setting("TORMERA_DATABASE_PASSWORD", "tormera"));
        jdbi.installPlugin(new PostgresPlugin());
        // Row mappers of the entries that the files map by class (mapTo(X.class)).
        jdbi.registerRowMapper(GenericIntegerHistogramEntry.class, new GenericIntegerHistogramEntryMapper());
        applySchema(jdbi);

        TormeraNode tormera = new TormeraNode(jdbi);

        ResourceConfig config = new ResourceConfig();
        config.register(new JacksonJsonProvider(JsonMapper.builder().addModule(new JodaModule()).build()));
        config.registerClasses(Set.copyOf(RESOURCES));
        config.register(new RESTAuthenticationFilter(tormera));
        config.register(new AssetTagFilterGuard(tormera));
        config.register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(tormera).to(TormeraNode.class);
            }
        });

        long seconds = Long.parseLong(setting("TORMERA_PERIODICAL_SECONDS", "60"));
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        for (Periodical periodical : periodicals(tormera)) {
            scheduler.scheduleWithFixedDelay(periodical, seconds, seconds, TimeUnit.SECONDS);
        }

        URI uri = URI.create("http://127.0.0.1:" + setting("TORMERA_HTTP_PORT", "22900") + "/");
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(uri, config);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            scheduler.shutdownNow();
            server.shutdownNow();
        }));
        return tormera;
    }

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
