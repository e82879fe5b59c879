/*
 * Maps a row of dhcp_fingerprint_exclusions to a DHCPFingerprintExclusionEntry.
 */
package app.tormera.core.ethernet.dhcp.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.joda.time.DateTime;

public class DHCPFingerprintExclusionEntryMapper implements RowMapper<DHCPFingerprintExclusionEntry> {

    @Override
    public DHCPFingerprintExclusionEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        // getTimestamp gives null for SQL NULL, and passing null to new DateTime would mean the
        // current time, so this check keeps an absent last match as null.
        final Timestamp lastMatchedAt = rs.getTimestamp("last_matched_at");
        // Arguments follow the order of create(); a NULL enabled or match_count reads as false or
        // 0 through getBoolean and getLong.
        return DHCPFingerprintExclusionEntry.create(
                rs.getObject("uuid", UUID.class),
                rs.getString("name"),
                rs.getBoolean("enabled"),
                rs.getString("mac_pattern"),
                rs.getLong("match_count"),
                lastMatchedAt == null ? null : new DateTime(lastMatchedAt)
        );
    }

}
