// Stand-in for the flow engine's TransitionBuilder: collects one transition's settings before the flow is built.
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.flow.core.plugin.Condition;

public class TransitionBuilder {

    final String id;
    final String title;
    final NodeBuilder from;
    final NodeBuilder to;
    final Transition.Type type;
    Condition condition;

    TransitionBuilder(String id, String title, NodeBuilder from, NodeBuilder to, Transition.Type type) {
        this.id = id;
        this.title = title;
        this.from = from;
        this.to = to;
        this.type = type;
    }

    public void setCondition(Condition c) { this.condition = c; }
}
