/*
 * Builds a field from its definition map and fixes its value type once, at construction. The type
 * is a sub-record schema for "entries", a reference schema for "ref", a multilingual text type for
 * "mlstring", or the basic type named by the type string. A multiple field wraps that type in a
 * list type.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.Map;

import kd.isc.iscb.util.dt.BasicType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * A field of a data model: name, type ("string", "int", "long", "decimal", "boolean", "datetime",
 * "mlstring", "ref" to a data model, or "entries" with sub-fields), key flag and multiplicity.
 */
public class Field {

    private final String name;
    private final boolean primaryKey;
    private final boolean multiple;
    private final boolean entries;
    private final DataType type;

    public Field(Map<String, Object> def) {
        this.name = D.s(def.get("name"));
        this.primaryKey = D.x(def.get("primary_key"));
        String typeName = D.s(def.get("type"));
        this.entries = "entries".equals(typeName);
        // An entries field is always multiple, whatever its "multiple" flag says.
        this.multiple = entries || D.x(def.get("multiple"));
        DataType t;
        if (entries) {
            t = new StructSchema(def);
        } else if ("ref".equals(typeName)) {
            // The referenced model's id is read from the nested "ref" entry, under its "id" key.
            t = new RefSchema(D.l(ResourceUtil.getValue(def, "ref", "id")));
        } else if ("mlstring".equals(typeName)) {
            t = new MultiLangStringTypeX();
        } else {
            t = BasicType.get(typeName);
        }
        // Example: type "ref" with multiple set gives ListType(RefSchema(id)), and type "entries"
        // gives ListType(StructSchema).
        this.type = multiple ? new ListType(t) : t;
    }

    public String getName() {
        return name;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public boolean isEntriesType() {
        return entries;
    }

    public DataType getType() {
        return type;
    }
}
