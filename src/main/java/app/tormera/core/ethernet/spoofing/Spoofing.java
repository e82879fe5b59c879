/*
 * The spoofing service of the Ethernet subsystem: the tenant configuration and exclusions of the
 * spoofing detectors, and the storage of their findings, victims, DHCP servers and DHCP state.
 * Methods that take a handle run in the caller's transaction.
 */
package app.tormera.core.ethernet.spoofing;

import app.tormera.core.TormeraNode;
import app.tormera.core.ethernet.spoofing.db.ArpSpoofingFindingEntry;
import app.tormera.core.ethernet.spoofing.db.DhcpSpoofingFindingEntry;
import app.tormera.core.ethernet.spoofing.db.DhcpSpoofingServerEntry;
import app.tormera.core.ethernet.spoofing.db.DnsSpoofingFindingEntry;
import app.tormera.core.ethernet.spoofing.db.NameResolutionSpoofingFindingEntry;
import app.tormera.plugin.RegistryKey;

import jakarta.annotation.Nullable;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.mapper.RowMapper;
import org.joda.time.DateTime;

import tools.jackson.databind.ObjectMapper;

/**
 * Each create method inserts a row and then reads it back by id through the same column list that
 * the find methods use, so the returned entry carries the computed victim count. The add and
 * upsert methods add deltas to the stored counters rather than overwriting them. Retention methods
 * open their own handle from the node's database and commit apart from any caller transaction.
 */
public class Spoofing {

    /**
     * Writes DhcpOfferedParameters into the JSONB columns and reads them back; the Jackson
     * annotations on that class supply the snake_case keys. Jackson 3 exceptions are unchecked, so
     * bad stored JSON surfaces as a runtime exception from a row mapper.
     */
    private static final ObjectMapper OM = new ObjectMapper();

    // Victims of a finding are counted from its victims table.
    private static final String ARP_FINDING_COLUMNS = "f.id, f.uuid, f.address, f.spoofer_mac, f.owner_mac, " +
            "f.claim_count, f.unsolicited_count, f.tap_uuids, f.first_seen, f.last_seen, " +
            "(SELECT COUNT(*) FROM spoofing_arp_victims v WHERE v.finding_id = f.id) AS victim_count";
    /**
     * offered and expected are cast to text so that the mapper can read them with getString and
     * parse them with fromJson. Without the alias the cast would rename the columns and the
     * lookups by name would fail.
     */
    private static final String DHCP_FINDING_COLUMNS = "f.id, f.uuid, f.finding_type, f.protocol, f.server_mac, " +
            "f.server_address, f.offered::text AS offered, f.expected::text AS expected, f.transaction_count, f.tap_uuids, " +
            "(SELECT COUNT(*) FROM spoofing_dhcp_victims v WHERE v.finding_id = f.id) AS victim_count";
    /**
     * Used without the f alias, only against spoofing_dhcp_servers itself. There is no victim
     * count here, and it holds exactly the columns that DHCP_SERVER_MAPPER reads.
     */
    private static final String DHCP_SERVER_COLUMNS = "id, protocol, mac, address, trusted, baseline::text AS baseline, " +
            "latest::text AS latest, tap_uuids, first_seen";
    /**
     * The mapper takes the finding's name count from the length of the names array, so no separate
     * count column is selected.
     */
    private static final String NAMERES_FINDING_COLUMNS = "f.id, f.uuid, f.responder_mac, f.responder_addresses, " +
            "f.protocols, f.names, f.response_count, f.tap_uuids, f.first_seen, f.last_seen, " +
            "(SELECT COUNT(*) FROM spoofing_nameres_victims v WHERE v.finding_id = f.id) AS victim_count";
    /**
     * Includes both the forged names and the answers arrays; the mapper takes the name count from
     * the names array length.
     */
    private static final String DNS_FINDING_COLUMNS = "f.id, f.uuid, f.server_address, f.spoofer_mac, f.owner_mac, " +
            "f.forged_count, f.won_count, f.unanswered_count, f.names, f.answers, f.tap_uuids, f.first_seen, f.last_seen, " +
            "(SELECT COUNT(*) FROM spoofing_dns_victims v WHERE v.finding_id = f.id) AS victim_count";

    // The names kept with a victim, in first-seen order.
    private static final int VICTIM_NAMES_LIMIT = 50;

    /**
     * Supplies the core registry read by getConfiguration and the database on which the retention
     * methods open their own handles.
     */
    private final TormeraNode tormera;
    /**
     * Created once per service and returned unchanged by exclusions(), so every caller shares this
     * one instance.
     */
    private final SpoofingExclusions exclusions = new SpoofingExclusions();

    public Spoofing(TormeraNode tormera) {
        this.tormera = tormera;
    }

    /** A victim of an ARP or NDP spoofer: a MAC that got its claims. */
    public record VictimRecord(String mac, @Nullable String address, long packetCount, long unsolicitedCount,
                               DateTime firstSeen, DateTime lastSeen) {}

    /** A client that got an acknowledgement from a DHCP server or selected it. */
    public record DhcpVictimRecord(String mac, @Nullable String assignedAddress, long transactionCount, long leaseCount,
                                   DateTime firstSeen, DateTime lastSeen) {}

    /**
     * Deltas from one processing run, added to the matching counters of a server row or a finding
     * row. They are never used as absolute values.
     */
    public record DhcpActivityCounts(long responseCount, long offerCount, long ackCount, long transactionCount) {}

    /** A client that got poisoned answers for the names. */
    public record NameResolutionVictimRecord(String mac, @Nullable String address, List<String> names,
                                             long responseCount, DateTime firstSeen, DateTime lastSeen) {}

    /** A client that got forged DNS replies for the names. */
    public record DnsVictimRecord(String mac, @Nullable String address, List<String> names, long forgedCount,
                                  long wonCount, long unansweredCount, DateTime firstSeen, DateTime lastSeen) {}

    /** The time in which new DHCP servers become trusted. */
    public record DhcpLearningPeriod(DateTime from, DateTime until) {

        /** True when activity from first to last seen lies inside the period. */
        public boolean covers(DateTime firstSeen, DateTime lastSeen) {
            // Inclusive at both ends, and the whole span must lie inside. Example with a period
            // from hour 10 to hour 16: activity from 10 to 16 is covered, activity from 9 to 12 is
            // not, and activity from 11 to 17 is not.
            return !firstSeen.isBefore(from) && !lastSeen.isAfter(until);
        }

    }

    /**
     * Returns the same instance on every call.
     */
    public SpoofingExclusions exclusions() {
        return exclusions;
    }

    public SpoofingConfiguration getConfiguration(UUID organizationId, UUID tenantId) {
        // Each value is the tenant's registry value or its default, parsed from text. Arguments
        // are positional and must follow the SpoofingConfiguration constructor order. A
        // non-numeric value for an int key throws NumberFormatException, and a boolean key reads
        // as false for anything other than "true", in any case.
        return new SpoofingConfiguration(
                booleanValue(SpoofingRegistryKeys.ARP_DETECTION_ENABLED, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.ARP_DETECTION_WINDOW_MINUTES, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.ARP_OWNER_LOOKBACK_HOURS, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.ARP_MINIMUM_CLAIMS, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.ARP_RETENTION_TIME_DAYS, organizationId, tenantId),
                booleanValue(SpoofingRegistryKeys.ARP_ALERT_ON_NEW, organizationId, tenantId),
                booleanValue(SpoofingRegistryKeys.DHCP_DETECTION_ENABLED, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.DHCP_LEARNING_PERIOD_HOURS, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.DHCP_DETECTION_WINDOW_MINUTES, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.DHCP_RETENTION_TIME_DAYS, organizationId, tenantId),
                booleanValue(SpoofingRegistryKeys.DHCP_ALERT_ON_ROGUE_SERVER, organizationId, tenantId),
                booleanValue(SpoofingRegistryKeys.DHCP_ALERT_ON_PARAMETERS_CHANGED, organizationId, tenantId),
                booleanValue(SpoofingRegistryKeys.NAMERES_DETECTION_ENABLED, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.NAMERES_DETECTION_WINDOW_MINUTES, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.NAMERES_LLMNR_NAME_THRESHOLD, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.NAMERES_NBTNS_NAME_THRESHOLD, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.NAMERES_MDNS_NAME_THRESHOLD, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.NAMERES_RETENTION_TIME_DAYS, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.NAMERES_RESPONSES_RETENTION_TIME_DAYS, organizationId, tenantId),
                booleanValue(SpoofingRegistryKeys.NAMERES_ALERT_ON_NEW, organizationId, tenantId),
                booleanValue(SpoofingRegistryKeys.DNS_DETECTION_ENABLED, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.DNS_DETECTION_WINDOW_MINUTES, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.DNS_OWNER_LOOKBACK_HOURS, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.DNS_MINIMUM_FORGED_REPLIES, organizationId, tenantId),
                intValue(SpoofingRegistryKeys.DNS_RETENTION_TIME_DAYS, organizationId, tenantId),
                booleanValue(SpoofingRegistryKeys.DNS_ALERT_ON_NEW, organizationId, tenantId)
        );
    }

    // ----- ARP and NDP -----

    public List<ArpSpoofingFindingEntry> findActiveArpFindingsOfTenant(Handle handle, UUID organizationId, UUID tenantId, DateTime since) {
        // Findings whose last_seen is at or after since, in id order, with victim counts.
        return findActiveFindings(handle, "spoofing_arp_findings", ARP_FINDING_COLUMNS, ARP_FINDING_MAPPER, organizationId, tenantId, since);
    }

    public Optional<ArpSpoofingFindingEntry> findArpFindingById(Handle handle, long id) {
        // Empty when no ARP finding has this id.
        return findFindingById(handle, "spoofing_arp_findings", ARP_FINDING_COLUMNS, ARP_FINDING_MAPPER, id);
    }

    public ArpSpoofingFindingEntry createArpFinding(Handle handle, UUID organizationId, UUID tenantId, String address,
                                                    String spooferMac, String ownerMac, DateTime firstSeen, DateTime lastSeen) {
        // Only the identity and the seen times are inserted; the counters are left to the table
        // and grown afterwards by addArpFindingCounts. A fresh random UUID is drawn for each
        // finding.
        long id = handle.createUpdate("INSERT INTO spoofing_arp_findings(uuid, organization_id, tenant_id, address, " +
                        "spoofer_mac, owner_mac, first_seen, last_seen) VALUES(:uuid, :organization_id, :tenant_id, " +
                        ":address, :spoofer_mac, :owner_mac, :first_seen, :last_seen)")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("address", address)
                .bind("spoofer_mac", spooferMac)
                .bind("owner_mac", ownerMac)
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .executeAndReturnGeneratedKeys("id")
                .mapTo(Long.class)
                .one();
        // Read back on the same handle so that the uncommitted row is visible and the entry has
        // every column, including a victim count of zero. orElseThrow fails only if the row
        // vanished in between.
        return findArpFindingById(handle, id).orElseThrow();
    }

    /**
     * The counts are deltas. reply_count, broadcast_count and owner_claim_count are stored but are
     * not part of ARP_FINDING_COLUMNS, so the entries returned here never show them.
     */
    public void addArpFindingCounts(Handle handle, long findingId, long claimCount, long replyCount, long unsolicitedCount,
                                    long broadcastCount, long ownerClaimCount, Collection<UUID> previousTaps,
                                    Collection<UUID> taps, DateTime lastSeen) {
        // tap_uuids is replaced by the union of previousTaps and taps, so previousTaps must be the
        // finding's current list or stored taps are lost. GREATEST keeps last_seen from moving
        // back on an older batch, and first_seen is never changed here.
        handle.createUpdate("UPDATE spoofing_arp_findings SET claim_count = claim_count + :claim_count, " +
                        "reply_count = reply_count + :reply_count, unsolicited_count = unsolicited_count + :unsolicited_count, " +
                        "broadcast_count = broadcast_count + :broadcast_count, " +
                        "owner_claim_count = owner_claim_count + :owner_claim_count, tap_uuids = :taps, " +
                        "last_seen = GREATEST(last_seen, :last_seen) WHERE id = :id")
                .bind("claim_count", claimCount)
                .bind("reply_count", replyCount)
                .bind("unsolicited_count", unsolicitedCount)
                .bind("broadcast_count", broadcastCount)
                .bind("owner_claim_count", ownerClaimCount)
                .bind("taps", union(previousTaps, taps))
                .bind("last_seen", lastSeen)
                .bind("id", findingId)
                .execute();
    }

    /**
     * Runs one statement per victim in the given order. A victim already stored for the finding,
     * or a repeated MAC in the collection, is merged rather than duplicated.
     */
    public void upsertArpVictims(Handle handle, long findingId, Collection<VictimRecord> victims) {
        for (VictimRecord v : victims) {
            // On a conflict with (finding_id, mac), a null new address keeps the stored one,
            // counts are summed, and the earliest first_seen and latest last_seen win. Example: a
            // stored packet_count of 3 plus a new 2 gives 5.
            handle.createUpdate("INSERT INTO spoofing_arp_victims(finding_id, mac, address, packet_count, " +
                            "unsolicited_count, first_seen, last_seen) VALUES(:finding_id, :mac, :address, :packet_count, " +
                            ":unsolicited_count, :first_seen, :last_seen) ON CONFLICT (finding_id, mac) DO UPDATE SET " +
                            "address = COALESCE(EXCLUDED.address, spoofing_arp_victims.address), " +
                            "packet_count = spoofing_arp_victims.packet_count + EXCLUDED.packet_count, " +
                            "unsolicited_count = spoofing_arp_victims.unsolicited_count + EXCLUDED.unsolicited_count, " +
                            "first_seen = LEAST(spoofing_arp_victims.first_seen, EXCLUDED.first_seen), " +
                            "last_seen = GREATEST(spoofing_arp_victims.last_seen, EXCLUDED.last_seen)")
                    .bind("finding_id", findingId)
                    .bind("mac", v.mac())
                    .bind("address", v.address())
                    .bind("packet_count", v.packetCount())
                    .bind("unsolicited_count", v.unsolicitedCount())
                    .bind("first_seen", v.firstSeen())
                    .bind("last_seen", v.lastSeen())
                    .execute();
        }
    }

    /**
     * Deletes the tenant's ARP findings last seen before the given time, on a handle of its own.
     */
    public void retentionCleanArpFindings(UUID organizationId, UUID tenantId, DateTime before) {
        retentionClean("spoofing_arp_findings", organizationId, tenantId, before);
    }

    // ----- DHCP, DHCPv6 and router advertisements -----

    /**
     * Learning starts when the first server of the protocol was seen. IPv6 servers and routers
     * are not learned before IPv6 learning started for the tenant.
     */
    public static DateTime dhcpLearningStart(String protocol, DateTime earliestOfProtocol, DateTime ipv6LearningStartedAt) {
        // IPv4 DHCP always starts at its earliest server. For the other protocols, the later of
        // the two times is used. Example: earliest DHCPv6 server at hour 2 and IPv6 learning
        // started at hour 9 gives hour 9; with IPv6 learning started at hour 1 it gives hour 2.
        if (DhcpSpoofingDetector.PROTOCOL_DHCP.equals(protocol) || !ipv6LearningStartedAt.isAfter(earliestOfProtocol)) {
            return earliestOfProtocol;
        }
        return ipv6LearningStartedAt;
    }

    /**
     * The learning period: the given hours from its start, or from a later restart. Learning that
     * was ended (and not restarted since) ends there.
     */
    public static DhcpLearningPeriod dhcpLearningPeriod(DateTime start, @Nullable DateTime restartedAt,
                                                        @Nullable DateTime endedAt, int hours) {
        // A restart counts only when it is after the start. Example: start at hour 0 and 24 hours
        // gives until hour 24; a restart at hour 15 gives 15 to 39.
        DateTime from = restartedAt != null && restartedAt.isAfter(start) ? restartedAt : start;
        DateTime until = from.plusHours(hours);
        // An end before the latest restart belongs to the earlier period and is ignored. Example:
        // start 0, restart 15, ended 10 gives 15 to 39.
        boolean endedBeforeRestart = restartedAt != null && endedAt != null && endedAt.isBefore(restartedAt);
        // An end inside the period cuts it short. Example: start 0, no restart, ended 10 gives 0
        // to 10; with restart 15 and ended 20 it gives 15 to 20. An end after until changes
        // nothing. An end before the start, with no restart, gives a period that covers nothing.
        if (endedAt != null && !endedBeforeRestart && endedAt.isBefore(until)) {
            until = endedAt;
        }
        return new DhcpLearningPeriod(from, until);
    }

    /**
     * The detector's cursor. It is empty both when the tenant has no state row and when the column
     * is null.
     */
    public Optional<DateTime> findDhcpProcessedUntil(Handle handle, UUID organizationId, UUID tenantId) {
        return dhcpState(handle, "processed_until", organizationId, tenantId);
    }

    public void setDhcpProcessedUntil(Handle handle, UUID organizationId, UUID tenantId, DateTime processedUntil) {
        // Creates the tenant's state row on first use. Otherwise only processed_until is
        // overwritten, and the learning columns in the row are kept.
        handle.createUpdate("INSERT INTO spoofing_dhcp_state(organization_id, tenant_id, processed_until) " +
                        "VALUES(:organization_id, :tenant_id, :processed_until) ON CONFLICT (organization_id, tenant_id) " +
                        "DO UPDATE SET processed_until = EXCLUDED.processed_until")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("processed_until", processedUntil)
                .execute();
    }

    /**
     * Empty when there is no row or the column is null; fed into dhcpLearningPeriod as the restart
     * time.
     */
    public Optional<DateTime> findDhcpLearningStartedAt(Handle handle, UUID organizationId, UUID tenantId) {
        return dhcpState(handle, "learning_started_at", organizationId, tenantId);
    }

    /**
     * Empty when there is no row or the column is null; fed into dhcpLearningPeriod as the end
     * time.
     */
    public Optional<DateTime> findDhcpLearningEndedAt(Handle handle, UUID organizationId, UUID tenantId) {
        return dhcpState(handle, "learning_ended_at", organizationId, tenantId);
    }

    /**
     * When IPv6 learning started for the tenant, set on first use: at the detector's cursor for a
     * tenant that was judged before, without a limit for a new tenant.
     */
    public DateTime ipv6LearningStartedAt(Handle handle, UUID organizationId, UUID tenantId) {
        // A new row gets the epoch, so a tenant without history learns IPv6 from any time. On a
        // conflict, a value already set is kept; otherwise processed_until is used, then the
        // epoch. DO UPDATE rather than DO NOTHING is needed so RETURNING yields a row in both
        // cases, which one() requires.
        return new DateTime(handle.createQuery("INSERT INTO spoofing_dhcp_state(organization_id, tenant_id, " +
                        "ipv6_learning_started_at) VALUES(:organization_id, :tenant_id, to_timestamp(0)) " +
                        "ON CONFLICT (organization_id, tenant_id) DO UPDATE SET ipv6_learning_started_at = " +
                        "COALESCE(spoofing_dhcp_state.ipv6_learning_started_at, spoofing_dhcp_state.processed_until, to_timestamp(0)) " +
                        "RETURNING ipv6_learning_started_at")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .mapTo(Timestamp.class)
                .one());
    }

    public List<DhcpSpoofingServerEntry> findAllDhcpServersOfTenant(Handle handle, UUID organizationId, UUID tenantId) {
        // All of the tenant's servers, trusted or not, in id order.
        return handle.createQuery("SELECT " + DHCP_SERVER_COLUMNS + " FROM spoofing_dhcp_servers " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id ORDER BY id")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .map(DHCP_SERVER_MAPPER)
                .list();
    }

    public Optional<DhcpSpoofingServerEntry> findDhcpServerById(Handle handle, long id) {
        // Empty when no server has this id.
        return handle.createQuery("SELECT " + DHCP_SERVER_COLUMNS + " FROM spoofing_dhcp_servers WHERE id = :id")
                .bind("id", id)
                .map(DHCP_SERVER_MAPPER)
                .findOne();
    }

    public DhcpSpoofingServerEntry createDhcpServer(Handle handle, UUID organizationId, UUID tenantId, String protocol,
                                                    String mac, String address, @Nullable String serverIdentifier,
                                                    boolean trusted, @Nullable String trustSource,
                                                    @Nullable DhcpOfferedParameters baseline,
                                                    DateTime firstSeen, DateTime lastSeen) {
        // The baseline is bound as JSON text and cast to JSONB, and a null baseline stores SQL
        // NULL. latest and the activity counters are not set here; addDhcpServerActivity fills
        // them.
        long id = handle.createUpdate("INSERT INTO spoofing_dhcp_servers(organization_id, tenant_id, protocol, mac, " +
                        "address, server_identifier, trusted, trust_source, baseline, first_seen, last_seen) " +
                        "VALUES(:organization_id, :tenant_id, :protocol, :mac, :address, :server_identifier, :trusted, " +
                        ":trust_source, CAST(:baseline AS JSONB), :first_seen, :last_seen)")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("protocol", protocol)
                .bind("mac", mac)
                .bind("address", address)
                .bind("server_identifier", serverIdentifier)
                .bind("trusted", trusted)
                .bind("trust_source", trustSource)
                .bind("baseline", toJson(baseline))
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .executeAndReturnGeneratedKeys("id")
                .mapTo(Long.class)
                .one();
        // Read back on the same handle so the uncommitted row is visible; orElseThrow fails only
        // if it vanished.
        return findDhcpServerById(handle, id).orElseThrow();
    }

    /** Trusts the server as learned in a learning period. */
    public void setDhcpServerLearned(Handle handle, long serverId) {
        // Only trust changes; the baseline, counters and seen times stay as they are.
        handle.createUpdate("UPDATE spoofing_dhcp_servers SET trusted = true, trust_source = 'LEARNED' WHERE id = :id")
                .bind("id", serverId)
                .execute();
    }

    public void setDhcpServerBaseline(Handle handle, long serverId, DhcpOfferedParameters baseline) {
        // Overwrites the whole stored baseline; no merging happens in SQL.
        handle.createUpdate("UPDATE spoofing_dhcp_servers SET baseline = CAST(:baseline AS JSONB) WHERE id = :id")
                .bind("baseline", toJson(baseline))
                .bind("id", serverId)
                .execute();
    }

    public void addDhcpServerActivity(Handle handle, long serverId, DhcpActivityCounts counts,
                                      DhcpOfferedParameters latest, @Nullable String serverIdentifier,
                                      Collection<UUID> previousTaps, Collection<UUID> taps,
                                      DateTime firstSeen, DateTime lastSeen) {
        // Counters are summed and latest is overwritten whole. A null server identifier keeps the
        // stored one, and tap_uuids becomes the union of previousTaps and taps. first_seen can
        // move earlier and last_seen later, never the other way round.
        handle.createUpdate("UPDATE spoofing_dhcp_servers SET response_count = response_count + :response_count, " +
                        "offer_count = offer_count + :offer_count, ack_count = ack_count + :ack_count, " +
                        "transaction_count = transaction_count + :transaction_count, latest = CAST(:latest AS JSONB), " +
                        "server_identifier = COALESCE(:server_identifier, server_identifier), tap_uuids = :taps, " +
                        "first_seen = LEAST(first_seen, :first_seen), last_seen = GREATEST(last_seen, :last_seen) WHERE id = :id")
                .bind("response_count", counts.responseCount())
                .bind("offer_count", counts.offerCount())
                .bind("ack_count", counts.ackCount())
                .bind("transaction_count", counts.transactionCount())
                .bind("latest", toJson(latest))
                .bind("server_identifier", serverIdentifier)
                .bind("taps", union(previousTaps, taps))
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .bind("id", serverId)
                .execute();
    }

    public List<DhcpSpoofingFindingEntry> findActiveDhcpFindingsOfTenant(Handle handle, UUID organizationId, UUID tenantId, DateTime since) {
        // Findings of both types whose last_seen is at or after since, in id order.
        return findActiveFindings(handle, "spoofing_dhcp_findings", DHCP_FINDING_COLUMNS, DHCP_FINDING_MAPPER, organizationId, tenantId, since);
    }

    public Optional<DhcpSpoofingFindingEntry> findDhcpFindingById(Handle handle, long id) {
        // Empty when no DHCP finding has this id.
        return findFindingById(handle, "spoofing_dhcp_findings", DHCP_FINDING_COLUMNS, DHCP_FINDING_MAPPER, id);
    }

    public DhcpSpoofingFindingEntry createDhcpFinding(Handle handle, UUID organizationId, UUID tenantId,
                                                      DhcpSpoofingFindingType type, String protocol, String serverMac,
                                                      String serverAddress, @Nullable String serverIdentifier,
                                                      @Nullable DhcpOfferedParameters offered,
                                                      @Nullable DhcpOfferedParameters expected,
                                                      DateTime firstSeen, DateTime lastSeen) {
        // The type is stored by its enum name and read back with valueOf, so renaming a constant
        // makes existing rows unreadable. A null offered or expected stores SQL NULL.
        long id = handle.createUpdate("INSERT INTO spoofing_dhcp_findings(uuid, organization_id, tenant_id, finding_type, " +
                        "protocol, server_mac, server_address, server_identifier, offered, expected, first_seen, last_seen) " +
                        "VALUES(:uuid, :organization_id, :tenant_id, :finding_type, :protocol, :server_mac, :server_address, " +
                        ":server_identifier, CAST(:offered AS JSONB), CAST(:expected AS JSONB), :first_seen, :last_seen)")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("finding_type", type.name())
                .bind("protocol", protocol)
                .bind("server_mac", serverMac)
                .bind("server_address", serverAddress)
                .bind("server_identifier", serverIdentifier)
                .bind("offered", toJson(offered))
                .bind("expected", toJson(expected))
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .executeAndReturnGeneratedKeys("id")
                .mapTo(Long.class)
                .one();
        // Read back on the same handle so the new row and its zero victim count are visible.
        return findDhcpFindingById(handle, id).orElseThrow();
    }

    public void addDhcpFindingActivity(Handle handle, long findingId, DhcpActivityCounts counts,
                                       @Nullable DhcpOfferedParameters offered, @Nullable String serverIdentifier,
                                       Collection<UUID> previousTaps, Collection<UUID> taps, DateTime lastSeen) {
        // Counters are summed, and a null offered or server identifier keeps the stored value. The
        // new taps are unioned with previousTaps, and last_seen never moves back.
        handle.createUpdate("UPDATE spoofing_dhcp_findings SET response_count = response_count + :response_count, " +
                        "offer_count = offer_count + :offer_count, ack_count = ack_count + :ack_count, " +
                        "transaction_count = transaction_count + :transaction_count, " +
                        "offered = COALESCE(CAST(:offered AS JSONB), offered), " +
                        "server_identifier = COALESCE(:server_identifier, server_identifier), tap_uuids = :taps, " +
                        "last_seen = GREATEST(last_seen, :last_seen) WHERE id = :id")
                .bind("response_count", counts.responseCount())
                .bind("offer_count", counts.offerCount())
                .bind("ack_count", counts.ackCount())
                .bind("transaction_count", counts.transactionCount())
                .bind("offered", toJson(offered))
                .bind("server_identifier", serverIdentifier)
                .bind("taps", union(previousTaps, taps))
                .bind("last_seen", lastSeen)
                .bind("id", findingId)
                .execute();
    }

    /**
     * One statement per client. A MAC already stored for the finding, or repeated in the
     * collection, merges into one row.
     */
    public void upsertDhcpVictims(Handle handle, long findingId, Collection<DhcpVictimRecord> victims) {
        for (DhcpVictimRecord v : victims) {
            // On a conflict, a null new assigned address keeps the stored one, and transaction and
            // lease counts are summed. Example: stored lease_count 1 plus new 2 gives 3. The
            // earliest first_seen and latest last_seen are kept.
            handle.createUpdate("INSERT INTO spoofing_dhcp_victims(finding_id, mac, assigned_address, transaction_count, " +
                            "lease_count, first_seen, last_seen) VALUES(:finding_id, :mac, :assigned_address, " +
                            ":transaction_count, :lease_count, :first_seen, :last_seen) ON CONFLICT (finding_id, mac) DO UPDATE SET " +
                            "assigned_address = COALESCE(EXCLUDED.assigned_address, spoofing_dhcp_victims.assigned_address), " +
                            "transaction_count = spoofing_dhcp_victims.transaction_count + EXCLUDED.transaction_count, " +
                            "lease_count = spoofing_dhcp_victims.lease_count + EXCLUDED.lease_count, " +
                            "first_seen = LEAST(spoofing_dhcp_victims.first_seen, EXCLUDED.first_seen), " +
                            "last_seen = GREATEST(spoofing_dhcp_victims.last_seen, EXCLUDED.last_seen)")
                    .bind("finding_id", findingId)
                    .bind("mac", v.mac())
                    .bind("assigned_address", v.assignedAddress())
                    .bind("transaction_count", v.transactionCount())
                    .bind("lease_count", v.leaseCount())
                    .bind("first_seen", v.firstSeen())
                    .bind("last_seen", v.lastSeen())
                    .execute();
        }
    }

    /**
     * Removes the findings and the untrusted servers last seen before the given time. Trusted
     * servers keep their trust and baseline.
     */
    public void retentionCleanDhcp(UUID organizationId, UUID tenantId, DateTime before) {
        // Findings are deleted on one handle and servers on another, so the two deletes commit
        // separately; if the second fails, the first stays done.
        retentionClean("spoofing_dhcp_findings", organizationId, tenantId, before);
        // Only untrusted servers are deleted; trusted ones stay even when long unseen.
        tormera.getDatabase().useHandle(handle -> handle.createUpdate("DELETE FROM spoofing_dhcp_servers " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND NOT trusted AND last_seen < :before")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("before", before)
                .execute());
    }

    // ----- Name resolution -----

    public List<NameResolutionSpoofingFindingEntry> findActiveNameResolutionFindingsOfTenant(Handle handle, UUID organizationId,
                                                                                           UUID tenantId, DateTime since) {
        // Findings whose last_seen is at or after since, in id order, with victim counts.
        return findActiveFindings(handle, "spoofing_nameres_findings", NAMERES_FINDING_COLUMNS, NAMERES_FINDING_MAPPER, organizationId, tenantId, since);
    }

    public Optional<NameResolutionSpoofingFindingEntry> findNameResolutionFindingById(Handle handle, long id) {
        // Empty when no name resolution finding has this id.
        return findFindingById(handle, "spoofing_nameres_findings", NAMERES_FINDING_COLUMNS, NAMERES_FINDING_MAPPER, id);
    }

    public NameResolutionSpoofingFindingEntry createNameResolutionFinding(Handle handle, UUID organizationId, UUID tenantId,
                                                                          String responderMac, DateTime firstSeen, DateTime lastSeen) {
        // Only the responder and the seen times are inserted; addresses, protocols, names and
        // counters are set later by addNameResolutionFindingActivity.
        long id = handle.createUpdate("INSERT INTO spoofing_nameres_findings(uuid, organization_id, tenant_id, " +
                        "responder_mac, first_seen, last_seen) VALUES(:uuid, :organization_id, :tenant_id, :responder_mac, " +
                        ":first_seen, :last_seen)")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("responder_mac", responderMac)
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .executeAndReturnGeneratedKeys("id")
                .mapTo(Long.class)
                .one();
        // Read back on the same handle so the uncommitted row is visible.
        return findNameResolutionFindingById(handle, id).orElseThrow();
    }

    /**
     * Sets the finding's addresses, protocols and names to the given (grown) lists and adds the
     * counts.
     */
    public void addNameResolutionFindingActivity(Handle handle, long findingId, List<String> responderAddresses,
                                                 List<String> protocols, List<String> names, long responseCount,
                                                 long unicastCount, Collection<UUID> previousTaps, Collection<UUID> taps,
                                                 DateTime lastSeen) {
        // The three arrays are replaced, not appended to, so the caller must pass the complete
        // lists. Example: a stored names array of [a] with a passed [b] becomes [b]. Counters are
        // summed.
        handle.createUpdate("UPDATE spoofing_nameres_findings SET responder_addresses = :responder_addresses, " +
                        "protocols = :protocols, names = :names, response_count = response_count + :response_count, " +
                        "unicast_count = unicast_count + :unicast_count, tap_uuids = :taps, " +
                        "last_seen = GREATEST(last_seen, :last_seen) WHERE id = :id")
                .bind("responder_addresses", responderAddresses.toArray(new String[0]))
                .bind("protocols", protocols.toArray(new String[0]))
                .bind("names", names.toArray(new String[0]))
                .bind("response_count", responseCount)
                .bind("unicast_count", unicastCount)
                .bind("taps", union(previousTaps, taps))
                .bind("last_seen", lastSeen)
                .bind("id", findingId)
                .execute();
    }

    /**
     * One statement per victim; names_limit must be bound because mergedNames refers to it.
     */
    public void upsertNameResolutionVictims(Handle handle, long findingId, Collection<NameResolutionVictimRecord> victims) {
        for (NameResolutionVictimRecord v : victims) {
            // On a conflict, names become the stored ones followed by the new ones, each once,
            // capped at VICTIM_NAMES_LIMIT. Response counts are summed, and a null address keeps
            // the stored one.
            handle.createUpdate("INSERT INTO spoofing_nameres_victims(finding_id, mac, address, names, response_count, " +
                            "first_seen, last_seen) VALUES(:finding_id, :mac, :address, :names, :response_count, :first_seen, " +
                            ":last_seen) ON CONFLICT (finding_id, mac) DO UPDATE SET " +
                            "address = COALESCE(EXCLUDED.address, spoofing_nameres_victims.address), " +
                            "names = " + mergedNames("spoofing_nameres_victims") + ", " +
                            "response_count = spoofing_nameres_victims.response_count + EXCLUDED.response_count, " +
                            "first_seen = LEAST(spoofing_nameres_victims.first_seen, EXCLUDED.first_seen), " +
                            "last_seen = GREATEST(spoofing_nameres_victims.last_seen, EXCLUDED.last_seen)")
                    .bind("finding_id", findingId)
                    .bind("mac", v.mac())
                    .bind("address", v.address())
                    .bind("names", v.names().toArray(new String[0]))
                    .bind("response_count", v.responseCount())
                    .bind("first_seen", v.firstSeen())
                    .bind("last_seen", v.lastSeen())
                    .bind("names_limit", VICTIM_NAMES_LIMIT)
                    .execute();
        }
    }

    public void retentionCleanNameResolutionFindings(UUID organizationId, UUID tenantId, DateTime before) {
        // Deletes the tenant's name resolution findings last seen before the given time, on a
        // handle of its own.
        retentionClean("spoofing_nameres_findings", organizationId, tenantId, before);
    }

    /**
     * Removes the recorded responses of the taps last seen before the given time.
     */
    public void retentionCleanNameResolutionResponses(List<UUID> taps, DateTime before) {
        // Jdbi refuses to bind an empty list by default, and an empty list has nothing to delete.
        if (taps.isEmpty()) {
            return;
        }
        // Scoped by tap rather than by tenant: every recorded response of the listed taps that was
        // last seen before the time is deleted.
        tormera.getDatabase().useHandle(handle -> handle.createUpdate("DELETE FROM name_resolution_responses " +
                        "WHERE tap_uuid IN (<taps>) AND last_seen < :before")
                .bindList("taps", taps)
                .bind("before", before)
                .execute());
    }

    // ----- DNS -----

    public List<DnsSpoofingFindingEntry> findActiveDnsFindingsOfTenant(Handle handle, UUID organizationId, UUID tenantId, DateTime since) {
        // Findings whose last_seen is at or after since, in id order, with victim counts.
        return findActiveFindings(handle, "spoofing_dns_findings", DNS_FINDING_COLUMNS, DNS_FINDING_MAPPER, organizationId, tenantId, since);
    }

    public Optional<DnsSpoofingFindingEntry> findDnsFindingById(Handle handle, long id) {
        // Empty when no DNS finding has this id.
        return findFindingById(handle, "spoofing_dns_findings", DNS_FINDING_COLUMNS, DNS_FINDING_MAPPER, id);
    }

    public DnsSpoofingFindingEntry createDnsFinding(Handle handle, UUID organizationId, UUID tenantId, String serverAddress,
                                                    String spooferMac, String ownerMac, DateTime firstSeen, DateTime lastSeen) {
        // Counters, names and answers are not inserted here; addDnsFindingActivity sets them
        // afterwards.
        long id = handle.createUpdate("INSERT INTO spoofing_dns_findings(uuid, organization_id, tenant_id, server_address, " +
                        "spoofer_mac, owner_mac, first_seen, last_seen) VALUES(:uuid, :organization_id, :tenant_id, " +
                        ":server_address, :spoofer_mac, :owner_mac, :first_seen, :last_seen)")
                .bind("uuid", UUID.randomUUID())
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("server_address", serverAddress)
                .bind("spoofer_mac", spooferMac)
                .bind("owner_mac", ownerMac)
                .bind("first_seen", firstSeen)
                .bind("last_seen", lastSeen)
                .executeAndReturnGeneratedKeys("id")
                .mapTo(Long.class)
                .one();
        // Read back on the same handle so the uncommitted row is visible.
        return findDnsFindingById(handle, id).orElseThrow();
    }

    /**
     * Adds the counts and sets the finding's names and answers to the given (grown) lists.
     */
    public void addDnsFindingActivity(Handle handle, long findingId, long forgedCount, long wonCount, long unansweredCount,
                                      List<String> names, List<String> answers, Collection<UUID> previousTaps,
                                      Collection<UUID> taps, DateTime lastSeen) {
        // The three counters are summed, while names and answers are replaced whole, so the caller
        // passes the complete lists. tap_uuids becomes the union with previousTaps.
        handle.createUpdate("UPDATE spoofing_dns_findings SET forged_count = forged_count + :forged_count, " +
                        "won_count = won_count + :won_count, unanswered_count = unanswered_count + :unanswered_count, " +
                        "names = :names, answers = :answers, tap_uuids = :taps, " +
                        "last_seen = GREATEST(last_seen, :last_seen) WHERE id = :id")
                .bind("forged_count", forgedCount)
                .bind("won_count", wonCount)
                .bind("unanswered_count", unansweredCount)
                .bind("names", names.toArray(new String[0]))
                .bind("answers", answers.toArray(new String[0]))
                .bind("taps", union(previousTaps, taps))
                .bind("last_seen", lastSeen)
                .bind("id", findingId)
                .execute();
    }

    /**
     * One statement per victim; names_limit is bound for the mergedNames expression.
     */
    public void upsertDnsVictims(Handle handle, long findingId, Collection<DnsVictimRecord> victims) {
        for (DnsVictimRecord v : victims) {
            // On a conflict, names are merged and capped as in mergedNames, and all three counts
            // are summed. A null address keeps the stored one, and first_seen and last_seen widen.
            handle.createUpdate("INSERT INTO spoofing_dns_victims(finding_id, mac, address, names, forged_count, won_count, " +
                            "unanswered_count, first_seen, last_seen) VALUES(:finding_id, :mac, :address, :names, :forged_count, " +
                            ":won_count, :unanswered_count, :first_seen, :last_seen) ON CONFLICT (finding_id, mac) DO UPDATE SET " +
                            "address = COALESCE(EXCLUDED.address, spoofing_dns_victims.address), " +
                            "names = " + mergedNames("spoofing_dns_victims") + ", " +
                            "forged_count = spoofing_dns_victims.forged_count + EXCLUDED.forged_count, " +
                            "won_count = spoofing_dns_victims.won_count + EXCLUDED.won_count, " +
                            "unanswered_count = spoofing_dns_victims.unanswered_count + EXCLUDED.unanswered_count, " +
                            "first_seen = LEAST(spoofing_dns_victims.first_seen, EXCLUDED.first_seen), " +
                            "last_seen = GREATEST(spoofing_dns_victims.last_seen, EXCLUDED.last_seen)")
                    .bind("finding_id", findingId)
                    .bind("mac", v.mac())
                    .bind("address", v.address())
                    .bind("names", v.names().toArray(new String[0]))
                    .bind("forged_count", v.forgedCount())
                    .bind("won_count", v.wonCount())
                    .bind("unanswered_count", v.unansweredCount())
                    .bind("first_seen", v.firstSeen())
                    .bind("last_seen", v.lastSeen())
                    .bind("names_limit", VICTIM_NAMES_LIMIT)
                    .execute();
        }
    }

    /**
     * Deletes the tenant's DNS findings last seen before the given time, on a handle of its own.
     */
    public void retentionCleanDnsFindings(UUID organizationId, UUID tenantId, DateTime before) {
        retentionClean("spoofing_dns_findings", organizationId, tenantId, before);
    }

    // ----- Helpers -----

    private boolean booleanValue(RegistryKey key, UUID organizationId, UUID tenantId) {
        // Boolean.parseBoolean gives true only for "true" in any case; any other text, or null,
        // gives false.
        return Boolean.parseBoolean(tormera.getDatabaseCoreRegistry().getValueOrDefault(key, organizationId, tenantId));
    }

    private int intValue(RegistryKey key, UUID organizationId, UUID tenantId) {
        // A null or non-numeric value throws NumberFormatException and fails the whole
        // configuration read.
        return Integer.parseInt(tormera.getDatabaseCoreRegistry().getValueOrDefault(key, organizationId, tenantId));
    }

    // The findings table and columns are fixed names above, never user input.
    private static <T> List<T> findActiveFindings(Handle handle, String table, String columns, RowMapper<T> mapper,
                                                  UUID organizationId, UUID tenantId, DateTime since) {
        // The column lists all refer to alias f, which is why the table is aliased here.
        return handle.createQuery("SELECT " + columns + " FROM " + table + " f " +
                        "WHERE f.organization_id = :organization_id AND f.tenant_id = :tenant_id AND f.last_seen >= :since ORDER BY f.id")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("since", since)
                .map(mapper)
                .list();
    }

    /**
     * findOne gives empty for no row; ids are unique, so at most one row is read.
     */
    private static <T> Optional<T> findFindingById(Handle handle, String table, String columns, RowMapper<T> mapper, long id) {
        return handle.createQuery("SELECT " + columns + " FROM " + table + " f WHERE f.id = :id")
                .bind("id", id)
                .map(mapper)
                .findOne();
    }

    // The findings table is one of the fixed names above, never user input.
    private void retentionClean(String findingsTable, UUID organizationId, UUID tenantId, DateTime before) {
        // Runs on a handle of its own, so the delete commits apart from any caller transaction.
        tormera.getDatabase().useHandle(handle -> handle.createUpdate("DELETE FROM " + findingsTable +
                        " WHERE organization_id = :organization_id AND tenant_id = :tenant_id AND last_seen < :before")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .bind("before", before)
                .execute());
    }

    /**
     * The column is one of the three literals passed by the find methods above. Each row maps to
     * an Optional, and flatMap folds "no row" and "null column" into the same empty result.
     */
    private Optional<DateTime> dhcpState(Handle handle, String column, UUID organizationId, UUID tenantId) {
        return handle.createQuery("SELECT " + column + " FROM spoofing_dhcp_state " +
                        "WHERE organization_id = :organization_id AND tenant_id = :tenant_id")
                .bind("organization_id", organizationId)
                .bind("tenant_id", tenantId)
                .map((rs, ctx) -> Optional.ofNullable(rs.getTimestamp(1)).map(DateTime::new))
                .findOne()
                .flatMap(t -> t);
    }

    // The stored names of a victim followed by the new ones, each once, up to the limit.
    private static String mergedNames(String table) {
        // Example: stored [a, b] and new [b, c] concatenate to [a, b, b, c] with ordinals 1 to 4.
        // Grouping keeps a at 1, b at 2 and c at 4, which gives [a, b, c]. Stored names come
        // first, so once a victim holds the limit of names, new ones are dropped.
        return "ARRAY(SELECT n FROM unnest(" + table + ".names || EXCLUDED.names) WITH ORDINALITY AS u(n, i) " +
                "GROUP BY n ORDER BY MIN(i) LIMIT :names_limit)";
    }

    private static UUID[] union(Collection<UUID> previousTaps, Collection<UUID> taps) {
        // LinkedHashSet keeps first-seen order and drops duplicates. Example: [t1, t2] and [t2,
        // t3] give [t1, t2, t3].
        Set<UUID> all = new LinkedHashSet<>(previousTaps);
        all.addAll(taps);
        return all.toArray(new UUID[0]);
    }

    @Nullable
    private static String toJson(@Nullable DhcpOfferedParameters parameters) {
        // Null stays null, so the JSONB cast stores SQL NULL.
        return parameters == null ? null : OM.writeValueAsString(parameters);
    }

    @Nullable
    private static DhcpOfferedParameters fromJson(@Nullable String json) {
        // Reads the text produced by the ::text casts in the column lists. SQL NULL gives null.
        return json == null ? null : OM.readValue(json, DhcpOfferedParameters.class);
    }

    private static List<UUID> uuids(ResultSet rs, String column) throws SQLException {
        // A SQL NULL array gives an empty list. Otherwise the list is a fixed-size view over the
        // driver's array.
        Array array = rs.getArray(column);
        return array == null ? List.of() : Arrays.asList((UUID[]) array.getArray());
    }

    private static List<String> strings(ResultSet rs, String column) throws SQLException {
        // Same as uuids, for text arrays: NULL gives an empty list.
        Array array = rs.getArray(column);
        return array == null ? List.of() : Arrays.asList((String[]) array.getArray());
    }

    private static DateTime time(ResultSet rs, String column) throws SQLException {
        // Wraps the JDBC timestamp as a Joda DateTime in the default time zone.
        return new DateTime(rs.getTimestamp(column));
    }

    /**
     * victim_count comes from the subquery in ARP_FINDING_COLUMNS, and the arguments follow
     * ArpSpoofingFindingEntry.create by position.
     */
    private static final RowMapper<ArpSpoofingFindingEntry> ARP_FINDING_MAPPER = (rs, ctx) -> ArpSpoofingFindingEntry.create(
            rs.getLong("id"),
            rs.getObject("uuid", UUID.class),
            rs.getString("address"),
            rs.getString("spoofer_mac"),
            rs.getString("owner_mac"),
            rs.getLong("claim_count"),
            rs.getLong("unsolicited_count"),
            rs.getLong("victim_count"),
            uuids(rs, "tap_uuids"),
            time(rs, "first_seen"),
            time(rs, "last_seen")
    );

    /**
     * baseline and latest arrive as text from the casts in DHCP_SERVER_COLUMNS and may each be
     * null.
     */
    private static final RowMapper<DhcpSpoofingServerEntry> DHCP_SERVER_MAPPER = (rs, ctx) -> DhcpSpoofingServerEntry.create(
            rs.getLong("id"),
            rs.getString("protocol"),
            rs.getString("mac"),
            rs.getString("address"),
            rs.getBoolean("trusted"),
            fromJson(rs.getString("baseline")),
            fromJson(rs.getString("latest")),
            uuids(rs, "tap_uuids"),
            time(rs, "first_seen")
    );

    /**
     * valueOf throws on a finding_type that no constant matches. offered and expected may each be
     * null.
     */
    private static final RowMapper<DhcpSpoofingFindingEntry> DHCP_FINDING_MAPPER = (rs, ctx) -> DhcpSpoofingFindingEntry.create(
            rs.getLong("id"),
            rs.getObject("uuid", UUID.class),
            DhcpSpoofingFindingType.valueOf(rs.getString("finding_type")),
            rs.getString("protocol"),
            rs.getString("server_mac"),
            rs.getString("server_address"),
            fromJson(rs.getString("offered")),
            fromJson(rs.getString("expected")),
            rs.getLong("transaction_count"),
            rs.getLong("victim_count"),
            uuids(rs, "tap_uuids")
    );

    /**
     * names is read once and used both as the list and, by its size, as the name count.
     */
    private static final RowMapper<NameResolutionSpoofingFindingEntry> NAMERES_FINDING_MAPPER = (rs, ctx) -> {
        List<String> names = strings(rs, "names");
        return NameResolutionSpoofingFindingEntry.create(
                rs.getLong("id"),
                rs.getObject("uuid", UUID.class),
                rs.getString("responder_mac"),
                strings(rs, "responder_addresses"),
                strings(rs, "protocols"),
                names,
                names.size(),
                rs.getLong("response_count"),
                rs.getLong("victim_count"),
                uuids(rs, "tap_uuids"),
                time(rs, "first_seen"),
                time(rs, "last_seen")
        );
    };

    /**
     * The name count is the length of the stored names array; answers are passed as read.
     */
    private static final RowMapper<DnsSpoofingFindingEntry> DNS_FINDING_MAPPER = (rs, ctx) -> {
        List<String> names = strings(rs, "names");
        return DnsSpoofingFindingEntry.create(
                rs.getLong("id"),
                rs.getObject("uuid", UUID.class),
                rs.getString("server_address"),
                rs.getString("spoofer_mac"),
                rs.getString("owner_mac"),
                rs.getLong("forged_count"),
                rs.getLong("won_count"),
                rs.getLong("unanswered_count"),
                names,
                names.size(),
                strings(rs, "answers"),
                rs.getLong("victim_count"),
                uuids(rs, "tap_uuids"),
                time(rs, "first_seen"),
                time(rs, "last_seen")
        );
    };

}
