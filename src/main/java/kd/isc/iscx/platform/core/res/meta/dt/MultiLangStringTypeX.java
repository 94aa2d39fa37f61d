/*
 * Converts multilingual text into a language-to-text map and saves it as JSON text. forSave always
 * narrows first, so a map and a plain string end up in the same stored form.
 */
package kd.isc.iscx.platform.core.res.meta.dt;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/**
 * A multilingual text: a map of language code to text; a plain text stands for every language.
 */
public class MultiLangStringTypeX implements DataType {

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null) {
            return null;
        }
        if (outerValue instanceof Map) {
            // A fresh LinkedHashMap keeps the caller's entry order and turns every key and value
            // into a string, leaving the passed map as it was.
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) outerValue).entrySet()) {
                map.put(D.s(e.getKey()), D.s(e.getValue()));
            }
            return map;
        }
        return ResEditorUtil.toMap(D.s(outerValue));
    }

    @Override
    public Object forSave(Object innerValue) {
        return Json.toString(narrow(innerValue));
    }
}
