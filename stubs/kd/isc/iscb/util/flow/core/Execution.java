// Stand-in for the flow engine's Execution: one token at one node of a runtime, or the runtime's root execution.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Execution {

    enum Kind { READY, RUNNING, SUSPENDED, FAILED, MERGE }

    private final FlowRuntime runtime;
    private final ProcessElement define;
    private final Execution parent;
    private final Map<String, Object> transients = new HashMap<>();
    final List<Execution> children = new ArrayList<>();
    String transitionId;
    Kind kind = Kind.READY;
    boolean stopped;
    List<Transition> next = List.of();

    Execution(FlowRuntime runtime, ProcessElement define, Execution parent, String transitionId) {
        this.runtime = runtime;
        this.define = define;
        this.parent = parent;
        this.transitionId = transitionId;
    }

    @SuppressWarnings("unchecked")
    public <T extends ProcessElement> T getDefine() { return (T) define; }
    public Object get(String variableName) { return runtime.getVariable(variableName); }
    public void set(String variableName, Object value) { runtime.setVariable(variableName, value); }
    public FlowRuntime getRuntime() { return runtime; }
    public void setTransientProperty(String key, Object value) { transients.put(key, value); }

    @SuppressWarnings("unchecked")
    public <T> T getTransientProperty(String key) { return (T) transients.get(key); }

    public String getTransitionId() { return transitionId; }
    public Execution getParent() { return parent; }
    public List<Execution> getChildren() { return Collections.unmodifiableList(children); }
    public void stop() { stopped = true; }
    public boolean isStopped() { return stopped; }
    public List<Transition> getNextTransitions() { return next; }
}
