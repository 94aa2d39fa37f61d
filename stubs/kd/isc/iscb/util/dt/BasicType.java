// Stand-in for the base library's basic value types: narrows outer values to the JDBC value of a scalar column type.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.Date;

public enum BasicType implements DataType {
    STRING(Types.VARCHAR), INT(Types.INTEGER), LONG(Types.BIGINT), DECIMAL(Types.DECIMAL),
    BOOLEAN(Types.BOOLEAN), DATETIME(Types.TIMESTAMP);

    private final int sqlType;

    BasicType(int sqlType) {
        this.sqlType = sqlType;
    }

    public int getSqlType() {
        return sqlType;
    }

    @Override
    public Object narrow(Object v) {
        if (v == null) return null;
        try {
            Object r = convert(v);
            if (r != null) return r;
        } catch (IllegalArgumentException | ArithmeticException e) {
            // bad number or time text, or out of range: refused below
        }
        throw new IllegalArgumentException(String.format("值（%s）不能转换为类型 %s。", v, name()));
    }

    // Returns null when v cannot be converted.
    private Object convert(Object v) {
        switch (this) {
        case STRING:
            if (v instanceof String) return v;
            if (v instanceof BigDecimal d) return d.toPlainString();
            return v instanceof Number || v instanceof Boolean ? v.toString() : null;
        case INT:
        case LONG:
            if (v instanceof String s) return this == INT ? (Object) Integer.parseInt(s.trim()) : (Object) Long.parseLong(s.trim());
            if (!(v instanceof Number)) return null;
            BigDecimal d = new BigDecimal(v.toString());
            return this == INT ? (Object) d.intValueExact() : (Object) d.longValueExact();
        case DECIMAL:
            // Trailing zeros are dropped so that 1, 1.0 and 1.00 narrow to equal keys.
            if (v instanceof Number || v instanceof String) return new BigDecimal(v.toString().trim()).stripTrailingZeros();
            return null;
        case BOOLEAN:
            if (v instanceof Boolean) return v;
            if (v instanceof String s) return "true".equalsIgnoreCase(s.trim()) ? Boolean.TRUE : "false".equalsIgnoreCase(s.trim()) ? Boolean.FALSE : null;
            if (v instanceof Number n) return n.doubleValue() == 1 ? Boolean.TRUE : n.doubleValue() == 0 ? Boolean.FALSE : null;
            return null;
        default:
            if (v instanceof Timestamp) return v;
            if (v instanceof Date d2) return new Timestamp(d2.getTime());
            if (v instanceof Number n) return new Timestamp(n.longValue());
            if (v instanceof String s) return Timestamp.valueOf(s.trim());
            if (v instanceof OffsetDateTime o) return Timestamp.from(o.toInstant());
            return null;
        }
    }

    @Override
    public Object forSave(Object v) {
        return narrow(v);
    }

    public static BasicType get(String name) {
        if (name == null) return STRING;
        for (BasicType t : values()) {
            if (t.name().toLowerCase().equals(name)) return t;
        }
        throw new IllegalArgumentException("Unknown type: " + name);
    }

    public static BasicType fromSqlType(int sqlType) {
        switch (sqlType) {
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
            return INT;
        case Types.BIGINT:
            return LONG;
        case Types.DECIMAL: case Types.NUMERIC: case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
            return DECIMAL;
        case Types.BOOLEAN: case Types.BIT:
            return BOOLEAN;
        case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE: case Types.TIMESTAMP_WITH_TIMEZONE:
            return DATETIME;
        default:
            return STRING;
        }
    }
}
