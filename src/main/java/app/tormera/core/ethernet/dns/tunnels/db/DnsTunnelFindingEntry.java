/*
 * A DNS tunnel finding of a tenant (dns_tunnel_findings): a client address that queried many
 * names under one domain, with the indicators found, the counts and averages over its unique
 * queries, samples of names and servers, the record type counts and the taps that saw it.
 */
package app.tormera.core.ethernet.dns.tunnels.db;

import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

@AutoValue
public abstract class DnsTunnelFindingEntry {

    public abstract long id();
    public abstract UUID uuid();
    public abstract String clientAddress();
    @Nullable public abstract String clientMac();
    public abstract String domain();
    public abstract List<String> indicators();
    public abstract long queryCount();
    public abstract long distinctNameCount();
    public abstract double averageEntropy();
    public abstract double averageNameLength();
    public abstract Map<String, Long> recordTypes();
    public abstract List<String> names();
    public abstract List<String> serverAddresses();
    public abstract List<UUID> tapUuids();
    public abstract DateTime firstSeen();
    public abstract DateTime lastSeen();

    public static DnsTunnelFindingEntry create(long id, UUID uuid, String clientAddress, @Nullable String clientMac,
                                               String domain, List<String> indicators, long queryCount,
                                               long distinctNameCount, double averageEntropy,
                                               double averageNameLength, Map<String, Long> recordTypes,
                                               List<String> names, List<String> serverAddresses,
                                               List<UUID> tapUuids, DateTime firstSeen, DateTime lastSeen) {
        return new AutoValue_DnsTunnelFindingEntry(id, uuid, clientAddress, clientMac, domain, indicators,
                queryCount, distinctNameCount, averageEntropy, averageNameLength, recordTypes, names,
                serverAddresses, tapUuids, firstSeen, lastSeen);
    }

}
