// Stand-in for the platform's DynamicObjectType: an entity's properties, read from the schema comments, and its row SQL.
package kd.bos.dataentity.entity;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.tx.TX;
import kd.bos.id.IDService;

public class DynamicObjectType {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    // "<entity>" or "entry=<entity>.<prop>" -> {schema, table}, from the table comments
    private static Map<String, String[]> tables;

    /** A column: ref is the referenced entity (or null), mlang marks multilingual text. */
    record Prop(String column, String ref, boolean mlang) {
    }

    private final String name;
    private final String table;
    final Map<String, Prop> props = new LinkedHashMap<>();
    final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    private DynamicObjectType(String name, String[] table, DatabaseMetaData md) throws SQLException {
        this.name = name;
        this.table = table[1];
        try (ResultSet rs = md.getColumns(null, table[0], table[1], null)) {
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME").toLowerCase();
                String remark = rs.getString("REMARKS") == null ? "" : rs.getString("REMARKS").trim();
                String prop = col.equals("fid") ? "id"
                        : remark.startsWith("name=") ? remark.substring(5)
                        : col.startsWith("f") ? col.substring(1) : col;
                props.put(prop, new Prop(col, remark.startsWith("ref=") ? remark.substring(4) : null,
                        remark.equals("mlang")));
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The type of an entity, read from the database metadata on first use. */
    public static DynamicObjectType of(String entity) {
        return TYPES.computeIfAbsent(entity, DynamicObjectType::read);
    }

    private static synchronized DynamicObjectType read(String entity) {
        try (Connection cn = TX.getConnection("ISCB", true)) {
            DatabaseMetaData md = cn.getMetaData();
            if (tables == null) {
                tables = scanTables(md);
            }
            String[] table = tables.get(entity);
            if (table == null) {
                throw new IllegalArgumentException("Unknown entity: " + entity);
            }
            DynamicObjectType type = new DynamicObjectType(entity, table, md);
            for (Map.Entry<String, String[]> e : tables.entrySet()) {
                String key = e.getKey();
                if (key.startsWith("entry=")) {
                    int dot = key.lastIndexOf('.');
                    String[] owner = tables.get(key.substring(6, dot));
                    if (owner != null && owner[1].equals(table[1])) {
                        String prop = key.substring(dot + 1);
                        type.entries.put(prop, new DynamicObjectType(prop, e.getValue(), md));
                    }
                }
            }
            return type;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, String[]> scanTables(DatabaseMetaData md) throws SQLException {
        Map<String, String[]> map = new HashMap<>();
        try (ResultSet rs = md.getTables(null, null, "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                String remark = rs.getString("REMARKS");
                String[] table = {rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")};
                if (remark != null && remark.startsWith("entity=")) {
                    for (String entity : remark.substring(7).split(",")) {
                        map.put(entity.trim(), table);
                    }
                } else if (remark != null && remark.startsWith("entry=")) {
                    map.put(remark.trim(), table);
                }
            }
        }
        return map;
    }

    /** The row with that primary key, or null. */
    public DynamicObject load(Object pk) {
        if (pk == null) {
            return null;
        }
        try (Connection cn = TX.getConnection("ISCB", true)) {
            List<DynamicObject> rows = query(cn, "fid", pk);
            return rows.isEmpty() ? null : rows.get(0);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    void loadEntries(DynamicObject owner, String prop, DynamicObjectCollection rows) {
        try (Connection cn = TX.getConnection("ISCB", true)) {
            rows.addAll(entries.get(prop).query(cn, "fparentid", owner.getPkValue()));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private List<DynamicObject> query(Connection cn, String column, Object value) throws SQLException {
        List<DynamicObject> list = new ArrayList<>();
        try (PreparedStatement ps = cn.prepareStatement(
                "SELECT * FROM " + table + " WHERE " + column + "=? ORDER BY fid")) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(this);
                    for (Map.Entry<String, Prop> p : props.entrySet()) {
                        Object v = rs.getObject(p.getValue().column());
                        row.values.put(p.getKey(), v instanceof Clob ? rs.getString(p.getValue().column()) : v);
                    }
                    row.loaded = true;
                    list.add(row);
                }
            }
        }
        return list;
    }

    /** Inserts or updates the row by id, then rewrites the entry collections that were accessed. */
    public void save(DynamicObject obj) {
        Object id = obj.getPkValue();
        try (Connection cn = TX.getConnection("ISCB", false)) {
            boolean exists;
            try (PreparedStatement ps = cn.prepareStatement("SELECT 1 FROM " + table + " WHERE fid=?")) {
                ps.setObject(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            write(cn, obj, exists);
            for (Map.Entry<String, Object> e : obj.values.entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection rows) {
                    DynamicObjectType entry = entries.get(e.getKey());
                    execute(cn, "DELETE FROM " + entry.table + " WHERE fparentid=?", List.of(id));
                    for (DynamicObject row : rows) {
                        if (row.getLong("id") == 0) {
                            row.set("id", IDService.get().genLongId());
                        }
                        row.set("parentid", id);
                        entry.write(cn, row, false);
                    }
                }
            }
            obj.loaded = true;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void write(Connection cn, DynamicObject obj, boolean update) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : obj.values.entrySet()) {
            Prop p = props.get(e.getKey());
            if (p != null && !(update && p.column().equals("fid"))) {
                cols.add(p.column());
                args.add(toColumn(e.getValue()));
            }
        }
        if (update && !cols.isEmpty()) {
            args.add(obj.getPkValue());
            execute(cn, "UPDATE " + table + " SET " + String.join("=?,", cols) + "=? WHERE fid=?", args);
        } else if (!update) {
            execute(cn, "INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES ("
                    + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", args);
        }
    }

    private static Object toColumn(Object v) {
        if (v instanceof DynamicObject ref) {
            return ref.getPkValue();
        }
        if (v instanceof Map<?, ?> map) {
            try {
                return JSON.writeValueAsString(map);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return v;
    }

    private static void execute(Connection cn, String sql, List<Object> args) throws SQLException {
        try (PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++) {
                ps.setObject(i + 1, args.get(i));
            }
            ps.executeUpdate();
        }
    }
}
