/*
 * Maps a row of assets_identity_exclusions to an AssetIdentityExclusionEntry.
 */
package app.tormera.core.assets.identity.db;

import app.tormera.core.assets.identity.AssetIdentityType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.joda.time.DateTime;

/**
 * Every column read below must be in the query's select list; identity_type and last_matched_at
 * may be NULL.
 */
public class AssetIdentityExclusionEntryMapper implements RowMapper<AssetIdentityExclusionEntry> {

    @Override
    public AssetIdentityExclusionEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        // A stored name that matches no AssetIdentityType constant makes valueOf throw
        // IllegalArgumentException and fails the mapping; NULL means the exclusion covers every
        // detection.
        final String identityType = rs.getString("identity_type");
        // A NULL timestamp, for an exclusion that never matched, stays null instead of becoming a
        // DateTime.
        final Timestamp lastMatchedAt = rs.getTimestamp("last_matched_at");
        return AssetIdentityExclusionEntry.create(
                rs.getLong("id"),
                rs.getObject("uuid", UUID.class),
                rs.getString("name"),
                rs.getBoolean("enabled"),
                rs.getString("mac_pattern"),
                identityType == null ? null : AssetIdentityType.valueOf(identityType),
                rs.getLong("match_count"),
                lastMatchedAt == null ? null : new DateTime(lastMatchedAt)
        );
    }

}
