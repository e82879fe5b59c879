/*
 * Maps a row of icmp_exclusions to a IcmpExclusionEntry.
 */
package app.tormera.core.ethernet.icmp.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.joda.time.DateTime;

/**
 * Jdbi row mapper for icmp_exclusions. It reads uuid, name, enabled, source_mac, source_cidr,
 * match_count and last_matched_at; the row id is not read, so entries built here carry the uuid as
 * their only identity.
 */
public class IcmpExclusionEntryMapper implements RowMapper<IcmpExclusionEntry> {

    @Override
    public IcmpExclusionEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        // Kept as a Timestamp so a SQL NULL maps to null; Joda's new DateTime(null) would mean the
        // current time.
        final Timestamp lastMatchedAt = rs.getTimestamp("last_matched_at");
        return IcmpExclusionEntry.create(
                rs.getObject("uuid", UUID.class),
                rs.getString("name"),
                rs.getBoolean("enabled"),
                rs.getString("source_mac"),
                rs.getString("source_cidr"),
                rs.getLong("match_count"),
                lastMatchedAt == null ? null : new DateTime(lastMatchedAt)
        );
    }

}
