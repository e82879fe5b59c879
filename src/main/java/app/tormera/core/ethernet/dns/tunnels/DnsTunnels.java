/*
 * The DNS tunnel service behind getEthernet().dnsTunnels(): a tenant's configuration, its
 * exclusions and the findings (dns_tunnel_findings) that the detector reads, creates and extends
 * within its transaction. Lists and record type counts are stored as JSON.
 */
package app.tormera.core.ethernet.dns.tunnels;

import app.tormera.core.TormeraNode;
import app.tormera.core.ethernet.dns.tunnels.db.DnsTunnelExclusionEntry;
import app.tormera.core.ethernet.dns.tunnels.db.DnsTunnelExclusionEntryMapper;
import app.tormera.core.ethernet.dns.tunnels.db.DnsTunnelFindingEntry;
import app.tormera.plugin.RegistryKey;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.mapper.RowMapper;
import org.joda.time.DateTime;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

import static app.tormera.core.ethernet.dns.tunnels.DnsTunnelRegistryKeys.*;

/**
 * The finding and exclusion methods take a Handle from their caller, so their reads and writes run
 * in the caller's transaction; retentionCleanFindings opens its own handle instead.
 */
public class DnsTunnels {

    private static final Logger LOG = LogManager.getLogger(DnsTunnels.class);

    /**
     * A plain mapper used only to read and write the JSON text columns of findings.
     */
    private static final ObjectMapper OM = JsonMapper.builder().build();

    private static final TypeReference<List<String>> STRINGS = new TypeReference<>() { };

    /**
     * Reads a whole dns_tunnel_findings row: the JSON columns are parsed back into lists and a
     * map, record_types into a LinkedHashMap so the key order of the stored JSON is kept, and
     * tap_uuids is read from a SQL array of UUIDs.
     */
    private static final RowMapper<DnsTunnelFindingEntry> FINDING_MAPPER = (rs, ctx) -> DnsTunnelFindingEntry.create(
            rs.getLong("id"),
            rs.getObject("uuid", UUID.class),
            rs.getString("client_address"),
            rs.getString("client_mac"),
            rs.getString("domain"),
            OM.readValue(rs.getString("indicators"), STRINGS),
            rs.getLong("query_count"),
            rs.getLong("distinct_name_count"),
            rs.getDouble("average_entropy"),
            rs.getDouble("average_name_length"),
            OM.readValue(rs.getString("record_types"), new TypeReference<LinkedHashMap<String, Long>>() { }),
            OM.readValue(rs.getString("names"), STRINGS),
            OM.readValue(rs.getString("server_addresses"), STRINGS),
            Arrays.asList((UUID[]) rs.getArray("tap_uuids").getArray()),
            new DateTime(rs.getTimestamp("first_seen")),
            new DateTime(rs.getTimestamp("last_seen")));

    /**
     * What one detection batch adds to a finding. Counts and averages cover the batch only and
     * are added to the stored ones; record types, names, indicators, servers and taps already
     * include the stored state and replace it.
     */
    public record Activity(long queryCount, long distinctNameCount, long negativeCount,
                           double averageEntropy, double maximumEntropy,
                           double averageNameLength, int maximumNameLength,
                           Map<String, Long> recordTypes, List<String> names, List<String> indicators,
                           List<String> serverAddresses, @Nullable String clientMac, Set<UUID> taps,
                           DateTime lastSeen) {}

    private final TormeraNode tormera;
    /**
     * Exclusions holds no fields, so this one instance serves every tenant and every run.
     */
    private final Exclusions exclusions = new Exclusions();

    public DnsTunnels(TormeraNode tormera) {
        this.tormera = tormera;
    }

    /**
     * Always returns the same instance created with this service.
     */
    public Exclusions exclusions() {
        return exclusions;
    }

    /**
     * The tenant's settings: its registry values, or the keys' defaults where it has none.
     */
    public DnsTunnelConfiguration getConfiguration(UUID organizationId, UUID tenantId) {
        // Each setting is looked up on its own, taking the tenant's value or the key's default;
        // booleans are true only for "true" in any case, and the numbers must parse as integers.
        // Example: a stored entropy threshold of 35 tenths gives 3.5 bits.
        return new DnsTunnelConfiguration(
                Boolean.parseBoolean(tormera.getDatabaseCoreRegistry().getValueOrDefault(DETECTION_ENABLED, organizationId, tenantId)),
                number(DETECTION_WINDOW_MINUTES, organizationId, tenantId),
                number(MINIMUM_DISTINCT_NAMES, organizationId, tenantId),
                number(ENTROPY_THRESHOLD_TENTHS, organizationId, tenantId) / 10.0,
                number(NAME_LENGTH_THRESHOLD, organizationId, tenantId),
                number(RECORD_TYPE_SHARE_THRESHOLD, organizationId, tenantId),
                number(RETENTION_TIME_DAYS, organizationId, tenantId),
                Boolean.parseBoolean(tormera.getDatabaseCoreRegistry().getValueOrDefault(ALERT_ON_NEW, organizationId, tenantId)));
    }

    public void retentionCleanFindings(UUID organizationId, UUID tenantId, DateTime before) {
        // Uses strict less-than, so a finding whose last_seen equals before is kept.
        tormera.getDatabase().useHandle(handle -> handle.createUpdate("DELETE FROM dns_tunnel_findings " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND last_seen < :before")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("before", before)
                .execute());
    }

    /**
     * Findings of the tenant last seen at or after the given time, oldest sighting first.
     */
    public List<DnsTunnelFindingEntry> findActiveFindingsOfTenant(Handle handle, UUID organizationId, UUID tenantId,
                                                                  DateTime since) {
        // since is inclusive, and ascending last_seen puts the finding seen longest ago first.
        return handle.createQuery("SELECT * FROM dns_tunnel_findings WHERE organization_id = :organization_id " +
                        "AND tenant_id = :tenant_id AND last_seen >= :since ORDER BY last_seen ASC")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("since", since)
                .map(FINDING_MAPPER)
                .list();
    }

    public Optional<DnsTunnelFindingEntry> findFindingById(Handle handle, long id) {
        // Empty when no row has this id.
        return handle.createQuery("SELECT * FROM dns_tunnel_findings WHERE id = :id")
                .bind("id", id)
                .map(FINDING_MAPPER)
                .findOne();
    }

    /**
     * A finding without activity yet; addFindingActivity adds the first batch.
     */
    public DnsTunnelFindingEntry createFinding(Handle handle, UUID organizationId, UUID tenantId, String clientAddress,
                                               @Nullable String clientMac, String domain, DateTime firstSeen,
                                               DateTime lastSeen) {
        // RETURNING * lets the entry carry the id the database generates and the values the table
        // fills for columns not set here; the address is cast to inet, so a string that does not
        // parse as an address makes the insert fail.
        return handle.createQuery("INSERT INTO dns_tunnel_findings(uuid, organization_id, tenant_id, client_address, " +
                        "client_mac, domain, first_seen, last_seen) VALUES(:uuid, :organization_id, :tenant_id, " +
                        ":client_address::inet, :client_mac, :domain, :first_seen, :last_seen) RETURNING *")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("client_address", clientAddress)
                .bind("client_mac", clientMac)
                .bind("domain", domain)
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .map(FINDING_MAPPER)
                .one();
    }

    /**
     * Adds a batch: counts are summed, averages weighted by the query counts, maxima kept, and a
     * missing MAC leaves the stored one.
     */
    public void addFindingActivity(Handle handle, long findingId, Activity activity) {
        // Right-hand sides see the row as it was before this update, so query_count inside the
        // average formulas is the stored count, not the summed one. Example: a stored average
        // entropy of 3.0 over 100 queries plus a batch averaging 4.0 over 50 gives (300 + 200) /
        // 150, about 3.33. The lists and map are written as JSON and cast to jsonb, replacing the
        // stored values, and tap_uuids is replaced by the bound array. GREATEST on last_seen keeps
        // an older replayed batch from moving it back.
        handle.createUpdate("UPDATE dns_tunnel_findings SET " +
                        "average_entropy = (average_entropy * query_count + :average_entropy * :query_count) / (query_count + :query_count), " +
                        "average_name_length = (average_name_length * query_count + :average_name_length * :query_count) / (query_count + :query_count), " +
                        "query_count = query_count + :query_count, " +
                        "distinct_name_count = distinct_name_count + :distinct_name_count, " +
                        "negative_count = negative_count + :negative_count, " +
                        "maximum_entropy = GREATEST(maximum_entropy, :maximum_entropy), " +
                        "maximum_name_length = GREATEST(maximum_name_length, :maximum_name_length), " +
                        "record_types = CAST(:record_types AS jsonb), names = CAST(:names AS jsonb), " +
                        "indicators = CAST(:indicators AS jsonb), server_addresses = CAST(:server_addresses AS jsonb), " +
                        "client_mac = COALESCE(:client_mac, client_mac), tap_uuids = :taps, " +
                        "last_seen = GREATEST(last_seen, :last_seen) WHERE id = :id")
                .bind("query_count", activity.queryCount())
                .bind("distinct_name_count", activity.distinctNameCount())
                .bind("negative_count", activity.negativeCount())
                .bind("average_entropy", activity.averageEntropy())
                .bind("maximum_entropy", activity.maximumEntropy())
                .bind("average_name_length", activity.averageNameLength())
                .bind("maximum_name_length", activity.maximumNameLength())
                .bind("record_types", OM.writeValueAsString(activity.recordTypes()))
                .bind("names", OM.writeValueAsString(activity.names()))
                .bind("indicators", OM.writeValueAsString(activity.indicators()))
                .bind("server_addresses", OM.writeValueAsString(activity.serverAddresses()))
                .bind("client_mac", activity.clientMac())
                .bindArray("taps", UUID.class, activity.taps())
                .bind("last_seen", activity.lastSeen())
                .bind("id", findingId)
                .execute();
    }

    /**
     * Throws NumberFormatException when the tenant value or the default is not an integer.
     */
    private int number(RegistryKey key, UUID organizationId, UUID tenantId) {
        return Integer.parseInt(tormera.getDatabaseCoreRegistry().getValueOrDefault(key, organizationId, tenantId));
    }

    /**
     * The DNS tunnel exclusions of a tenant (dns_tunnel_exclusions): compiled once per run, with
     * how often each matched recorded.
     */
    public static class Exclusions {

        /**
         * The enabled exclusions of the tenant with their matchers, oldest first. An exclusion
         * that can not be compiled is logged and left out.
         */
        public Map<DnsTunnelExclusionEntry, DnsTunnelExclusionMatcher> compileEnabled(Handle handle, UUID organizationId,
                                                                                     UUID tenantId) {
            // A LinkedHashMap keeps the ORDER BY id order of the query, so callers iterate
            // exclusions oldest first.
            final Map<DnsTunnelExclusionEntry, DnsTunnelExclusionMatcher> result = new LinkedHashMap<>();
            // Only enabled rows are read; disabled exclusions are neither compiled nor matched.
            for (DnsTunnelExclusionEntry exclusion : handle.createQuery("SELECT * FROM dns_tunnel_exclusions " +
                            "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND enabled ORDER BY id")
                    .bind("organization_id", organizationId)
                    .bind("tenant_id", tenantId)
                    .map(new DnsTunnelExclusionEntryMapper())
                    .list()) {
                // Only IllegalArgumentException, which create throws for a CIDR it can not parse,
                // is caught; that exclusion is skipped and the others still compile.
                try {
                    result.put(exclusion, DnsTunnelExclusionMatcher.create(exclusion));
                } catch (IllegalArgumentException e) {
                    LOG.warn("Skipping unparseable DNS tunnel exclusion [{}].", exclusion.uuid(), e);
                }
            }
            return result;
        }

        /**
         * Adds matches to match_count and sets last_matched_at to the database's NOW(), which in
         * PostgreSQL is the start of the current transaction; a matches of 0 still updates
         * last_matched_at.
         */
        public void recordMatches(Handle handle, long exclusionId, long matches) {
            handle.createUpdate("UPDATE dns_tunnel_exclusions SET match_count = match_count + :matches, " +
                            "last_matched_at = NOW() WHERE id = :id")
                    .bind("matches", matches)
                    .bind("id", exclusionId)
                    .execute();
        }

    }

}
