// Stand-in for a connector's factory: the batch operations a plain JDBC system offers.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;

public class ConnectorFactory {

    /** Per row: updates the non-judge fields where the judge fields match, and inserts all fields when no row was updated. */
    public void doBatchUpsert(ConnectionWrapper cn, Table table, List<Column> fields, List<String> judgeFields,
            List<Map<String, Object>> rows) {
        List<Column> judge = new ArrayList<>();
        if (judgeFields == null || judgeFields.isEmpty()) {
            judge.addAll(table.getPrimaryKeys());
        } else {
            for (String name : judgeFields) {
                Column c = table.getField(name);
                if (c == null) throw new IllegalArgumentException("Table " + table.getName() + " has no field " + name);
                judge.add(c);
            }
        }
        if (judge.isEmpty()) throw new IllegalArgumentException("No key fields to upsert table " + table.getName());
        List<Column> set = new ArrayList<>();
        for (Column f : fields) {
            if (!judge.contains(f)) set.add(f);
        }
        if (set.isEmpty()) set = judge; // nothing to change: "SET key=key" only tells whether the row exists

        StringBuilder update = new StringBuilder("UPDATE ").append(table.getQuotedName()).append(" SET ");
        for (int i = 0; i < set.size(); i++) update.append(i > 0 ? ", " : "").append(set.get(i).getBinding()).append("=?");
        update.append(" WHERE ");
        for (int i = 0; i < judge.size(); i++) update.append(i > 0 ? " AND " : "").append(judge.get(i).getBinding()).append("=?");
        List<String> names = new ArrayList<>();
        for (Column f : fields) names.add(f.getName());
        String insert = TableUtil.prepareInsertSQL(table, names);

        Connection c = cn.getConnection();
        List<Column> updateParams = new ArrayList<>(set);
        updateParams.addAll(judge);
        try (PreparedStatement up = c.prepareStatement(update.toString()); PreparedStatement in = c.prepareStatement(insert)) {
            for (Map<String, Object> row : rows) {
                bind(up, updateParams, row);
                if (up.executeUpdate() == 0) {
                    bind(in, fields, row);
                    in.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("Upsert into " + table.getName() + " failed: " + update + " / " + insert + " (" + e.getMessage() + ")", e);
        }
    }

    private static void bind(PreparedStatement ps, List<Column> columns, Map<String, Object> row) throws SQLException {
        List<Object> values = new ArrayList<>(columns.size());
        List<Integer> types = new ArrayList<>(columns.size());
        for (Column f : columns) {
            values.add(f.getDataType().forSave(f.narrow(row.get(f.getName()))));
            types.add(f.getSqlType());
        }
        DbUtil.bind(ps, values, types);
    }

    public boolean supportsBizBatchAction(ConnectionWrapper cn) {
        return false;
    }
}
