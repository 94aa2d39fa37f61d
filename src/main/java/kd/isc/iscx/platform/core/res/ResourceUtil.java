/*
 * Helpers for resource details kept as nested JSON maps: applying an extension diff to stored
 * details and computing such a diff, collecting referenced resources, walking a key path, looking
 * up parsed resources and building multilingual sub-fields. calcDiff writes the format merge
 * reads: nested maps for changed sub-entries and null for removed keys.
 */
package kd.isc.iscx.platform.core.res;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.ResourceFactory;

public class ResourceUtil {

    private static final ResourceFactory FACTORY = new ResourceFactory();

    /**
     * The stored details with the extension's difference applied on top.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMergedDetails(DynamicObject cfg) {
        Map<String, Object> details = (Map<String, Object>) Json.toObject(cfg.getString("details_tag"));
        // When details_tag parses to null, an empty ordered map stands in, so the extension can
        // still add keys.
        details = details == null ? new LinkedHashMap<String, Object>() : details;
        Map<String, Object> ext = (Map<String, Object>) Json.toObject(cfg.getString("extensions_tag"));
        if (ext != null) {
            merge(details, ext);
        }
        return details;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> diff) {
        for (Map.Entry<String, Object> e : diff.entrySet()) {
            Object old = target.get(e.getKey());
            if (e.getValue() == null) {
                target.remove(e.getKey());
            } else if (old instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * The entries of details that differ from the original; a removed key is kept with a null
     * value, so merging the result into the original gives details again.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> calcDiff(Map<String, Object> details, Map<String, Object> originalDetails) {
        // Example: details {b={c=2, d=4}} against original {a=1, b={c=2, d=3}} gives {b={d=4},
        // a=null}; an unchanged nested map adds no entry.
        Map<String, Object> diff = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : details.entrySet()) {
            Object old = originalDetails.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                Map<String, Object> sub = calcDiff((Map<String, Object>) e.getValue(), (Map<String, Object>) old);
                if (!sub.isEmpty()) {
                    diff.put(e.getKey(), sub);
                }
            } else if (e.getValue() == null ? old != null : !e.getValue().equals(old)) {
                diff.put(e.getKey(), e.getValue());
            }
        }
        // Keys dropped from details are recorded as null so that merge removes them.
        for (String key : originalDetails.keySet()) {
            if (!details.containsKey(key)) {
                diff.put(key, null);
            }
        }
        return diff;
    }

    /**
     * The resources referred to by "$ref" maps anywhere in details, each once.
     */
    public static List<DynamicObject> getDepends(Map<String, Object> details) {
        // Keyed by id, so references keep the order they are first met in and repeats are dropped.
        Map<Long, DynamicObject> depends = new LinkedHashMap<Long, DynamicObject>();
        collectDepends(details, depends);
        return new ArrayList<DynamicObject>(depends.values());
    }

    @SuppressWarnings("unchecked")
    private static void collectDepends(Object value, Map<Long, DynamicObject> depends) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            long id = D.l(map.get("id"));
            // A map counts as a reference only when its $ref flag is set and its id is non-zero;
            // an id already loaded is not loaded again.
            if (D.x(map.get("$ref")) && id != 0 && !depends.containsKey(id)) {
                DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
                // An id with no stored resource is skipped, and is looked up again if it appears
                // once more.
                if (res != null) {
                    depends.put(id, res);
                }
            }
            // The search goes on inside every map, reference maps included, and inside lists;
            // other values end it.
            for (Object item : map.values()) {
                collectDepends(item, depends);
            }
        } else if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                collectDepends(item, depends);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Object getValue(Map<String, Object> map, String... path) {
        // An empty path returns the map itself; a missing key or a non-map on the way gives null,
        // e.g. getValue(details, "input", "id") is null when input is absent.
        Object value = map;
        for (String key : path) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    public static Resource getResource(long id) {
        return CacheableObjectManager.get(FACTORY, id);
    }

    /**
     * The sub-fields of a multilingual text: the general text and one per language.
     */
    public static List<Map<String, Object>> buildMultiStringFieldMap() {
        List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
        // GLang comes first, then one string field per Lang constant in the enum's order.
        fields.add(stringField("GLang"));
        for (Lang lang : Lang.values()) {
            fields.add(stringField(lang.name()));
        }
        return fields;
    }

    private static Map<String, Object> stringField(String name) {
        Map<String, Object> field = new LinkedHashMap<String, Object>();
        field.put("name", name);
        field.put("type", "string");
        return field;
    }
}
