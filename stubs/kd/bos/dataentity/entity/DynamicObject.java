// Stand-in for the platform's DynamicObject: a row of an entity, read and written through the ORM stand-in.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;

import kd.bos.lang.Lang;

public class DynamicObject {
    private final DynamicObjectType type;
    // property -> value; a reference holds the raw id until first read, an entry its collection
    final Map<String, Object> values = new LinkedHashMap<>();
    boolean loaded;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String prop) {
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            if (head == null || head instanceof DynamicObject) {
                return head == null ? null : ((DynamicObject) head).get(prop.substring(dot + 1));
            }
            throw new IllegalArgumentException(prop.substring(0, dot) + " of " + type.getName() + " is no reference");
        }
        if (type.entries.containsKey(prop)) {
            return getDynamicObjectCollection(prop);
        }
        DynamicObjectType.Prop p = prop(prop);
        Object v = values.get(prop);
        if (p.ref() != null && v != null && !(v instanceof DynamicObject)) {
            v = "0".equals(v.toString()) ? null : DynamicObjectType.of(p.ref()).load(v);
            if (v != null) {
                values.put(prop, v);
            }
        } else if (p.mlang() && v instanceof String s) {
            v = MLang.parse(s);
            values.put(prop, v);
        }
        return v;
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject ref) {
            v = ref.getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject ref) {
            v = ref.getPkValue();
        }
        if (v == null) {
            return 0;
        }
        return v instanceof Number n ? n.longValue() : Long.parseLong(v.toString());
    }

    public Object getPkValue() {
        return get("id");
    }

    @SuppressWarnings("unchecked")
    public void set(String prop, Object value) {
        if (prop(prop).mlang() && value instanceof Map<?, ?> map) {
            MLang text = new MLang();
            text.putAll((Map<String, String>) map);
            value = text;
        }
        values.put(prop, value);
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object rows = values.get(prop);
        if (rows == null) {
            DynamicObjectType entry = type.entries.get(prop);
            if (entry == null) {
                throw new IllegalArgumentException(type.getName() + " has no entry " + prop);
            }
            rows = new DynamicObjectCollection(entry);
            if (loaded) {
                type.loadEntries(this, prop, (DynamicObjectCollection) rows);
            }
            values.put(prop, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    private DynamicObjectType.Prop prop(String prop) {
        DynamicObjectType.Prop p = type.props.get(prop);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + prop);
        }
        return p;
    }

    /** Multilingual text: language -> text; toString() gives the current language's text, else "GLang". */
    private static class MLang extends LinkedHashMap<String, String> {
        @SuppressWarnings("unchecked")
        static MLang parse(String text) {
            MLang m = new MLang();
            if (!text.startsWith("{")) {
                m.put("GLang", text);
                return m;
            }
            try {
                m.putAll(DynamicObjectType.JSON.readValue(text, Map.class));
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
            return m;
        }

        @Override
        public String toString() {
            String text = get(Lang.get().name());
            if (text == null) {
                text = get("GLang");
            }
            return text == null ? "" : text;
        }
    }
}
