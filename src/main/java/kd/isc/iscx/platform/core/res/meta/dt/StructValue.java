package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.LinkedHashMap;

/**
 * A record of a struct schema. A schema field is narrowed to its type, so a value of the wrong
 * type is refused; a marker key starting with "#" is kept as it is; any other key is dropped.
 */
public class StructValue extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * The schema is not serialized with the record.
     */
    private final transient StructSchema schema;

    public StructValue(StructSchema schema) {
        this.schema = schema;
    }

    @Override
    public Object put(String key, Object value) {
        Field field = schema.getField(key);
        if (field != null) {
            return super.put(key, field.getType().narrow(value));
        }
        // A dropped key stores nothing and returns null, the same as a new key would.
        return key.startsWith("#") ? super.put(key, value) : null;
    }
}
