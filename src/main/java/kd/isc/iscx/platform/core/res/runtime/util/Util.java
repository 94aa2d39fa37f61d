package kd.isc.iscx.platform.core.res.runtime.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * Reads the "fields" of a loading resource: each has a "name", and may be "required" or a
 * "judge" (candidate-key) field; "entry.field" names a field of an entry.
 */
public class Util {

    /**
     * Field name to whether it is required, in the order given.
     */
    public static Map<String, Object> initRequiresMap(List<Map<String, Object>> fields) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map<String, Object> f : fields) {
            // A later field with the same name replaces the earlier value but keeps the earlier
            // position.
            map.put(D.s(f.get("name")), D.x(f.get("required")));
        }
        return map;
    }

    /**
     * The judge fields by the entry they belong to; "" for the entity itself.
     */
    public static Map<String, List<String>> initJudgeFields(List<Map<String, Object>> fields) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        for (Map<String, Object> f : fields) {
            if (D.x(f.get("judge"))) {
                String name = D.s(f.get("name"));
                int dot = name.lastIndexOf('.');
                // Example: "items.code" goes under "items" as "code"; "a.b.c" goes under "a.b" as
                // "c".
                String entry = dot < 0 ? "" : name.substring(0, dot);
                List<String> list = map.get(entry);
                if (list == null) {
                    list = new ArrayList<String>();
                    map.put(entry, list);
                }
                list.add(dot < 0 ? name : name.substring(dot + 1));
            }
        }
        return map;
    }
}
