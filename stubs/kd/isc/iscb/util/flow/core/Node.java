// Stand-in for the flow engine's Node: an immutable step of a built flow (the root "$" holds all nodes).
package kd.isc.iscb.util.flow.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.flow.core.i.arithmetic.Graph;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.EventListener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

public class Node extends ProcessElement {

    private final Application application;
    private final Callback callback;
    private final Map<Event, List<EventListener>> listeners = new EnumMap<>(Event.class);
    final NodeExecutionSync sync;
    final boolean smartMerge;
    final boolean multiChoice;
    final boolean andSplit;
    // filled while the Flow is built, read-only afterwards
    final List<Transition> outGoing = new ArrayList<>();
    final List<Transition> inComing = new ArrayList<>();
    private final List<Node> children;

    Node(Flow flow, NodeBuilder b, List<Node> children) {
        super(flow, b.getId(), b.getTitle(), b.attributes);
        this.application = b.getApplication();
        this.callback = b.getCallback();
        b.listeners.forEach((k, v) -> listeners.put(k, List.copyOf(v)));
        this.sync = b.sync;
        this.smartMerge = b.smartMerge;
        this.multiChoice = b.multiChoice;
        this.andSplit = b.andSplit;
        this.children = Collections.unmodifiableList(children);
    }

    List<EventListener> listeners(Event event) { return listeners.getOrDefault(event, List.of()); }
    public Application getApplication() { return application; }
    public Callback getCallback() { return callback; }
    public List<Transition> getOutGoing() { return Collections.unmodifiableList(outGoing); }
    public List<Transition> getInComing() { return Collections.unmodifiableList(inComing); }
    public List<Node> getChildren() { return children; }

    public Graph getGraph() {
        return (from, to) -> {
            Deque<Node> todo = new ArrayDeque<>();
            for (Node n : children) {
                if (n.getId().equals(from)) {
                    todo.add(n);
                }
            }
            Set<Node> seen = new HashSet<>();
            while (!todo.isEmpty()) {
                for (Transition t : todo.pop().outGoing) {
                    Node next = t.getTarget();
                    if (next.getId().equals(to)) {
                        return true;
                    }
                    if (seen.add(next)) {
                        todo.add(next);
                    }
                }
            }
            return false;
        };
    }
}
