/*
 * Maps a spoofing_exclusions row to a SpoofingExclusionEntry.
 */
package app.tormera.core.ethernet.spoofing.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.joda.time.DateTime;

/**
 * Columns are read by name, so the column order of a SELECT * does not matter, but each named
 * column must be present in the result.
 */
public class SpoofingExclusionEntryMapper implements RowMapper<SpoofingExclusionEntry> {

    @Override
    public SpoofingExclusionEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        // The timestamp is read first so that SQL NULL (never matched) becomes a null DateTime.
        // Joda's DateTime constructor would read a null argument as the current time.
        Timestamp lastMatchedAt = rs.getTimestamp("last_matched_at");
        // getString yields null for SQL NULL in spoofing_type, mac and address_cidr, which fits
        // the @Nullable properties. getBoolean and getLong yield false and 0 for NULL.
        return SpoofingExclusionEntry.create(
                rs.getLong("id"),
                rs.getObject("uuid", UUID.class),
                rs.getString("name"),
                rs.getBoolean("enabled"),
                rs.getString("spoofing_type"),
                rs.getString("mac"),
                rs.getString("address_cidr"),
                rs.getLong("match_count"),
                lastMatchedAt == null ? null : new DateTime(lastMatchedAt)
        );
    }

}
