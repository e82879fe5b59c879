/*
 * Maps a recon_exclusions row to a ReconExclusionEntry.
 */
package app.tormera.core.ethernet.recon.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.joda.time.DateTime;

/**
 * Used by Jdbi to turn each selected row into a ReconExclusionEntry. Every column read below is
 * looked up by name, so a query that omits one fails here with an SQLException.
 */
public class ReconExclusionEntryMapper implements RowMapper<ReconExclusionEntry> {

    @Override
    public ReconExclusionEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        // Kept nullable because a SQL NULL (never matched) must stay null. Joda's DateTime(Object)
        // would read a null as the current time.
        final Timestamp lastMatchedAt = rs.getTimestamp("last_matched_at");
        return ReconExclusionEntry.create(
                rs.getLong("id"),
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
