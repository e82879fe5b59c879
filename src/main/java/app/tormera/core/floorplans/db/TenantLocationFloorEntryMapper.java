/*
 * Converts one JDBC result row into a TenantLocationFloorEntry by reading each column by name, for
 * use as a Jdbi row mapper.
 */
package app.tormera.core.floorplans.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.joda.time.DateTime;

public class TenantLocationFloorEntryMapper implements RowMapper<TenantLocationFloorEntry> {

    @Override
    public TenantLocationFloorEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        // Arguments must follow the record's component order. getObject returns null for a NULL
        // layout_floor_id, which layoutSourceId treats as using the floor's own UUID, while
        // getLong and getFloat return 0 for NULL columns.
        return new TenantLocationFloorEntry(
                rs.getLong("id"),
                rs.getObject("uuid", UUID.class),
                rs.getObject("location_id", UUID.class),
                rs.getLong("number"),
                rs.getString("name"),
                rs.getFloat("ceiling_height"),
                rs.getFloat("path_loss_exponent"),
                rs.getObject("layout_floor_id", UUID.class),
                new DateTime(rs.getTimestamp("created_at")),
                new DateTime(rs.getTimestamp("updated_at"))
        );
    }

}
