// Stand-in for the flow engine's FlowRuntime: one run (fiber) of a Flow, driven by one thread at a time.
package kd.isc.iscb.util.flow.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.isc.iscb.util.flow.core.Execution.Kind;
import kd.isc.iscb.util.flow.core.i.arithmetic.Graph;
import kd.isc.iscb.util.flow.core.plugin.EventListener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

public class FlowRuntime {

    public enum State { READY, RUNNING, SUSPENDED, COMPLETED, FAILED }

    private final Flow flow;
    private final Execution root;
    private final Deque<Execution> queue = new ArrayDeque<>();
    private final Map<String, Object> variables = new LinkedHashMap<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final Map<String, Object> transients = new HashMap<>();
    private State state = State.READY;
    private Throwable error;

    FlowRuntime(Flow flow) {
        this.flow = flow;
        this.root = new Execution(this, flow.getRoot(), null, null);
    }

    public State getState() { return state; }
    public Flow getFlow() { return flow; }
    public Throwable getError() { return error; }
    public Object getProperty(String name) { return properties.get(name); }
    public void setProperty(String name, Object value) { properties.put(name, value); }
    public Object getVariable(String name) { return variables.get(name); }
    public void setVariable(String name, Object value) { variables.put(name, value); }
    public Object getTransientProperty(String name) { return transients.get(name); }
    public void setTransientProperty(String name, Object value) { transients.put(name, value); }

    public void run() {
        state = State.RUNNING;
        error = null;
        for (Execution x : root.children) {
            if (x.kind == Kind.FAILED) { // retried from the start
                x.kind = Kind.READY;
                queue.add(x);
            }
        }
        loop();
    }

    public void resume(Execution e, Throwable error) {
        if (e.kind != Kind.SUSPENDED || !root.children.contains(e)) {
            throw new IllegalStateException("Execution of '" + e.getDefine() + "' is not suspended.");
        }
        state = State.RUNNING;
        fire(e, Event.ON_RESUMED);
        sync(e, NodeExecutionSync::resume);
        e.kind = Kind.RUNNING;
        if (error != null) {
            fail(e, error);
        } else {
            complete(e);
        }
        if (state != State.FAILED) {
            loop();
        }
    }

    public Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("state", state.name());
        json.put("variables", new LinkedHashMap<>(variables));
        json.put("properties", new LinkedHashMap<>(properties));
        json.put("error", error == null ? null : Objects.toString(error.getMessage(), error.toString()));
        List<Map<String, Object>> tokens = new ArrayList<>();
        for (Execution x : root.children) {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("node", x.<Node>getDefine().getId());
            t.put("transition", x.transitionId);
            t.put("kind", x.kind == Kind.RUNNING ? "ready" : x.kind.name().toLowerCase());
            tokens.add(t);
        }
        json.put("tokens", tokens);
        return json;
    }

    @SuppressWarnings("unchecked")
    static FlowRuntime fromJson(Flow flow, Map<String, Object> json) {
        FlowRuntime r = new FlowRuntime(flow);
        r.variables.putAll((Map<String, Object>) json.get("variables"));
        r.properties.putAll((Map<String, Object>) json.get("properties"));
        r.state = State.valueOf((String) json.get("state"));
        if (json.get("error") != null) {
            r.error = new RuntimeException((String) json.get("error"));
        }
        for (Map<String, Object> t : (List<Map<String, Object>>) json.get("tokens")) {
            r.add(flow.getNode((String) t.get("node")), (String) t.get("transition"), "merge".equals(t.get("kind")));
        }
        return r;
    }

    /** A new live execution of node n: merge-waiting, or ready in the queue. */
    Execution add(Node n, String transitionId, boolean merge) {
        Execution x = new Execution(this, n, root, transitionId);
        root.children.add(x);
        if (merge) {
            x.kind = Kind.MERGE;
        } else {
            queue.add(x);
        }
        return x;
    }

    private void loop() {
        while (true) {
            Execution e = queue.peek();
            if (e == null) {
                if (!release()) {
                    break;
                }
                continue;
            }
            execute(e);
            if (state == State.FAILED) {
                return;
            }
        }
        if (has(Kind.FAILED)) {
            state = State.FAILED;
        } else if (has(Kind.SUSPENDED)) {
            state = State.SUSPENDED;
        } else if (root.children.isEmpty()) {
            state = State.COMPLETED;
            fire(root, Event.ON_TERMINATED);
        }
    }

    private void execute(Execution e) {
        sync(e, NodeExecutionSync::begin);
        fire(e, Event.ON_READY); // a listener's exception leaves e at the head of the queue
        sync(e, NodeExecutionSync::ready);
        queue.poll();
        e.kind = Kind.RUNNING;
        Node n = e.getDefine();
        try {
            if (n.getApplication() != null) {
                n.getApplication().invoke(e);
            }
        } catch (Exception t) {
            fail(e, t);
            return;
        }
        sync(e, NodeExecutionSync::started);
        if (n.getCallback() != null) {
            e.kind = Kind.SUSPENDED;
            sync(e, NodeExecutionSync::suspend);
            fire(e, Event.ON_SUSPENED);
            return;
        }
        complete(e);
    }

    private void complete(Execution e) {
        sync(e, NodeExecutionSync::complete);
        e.next = choose(e, Transition.Type.NORMAL);
        fire(e, Event.ON_COMPLETED);
        if (!e.isStopped()) {
            leave(e.next);
        }
        root.children.remove(e);
    }

    private void fail(Execution e, Throwable t) {
        List<Transition> errors = choose(e, Transition.Type.ERROR);
        Logger logger = flow.getLogger();
        if (!errors.isEmpty()) {
            sync(e, NodeExecutionSync::leapOver);
            if (logger != null) {
                logger.warn(e, t);
            }
            root.children.remove(e);
            leave(errors);
        } else {
            sync(e, NodeExecutionSync::fail);
            if (logger != null) {
                logger.error(e, t);
            }
            e.kind = Kind.FAILED;
            error = t;
            state = State.FAILED;
        }
    }

    private List<Transition> choose(Execution e, Transition.Type type) {
        Node n = e.getDefine();
        boolean normal = type == Transition.Type.NORMAL;
        List<Transition> chosen = new ArrayList<>();
        for (Transition t : n.getOutGoing()) {
            if (t.getType() == type
                    && (normal && n.andSplit || t.getCondition() == null || t.getCondition().test(e))) {
                chosen.add(t);
                if (normal && !n.andSplit && !n.multiChoice) {
                    break;
                }
            }
        }
        return chosen;
    }

    private void leave(List<Transition> transitions) {
        for (Transition t : transitions) {
            Node m = t.getTarget();
            Execution waiting = !m.smartMerge ? null : root.children.stream()
                    .filter(x -> x.kind == Kind.MERGE && x.getDefine() == m).findFirst().orElse(null);
            if (waiting != null) {
                waiting.transitionId = t.getId();
            } else {
                waiting = add(m, t.getId(), m.smartMerge);
            }
            if (m.smartMerge) { // every line into a merge is on the path, not only the last
                sync(waiting, NodeExecutionSync::reenter);
            }
        }
    }

    /** Moves merge-waiting executions that no other live token can still reach into the queue. */
    private boolean release() {
        Graph g = flow.getRoot().getGraph();
        boolean released = false;
        for (Execution w : root.children) {
            if (w.kind != Kind.MERGE) {
                continue;
            }
            String m = w.<Node>getDefine().getId();
            boolean blocked = false;
            for (Execution x : root.children) {
                String at = x.<Node>getDefine().getId();
                blocked |= x != w && (at.equals(m) || g.reach(at, m));
            }
            if (!blocked) {
                w.kind = Kind.READY;
                queue.add(w);
                released = true;
            }
        }
        if (!released && !root.children.isEmpty() && root.children.stream().allMatch(x -> x.kind == Kind.MERGE)) {
            Execution first = root.children.get(0); // merges waiting for each other (a loop): let one go
            first.kind = Kind.READY;
            queue.add(first);
            released = true;
        }
        return released;
    }

    private boolean has(Kind kind) { return root.children.stream().anyMatch(x -> x.kind == kind); }

    private void fire(Execution e, Event event) {
        for (EventListener l : e.<Node>getDefine().listeners(event)) {
            l.notify(e);
        }
    }

    private static void sync(Execution e, BiConsumer<NodeExecutionSync, Execution> step) {
        NodeExecutionSync s = e.<Node>getDefine().sync;
        if (s != null) {
            step.accept(s, e);
        }
    }
}
