// Stand-in for the base library's Table: a database table's columns and primary key, read from JDBC metadata.
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Table {

    private final String name;
    private final String quotedName;
    private final List<Column> columns;
    private final List<Column> primaryKeys;
    private final Map<String, Column> byName = new LinkedHashMap<>();

    public Table(String schema, String name, List<Column> columns, List<Column> primaryKeys) {
        this.name = name;
        this.quotedName = (schema == null ? "" : quote(schema) + ".") + quote(name);
        this.columns = List.copyOf(columns);
        this.primaryKeys = List.copyOf(primaryKeys);
        for (Column c : columns) byName.put(c.getName(), c);
    }

    private static String quote(String s) {
        return '"' + s.replace("\"", "\"\"") + '"';
    }

    public String getName() {
        return name;
    }

    public String getQuotedName() {
        return quotedName;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<Column> getPrimaryKeys() {
        return primaryKeys;
    }

    public String getPrimaryKeyName() {
        return primaryKeys.size() == 1 ? primaryKeys.get(0).getName() : null;
    }

    public boolean hasField(String name) {
        return getField(name) != null;
    }

    public Column getField(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }
}
