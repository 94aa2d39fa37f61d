// Stand-in for the flow engine's FlowBuilder: declares nodes, transitions and variables, then builds a Flow.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;

public class FlowBuilder {

    final String id;
    final String title;
    Logger logger;
    final NodeBuilder root;
    final Map<String, NodeBuilder> nodes = new LinkedHashMap<>();
    final List<TransitionBuilder> transitions = new ArrayList<>();
    final Map<String, Variable> variables = new LinkedHashMap<>();
    final Map<String, Object> attributes = new HashMap<>();

    FlowBuilder(String id, String title) {
        this.id = id;
        this.title = title;
        this.root = new NodeBuilder(this, "$", title);
    }

    public void setLogger(Logger logger) { this.logger = logger; }
    public NodeBuilder getRootBuilder() { return root; }

    public NodeBuilder node(String id, String title) {
        NodeBuilder n = new NodeBuilder(this, id, title);
        nodes.put(id, n);
        return n;
    }

    public NodeBuilder getNode(String id) { return nodes.get(id); }

    public TransitionBuilder transition(String id, String title, String fromNodeId, String toNodeId, Transition.Type type) {
        NodeBuilder from = nodes.get(fromNodeId);
        NodeBuilder to = nodes.get(toNodeId);
        if (from == null || to == null) {
            throw new IllegalArgumentException("Unknown node in transition '" + id + "': " + (from == null ? fromNodeId : toNodeId));
        }
        TransitionBuilder t = new TransitionBuilder(id, title, from, to, type);
        transitions.add(t);
        from.outGoings++;
        to.inComings++;
        return t;
    }

    public Variable getVariable(String name) { return variables.get(name); }

    public Variable variable(String id, String name, String title, DataType type) {
        Variable v = new Variable(name, title, type);
        variables.put(name, v);
        return v;
    }

    public void setAttribute(String key, Object value) { attributes.put(key, value); }
    public Object getAttribute(String key) { return attributes.get(key); }

    public Flow end() {
        Flow flow = new Flow(this);
        for (Node n : flow.getRoot().getChildren()) {
            if (n.getApplication() != null) {
                n.getApplication().compile(flow);
            }
            for (Transition t : n.getOutGoing()) {
                if (t.getCondition() != null) {
                    t.getCondition().compile(flow);
                }
            }
        }
        return flow;
    }
}
