// Stand-in for the platform core's ConnectionManager: table metadata of a connected system and the per-thread resource-licence flag.
package kd.isc.iscb.platform.core.connector;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;

public final class ConnectionManager {

    private static final ThreadLocal<Deque<Boolean>> RES_LICENSE = ThreadLocal.withInitial(ArrayDeque::new);

    private ConnectionManager() {
    }

    public static Table getTable(ConnectionWrapper cn, String tableName) {
        try {
            DatabaseMetaData md = cn.getConnection().getMetaData();
            Table t = readTable(md, tableName);
            if (t == null) t = readTable(md, tableName.toUpperCase(Locale.ROOT));
            if (t != null) return t;
        } catch (SQLException e) {
            throw new RuntimeException("Cannot read table " + tableName + ": " + e.getMessage(), e);
        }
        throw new IllegalArgumentException("Table not found: " + tableName);
    }

    private static Table readTable(DatabaseMetaData md, String name) throws SQLException {
        String schema = null;
        List<Column> columns = new ArrayList<>();
        try (ResultSet rs = md.getColumns(null, null, name, null)) {
            while (rs.next()) {
                // the name is a pattern ('_' matches anything), so keep exact matches of one schema only
                if (!name.equals(rs.getString("TABLE_NAME"))) continue;
                if (schema == null) schema = rs.getString("TABLE_SCHEM");
                if (!schema.equals(rs.getString("TABLE_SCHEM"))) continue;
                columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
            }
        }
        if (columns.isEmpty()) return null;
        Map<Integer, String> pkNames = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, name)) {
            while (rs.next()) pkNames.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
        }
        List<Column> pks = new ArrayList<>();
        for (String pk : pkNames.values()) {
            for (Column c : columns) {
                if (c.getName().equals(pk.toLowerCase(Locale.ROOT))) pks.add(c);
            }
        }
        return new Table(schema, name, columns, pks);
    }

    public static void pushResLicense(boolean hasLicense) {
        RES_LICENSE.get().push(hasLicense);
    }

    public static void popResLicense() {
        RES_LICENSE.get().poll();
    }
}
