// Stand-in for the base library's Column: a table column read from JDBC metadata, with its value type.
package kd.isc.iscb.util.db;

import java.util.Locale;

import kd.isc.iscb.util.dt.BasicType;
import kd.isc.iscb.util.dt.DataType;

public class Column {

    private final String name;
    private final String binding;
    private final int sqlType;

    public Column(String realName, int sqlType) {
        this.name = realName.toLowerCase(Locale.ROOT);
        this.binding = '"' + realName.replace("\"", "\"\"") + '"';
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    public String getBinding() {
        return binding;
    }

    public DataType getDataType() {
        return BasicType.fromSqlType(sqlType);
    }

    public int getSqlType() {
        return sqlType;
    }

    public Object narrow(Object v) {
        return getDataType().narrow(v);
    }
}
