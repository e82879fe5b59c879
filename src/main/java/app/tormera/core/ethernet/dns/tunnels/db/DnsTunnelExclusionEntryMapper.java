/*
 * Maps a dns_tunnel_exclusions row to a DnsTunnelExclusionEntry.
 */
package app.tormera.core.ethernet.dns.tunnels.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.joda.time.DateTime;

/**
 * Jdbi row mapper for dns_tunnel_exclusions. Each row must carry id, uuid, name, enabled,
 * client_address_cidr, domain, match_count and last_matched_at, or the lookup of the missing
 * column throws.
 */
public class DnsTunnelExclusionEntryMapper implements RowMapper<DnsTunnelExclusionEntry> {

    @Override
    public DnsTunnelExclusionEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        // Read into a local first so that a SQL NULL stays null; Joda's new DateTime(null) would
        // give the current time instead.
        final Timestamp lastMatchedAt = rs.getTimestamp("last_matched_at");
        // getBoolean and getLong return false and 0 for SQL NULL, so a null enabled or match_count
        // becomes false or 0, while the nullable text columns come through as null.
        return DnsTunnelExclusionEntry.create(
                rs.getLong("id"),
                rs.getObject("uuid", UUID.class),
                rs.getString("name"),
                rs.getBoolean("enabled"),
                rs.getString("client_address_cidr"),
                rs.getString("domain"),
                rs.getLong("match_count"),
                lastMatchedAt == null ? null : new DateTime(lastMatchedAt)
        );
    }

}
