// Stand-in for a connector's factory: the batch operations a plain JDBC system offers, and the entity operation of a connected platform.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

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
        DbUtil.bind(ps, values(columns, row), types(columns));
    }

    private static List<Object> values(List<Column> columns, Map<String, Object> row) {
        List<Object> values = new ArrayList<>(columns.size());
        for (Column f : columns) {
            values.add(f.getDataType().forSave(f.narrow(row.get(f.getName()))));
        }
        return values;
    }

    private static List<Integer> types(List<Column> columns) {
        List<Integer> types = new ArrayList<>(columns.size());
        for (Column f : columns) {
            types.add(f.getSqlType());
        }
        return types;
    }

    public boolean supportsBizBatchAction(ConnectionWrapper cn) {
        return false;
    }

    /**
     * Stands for the connected platform's operation service: runs the operation (_SAVE, _INSERT or
     * _UPDATE) on the entity's table, matched on the judge fields, and returns the record's id and
     * what was done: type INSERT, UPDATE or NOP with its message. It takes the proxy user and the
     * options but does not apply them, since this stand-in has no users or operation plug-ins.
     */
    public Map<String, Object> invokeEntityOperation(ConnectionWrapper cn, String entityNumber, String operation,
            Map<String, List<String>> judgeFields, Map<String, Object> fieldMap, Map<String, Object> input,
            Map<String, Object> options, String proxyUser) {
        for (Map.Entry<String, Object> e : fieldMap.entrySet()) {
            if (D.x(e.getValue()) && input.get(e.getKey()) == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("实体（%1$s）的必录字段（%2$s）没有赋值。", "ConnectorFactory_0",
                        "isc-iscb-platform-core", new Object[0]), entityNumber, e.getKey()));
            }
        }
        Table table = ConnectionManager.getTable(cn, entityNumber);
        List<String> keys = judgeFields.get("");
        boolean exists = keys != null && exists(cn, table, keys, input);
        String type;
        if ("_SAVE".equals(operation)) {
            type = exists ? "UPDATE" : "INSERT";
        } else if ("_INSERT".equals(operation)) {
            type = exists ? "NOP" : "INSERT";
        } else if ("_UPDATE".equals(operation)) {
            type = exists ? "UPDATE" : "NOP";
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的操作：%s", "ConnectorFactory_1",
                    "isc-iscb-platform-core", new Object[0]), operation));
        }
        List<Column> columns = new ArrayList<Column>();
        for (String name : fieldMap.keySet()) {
            if (input.containsKey(name) && table.hasField(name) && !("UPDATE".equals(type) && keys.contains(name))) {
                columns.add(table.getField(name));
            }
        }
        if ("INSERT".equals(type)) {
            List<String> names = new ArrayList<String>();
            for (Column c : columns) {
                names.add(c.getName());
            }
            write(cn, TableUtil.prepareInsertSQL(table, names), columns, input);
        } else if ("UPDATE".equals(type) && !columns.isEmpty()) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(table.getQuotedName()).append(" SET ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i > 0 ? "," : "").append(columns.get(i).getBinding()).append("=?");
            }
            List<Column> all = new ArrayList<Column>(columns);
            all.addAll(getColumns(table, keys));
            write(cn, sql.append(where(table, keys)).toString(), all, input);
        }
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        String pk = table.getPrimaryKeyName();
        output.put("id", pk == null ? null : input.get(pk));
        output.put("type", type);
        output.put("message", "NOP".equals(type) ? String.format(ResManager.loadKDString("操作（%s）不处理此数据", "ConnectorFactory_2",
                "isc-iscb-platform-core", new Object[0]), operation) : null);
        return output;
    }

    private static boolean exists(ConnectionWrapper cn, Table table, List<String> keys, Map<String, Object> input) {
        List<Column> columns = getColumns(table, keys);
        ObjectReader<DataRow> reader = cn.executeQuery("SELECT 1 FROM " + table.getQuotedName() + where(table, keys),
                values(columns, input), types(columns));
        try {
            return reader.read() != null;
        } finally {
            reader.close();
        }
    }

    private static String where(Table table, List<String> keys) {
        StringBuilder sb = new StringBuilder();
        for (Column c : getColumns(table, keys)) {
            sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(c.getBinding()).append("=?");
        }
        return sb.toString();
    }

    private static List<Column> getColumns(Table table, List<String> names) {
        List<Column> columns = new ArrayList<Column>(names.size());
        for (String name : names) {
            columns.add(table.getField(name));
        }
        return columns;
    }

    private static void write(ConnectionWrapper cn, String sql, List<Column> columns, Map<String, Object> input) {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        rows.add(values(columns, input));
        cn.executeBatch(sql, rows, types(columns));
    }
}
