// Stand-in for the flow engine's Flow: an immutable built flow, shared by the runtimes that run it.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Flow implements VariableScope {

    private final String id;
    private final String title;
    private final Logger logger;
    private final Node root;
    private final Map<String, Node> nodes = new HashMap<>();
    private final Map<String, Variable> variables;
    private final Map<String, Object> attributes;

    Flow(FlowBuilder b) {
        this.id = b.id;
        this.title = b.title;
        this.logger = b.logger;
        this.variables = Map.copyOf(b.variables);
        this.attributes = new HashMap<>(b.attributes);
        List<Node> children = new ArrayList<>();
        this.root = new Node(this, b.root, children);
        for (NodeBuilder nb : b.nodes.values()) {
            Node n = new Node(this, nb, List.of());
            children.add(n);
            nodes.put(n.getId(), n);
        }
        for (TransitionBuilder tb : b.transitions) {
            Node from = nodes.get(tb.from.getId());
            Node to = nodes.get(tb.to.getId());
            Transition t = new Transition(this, tb, from, to);
            from.outGoing.add(t);
            to.inComing.add(t);
        }
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public Node getRoot() { return root; }
    public Node getNode(String id) { return nodes.get(id); }
    public Object getAttribute(String key) { return attributes.get(key); }
    public Variable getVariable(String name) { return variables.get(name); }
    public Logger getLogger() { return logger; }

    public FlowRuntime newRuntime(String startNodeId) {
        Node start = nodes.get(startNodeId);
        if (start == null) {
            throw new IllegalArgumentException("Unknown start node: " + startNodeId);
        }
        FlowRuntime r = new FlowRuntime(this);
        r.add(start, null, false);
        return r;
    }

    public FlowRuntime fromJson(Map<String, Object> json) { return FlowRuntime.fromJson(this, json); }
}
