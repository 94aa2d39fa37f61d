/*
 * Static helpers used while building resource metadata: indexing a list of row maps by one column,
 * conditional map puts, grouping entry rows by parent id, and rewriting relative-time
 * placeholders.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;

public class CommonUtil {

    public static Map<String, Object> convertToMap(Object pmtObject, String col_number) {

        Map<String, Object> convertToMap = new HashMap<>();

        // Any input that is not a List gives an empty map, and rows that share a key collapse so
        // the later row replaces the earlier one.
        if (pmtObject instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) pmtObject;

            for (Map<String, Object> map : list) {
                convertToMap.put(D.s(map.get(col_number)), map);
            }
        }
        return convertToMap;
    }

    public static void putIfValueIsTrue(Object o, Map<String, Object> childMap, String key) {
        if (D.x(o)) {
            // Only reached when D.x(o) is true, so the stored value is that true result rather
            // than o itself.
            childMap.put(key, D.x(o));
        }
    }

    public static void putIfValueIsNotNull(Object o, Map<String, Object> childMap, String key) {
        if (D.s(o) != null) {
            childMap.put(key, D.s(o));
        }
    }

    public static Map<Long, List<Map<String, Object>>> coverToMapWithSeq(DynamicObjectCollection entryEntity) {
        Long pid;
        Map<Long, List<Map<String, Object>>> struct = new HashMap<>();
        for (DynamicObject item : entryEntity) {
            // Rows are grouped by pid in collection order, and each group entry keeps id, field
            // and seq, with seq read as a string.
            pid = item.getLong("pid");

            Map<String, Object> map = new HashMap<>();
            map.put("id", item.getPkValue());
            map.put("field", item.getString("field"));
            map.put("seq", item.getString("seq"));

            List<Map<String, Object>> list = struct.get(pid);
            if (list == null) {
                List<Map<String, Object>> newList = new ArrayList<>();
                newList.add(map);
                struct.put(pid, newList);
            } else {
                list.add(map);
            }
        }
        return struct;
    }

    public static String setDateFormat(String tempValue) {
        if (tempValue != null && tempValue.startsWith("#{now")
                && (tempValue.endsWith("minute}") || tempValue.endsWith("hour}") || tempValue.endsWith("day}"))) {
            // All three suffix replacements run, but the guard ensures that one suffix matched;
            // for "#{now-1day}" the result is "<%NOW-1 Days%>". Null and any other value are
            // returned unchanged.
            String newStr = tempValue.replace("#{now", "<%NOW");
            newStr = newStr.replace("day}", " Days%>");
            newStr = newStr.replace("hour}", " Hours%>");
            newStr = newStr.replace("minute}", " Minutes%>");
            return newStr;
        } else {
            return tempValue;
        }
    }
}
