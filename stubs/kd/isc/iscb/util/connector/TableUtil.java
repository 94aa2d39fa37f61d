// Stand-in for the base library's TableUtil: builds SQL for a table.
package kd.isc.iscb.util.connector;

import java.util.List;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;

public final class TableUtil {

    private TableUtil() {
    }

    public static String prepareInsertSQL(Table t, List<String> fieldNames) {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String name : fieldNames) {
            Column c = t.getField(name);
            if (c == null) throw new IllegalArgumentException("Table " + t.getName() + " has no field " + name);
            if (cols.length() > 0) {
                cols.append(", ");
                marks.append(", ");
            }
            cols.append(c.getBinding());
            marks.append('?');
        }
        return "INSERT INTO " + t.getQuotedName() + " (" + cols + ") VALUES (" + marks + ")";
    }
}
