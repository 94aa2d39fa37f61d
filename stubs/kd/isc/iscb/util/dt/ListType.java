// Stand-in for the base library's ListType: a list of values of one element type, saved as JSON text.
package kd.isc.iscb.util.dt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.isc.iscb.util.misc.Json;

public class ListType implements DataType {

    private final DataType elementType;

    public ListType(DataType elementType) {
        this.elementType = elementType;
    }

    public DataType getElementType() {
        return elementType;
    }

    @Override
    public Object narrow(Object v) {
        if (v == null) return null;
        if (!(v instanceof Collection<?> c)) {
            throw new IllegalArgumentException(String.format("值（%s）不能转换为类型 %s。", v, "list"));
        }
        List<Object> list = new ArrayList<>(c.size());
        for (Object item : c) list.add(elementType.narrow(item));
        return list;
    }

    @Override
    public Object forSave(Object v) {
        return v == null ? null : Json.toString(narrow(v));
    }
}
