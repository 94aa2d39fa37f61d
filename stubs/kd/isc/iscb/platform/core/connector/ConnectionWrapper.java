// Stand-in for the platform core's ConnectionWrapper: an open JDBC connection to a connected system, with the loaders' queries and batches.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.BasicType;
import kd.isc.iscb.util.io.ObjectReader;

public class ConnectionWrapper implements AutoCloseable {

    private static final ConnectorFactory FACTORY = new ConnectorFactory();

    private final Connection cn;
    private final Map<String, Object> config;

    public ConnectionWrapper(Connection cn, Map<String, Object> config) {
        this.cn = cn;
        this.config = config;
    }

    public Connection getConnection() {
        return cn;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public ConnectorFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void close() {
        DbUtil.close(cn);
    }

    public ObjectReader<DataRow> executeQuery(String sql, List<Object> params, List<Integer> sqlTypes) {
        try {
            PreparedStatement ps = cn.prepareStatement(sql);
            try {
                DbUtil.bind(ps, params, sqlTypes);
                return new RowReader(ps, ps.executeQuery(), sql);
            } catch (SQLException | RuntimeException e) {
                ps.close();
                throw e;
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQL failed: " + sql + " (" + e.getMessage() + ")", e);
        }
    }

    public void executeBatch(String sql, List<List<Object>> rows, List<Integer> sqlTypes) {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (List<Object> row : rows) {
                DbUtil.bind(ps, row, sqlTypes);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException("SQL failed: " + sql + " (" + e.getMessage() + ")", e);
        }
    }

    /** Splits rows into those whose key values already exist in the table and those that do not. */
    public void classify(Table table, List<Map<String, Object>> rows, List<Column> keyColumns,
            List<Map<String, Object>> forInsert, List<Map<String, Object>> forUpdate) {
        StringBuilder sql = new StringBuilder("SELECT 1 FROM ").append(table.getQuotedName()).append(" WHERE ");
        List<Integer> types = new ArrayList<>();
        for (Column k : keyColumns) {
            if (!types.isEmpty()) sql.append(" AND ");
            sql.append(k.getBinding()).append("=?");
            types.add(k.getSqlType());
        }
        for (Map<String, Object> row : rows) {
            List<Object> params = new ArrayList<>();
            for (Column k : keyColumns) params.add(k.getDataType().forSave(k.narrow(row.get(k.getName()))));
            boolean found = DbUtil.executeScalar(cn, sql.toString(), params, types) != null;
            (found ? forUpdate : forInsert).add(row);
        }
    }

    private static final class RowReader implements ObjectReader<DataRow> {
        private final PreparedStatement ps;
        private final ResultSet rs;
        private final String sql;
        private final String[] names;
        private final BasicType[] types;

        RowReader(PreparedStatement ps, ResultSet rs, String sql) throws SQLException {
            this.ps = ps;
            this.rs = rs;
            this.sql = sql;
            ResultSetMetaData md = rs.getMetaData();
            names = new String[md.getColumnCount()];
            types = new BasicType[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                types[i] = BasicType.fromSqlType(md.getColumnType(i + 1));
            }
        }

        @Override
        public DataRow read() {
            try {
                if (rs.isClosed() || !rs.next()) {
                    close();
                    return null;
                }
                Object[] values = new Object[names.length];
                for (int i = 0; i < values.length; i++) {
                    // Text-like columns (also CLOBs) are read as strings; others narrowed to the column's type.
                    values[i] = types[i] == BasicType.STRING ? rs.getString(i + 1) : types[i].narrow(rs.getObject(i + 1));
                }
                return new DataRow(names, values);
            } catch (SQLException e) {
                throw new RuntimeException("SQL failed: " + sql + " (" + e.getMessage() + ")", e);
            }
        }

        @Override
        public void close() {
            try {
                ps.close();
            } catch (SQLException e) {
                // closing quietly
            }
        }
    }
}
