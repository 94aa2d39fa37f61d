// Stand-in for the flow engine's Variable: a declared flow variable with a data type and free attributes.
package kd.isc.iscb.util.flow.core;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;

public class Variable {

    private final String name;
    private final String title;
    private final DataType type;
    private final Map<String, Object> attributes = new HashMap<>();

    Variable(String name, String title, DataType type) {
        this.name = name;
        this.title = title;
        this.type = type;
    }

    public String getName() { return name; }
    public String getTitle() { return title; }
    public DataType getType() { return type; }
    public void setAttribute(String key, Object value) { attributes.put(key, value); }
    public Object getAttribute(String key) { return attributes.get(key); }
}
