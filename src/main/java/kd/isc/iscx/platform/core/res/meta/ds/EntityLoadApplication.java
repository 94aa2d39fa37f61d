package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * Loads one record into the entity of an EntityLoad: the entity's table in the connector's system,
 * matched on the judge fields and written as its operation says (_SAVE, _INSERT or _UPDATE).
 */
public class EntityLoadApplication extends AbstractDataConsumerApplication {

    private final EntityLoad load;

    public EntityLoadApplication(Connector connector, EntityLoad load) {
        super(connector, load);
        this.load = load;
    }

    @Override
    public Map<String, Object> invoke(Execution ctx, ConnectionWrapper cn, Map<String, Object> input) {
        return load(load, cn, input);
    }

    /**
     * Returns the record's id and what was done: type INSERT, UPDATE or NOP with its message.
     */
    static Map<String, Object> load(EntityLoad load, ConnectionWrapper cn, Map<String, Object> input) {
        for (Map.Entry<String, Object> e : load.getFieldMap().entrySet()) {
            if (D.x(e.getValue()) && input.get(e.getKey()) == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("实体（%1$s）的必录字段（%2$s）没有赋值。", "EntityLoadApplication_0",
                        "isc-iscx-platform-core", new Object[0]), load.getEntityNumber(), e.getKey()));
            }
        }
        Table table = ConnectionManager.getTable(cn, load.getEntityNumber());
        List<String> keys = load.getJudgeFields().get("");
        boolean exists = keys != null && exists(cn, table, keys, input);
        String operation = load.getOperation();
        String type;
        if ("_SAVE".equals(operation)) {
            type = exists ? "UPDATE" : "INSERT";
        } else if ("_INSERT".equals(operation)) {
            type = exists ? "NOP" : "INSERT";
        } else if ("_UPDATE".equals(operation)) {
            type = exists ? "UPDATE" : "NOP";
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的操作：%s", "EntityLoadApplication_1",
                    "isc-iscx-platform-core", new Object[0]), operation));
        }
        List<Column> columns = new ArrayList<Column>();
        for (String name : load.getFieldMap().keySet()) {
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
        output.put("message", "NOP".equals(type) ? String.format(ResManager.loadKDString("操作（%s）不处理此数据", "EntityLoadApplication_2",
                "isc-iscx-platform-core", new Object[0]), operation) : null);
        return output;
    }

    private static boolean exists(ConnectionWrapper cn, Table table, List<String> keys, Map<String, Object> input) {
        List<Column> columns = getColumns(table, keys);
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        for (Column c : columns) {
            values.add(c.getDataType().forSave(c.narrow(input.get(c.getName()))));
            types.add(c.getSqlType());
        }
        ObjectReader<DataRow> reader = cn.executeQuery("SELECT 1 FROM " + table.getQuotedName() + where(table, keys), values, types);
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
        List<Object> row = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        for (Column c : columns) {
            row.add(c.getDataType().forSave(c.narrow(input.get(c.getName()))));
            types.add(c.getSqlType());
        }
        List<List<Object>> rows = new ArrayList<List<Object>>();
        rows.add(row);
        cn.executeBatch(sql, rows, types);
    }
}
