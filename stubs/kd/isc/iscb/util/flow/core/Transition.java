// Stand-in for the flow engine's Transition: an edge between two nodes, with a type and an optional condition.
package kd.isc.iscb.util.flow.core;

import java.util.Map;

import kd.isc.iscb.util.flow.core.plugin.Condition;

public class Transition extends ProcessElement {

    public enum Type { NORMAL, ERROR, COMPENSATION }

    private final Node source;
    private final Node target;
    private final Type type;
    private final Condition condition;

    Transition(Flow flow, TransitionBuilder b, Node source, Node target) {
        super(flow, b.id, b.title, Map.of());
        this.source = source;
        this.target = target;
        this.type = b.type;
        this.condition = b.condition;
    }

    public Node getSource() { return source; }
    public Node getTarget() { return target; }
    public Type getType() { return type; }
    public Condition getCondition() { return condition; }
}
