// Stand-in for the flow engine's NodeBuilder: collects one node's settings before the flow is built.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.EventListener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

public class NodeBuilder {

    private final FlowBuilder flowBuilder;
    private final String id;
    private final String title;
    final Map<String, Object> attributes = new HashMap<>();
    final Map<Event, List<EventListener>> listeners = new EnumMap<>(Event.class);
    private Application application;
    private Callback callback;
    NodeExecutionSync sync;
    boolean smartMerge;
    boolean multiChoice;
    boolean andSplit;
    int inComings;
    int outGoings;

    NodeBuilder(FlowBuilder flowBuilder, String id, String title) {
        this.flowBuilder = flowBuilder;
        this.id = id;
        this.title = title;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public int inComingsCount() { return inComings; }
    public int outGoingsCount() { return outGoings; }
    public void smartMerge() { smartMerge = true; }
    public void multiChoice() { multiChoice = true; }
    public void andSplit() { andSplit = true; }
    public Object getAttribute(String key) { return attributes.get(key); }
    public void setAttribute(String key, Object value) { attributes.put(key, value); }
    public Application getApplication() { return application; }
    public Callback getCallback() { return callback; }
    public void listener(Event event, EventListener l) { listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(l); }
    public void setSynchronizer(NodeExecutionSync sync) { this.sync = sync; }
    public FlowBuilder getFlowBuilder() { return flowBuilder; }
    public void biz(Application app) { biz(app, null); }

    public void biz(Application app, Callback callback) {
        this.application = app;
        this.callback = callback;
    }

    @Override
    public String toString() { return title != null ? title : id; }
}
