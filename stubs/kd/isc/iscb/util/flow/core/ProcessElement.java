// Stand-in for the flow engine's ProcessElement: an immutable part (node or transition) of a built flow.
package kd.isc.iscb.util.flow.core;

import java.util.HashMap;
import java.util.Map;

public abstract class ProcessElement {

    private final Flow flow;
    private final String id;
    private final String title;
    private final Map<String, Object> attributes;

    ProcessElement(Flow flow, String id, String title, Map<String, Object> attributes) {
        this.flow = flow;
        this.id = id;
        this.title = title;
        this.attributes = new HashMap<>(attributes);
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public Object getAttribute(String key) { return attributes.get(key); }
    public Flow getFlow() { return flow; }

    @Override
    public String toString() { return title != null ? title : id; }
}
