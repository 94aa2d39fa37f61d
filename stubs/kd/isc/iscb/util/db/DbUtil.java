// Stand-in for the base library's DbUtil: runs parameterized SQL on a JDBC connection.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public final class DbUtil {

    private DbUtil() {
    }

    public static Object executeScalar(Connection cn, String sql, List<Object> params, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            bind(ps, params, types);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQL failed: " + sql + " (" + e.getMessage() + ")", e);
        }
    }

    public static int executeUpdate(Connection cn, String sql, List<Object> params, List<Integer> types) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            bind(ps, params, types);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("SQL failed: " + sql + " (" + e.getMessage() + ")", e);
        }
    }

    /** Binds the parameters in order; a null value is bound as NULL of its type. */
    public static void bind(PreparedStatement ps, List<Object> params, List<Integer> types) throws SQLException {
        if (params == null) return;
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (types == null) {
                ps.setObject(i + 1, v);
            } else if (v == null) {
                ps.setNull(i + 1, types.get(i));
            } else {
                ps.setObject(i + 1, v, types.get(i));
            }
        }
    }

    public static void close(Connection cn) {
        if (cn == null) return;
        try {
            cn.close();
        } catch (SQLException e) {
            // closing quietly
        }
    }

    public static void close(Connection cn, boolean flag) {
        close(cn);
    }
}
