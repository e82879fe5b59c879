/*
 * Maps a row with the columns bucket (timestamp) and value (count) to a
 * GenericIntegerHistogramEntry, for use as a Jdbi row mapper.
 */
package app.tormera.core.shared.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.joda.time.DateTime;

public class GenericIntegerHistogramEntryMapper implements RowMapper<GenericIntegerHistogramEntry> {

    @Override
    public GenericIntegerHistogramEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        return GenericIntegerHistogramEntry.create(
                new DateTime(rs.getTimestamp("bucket")),
                rs.getLong("value")
        );
    }

}
