package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * 将节点执行状态记录到流程运行时属性中
 */
public class DataFlowNodeExecutionSync implements NodeExecutionSync {

    /**
     * Shared stateless instance; all state is kept in the flow runtime properties.
     */
    public static final NodeExecutionSync IMPL = new DataFlowNodeExecutionSync();

    private DataFlowNodeExecutionSync() {
    }

    @Override
    public String newId(VariableScope define, FlowRuntime runtime) {
        // Returns null, so no id is generated here for node executions.
        return null;
    }

    @Override
    public void begin(Execution e) {
        setPath(e);
        setState(e, "state", "arrived");
    }

    @Override
    public void complete(Execution e) {
        setState(e, "state", "completed");
        setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
        setElapsedTime(e);
    }

    @Override
    public void suspend(Execution e) {
        setState(e, "state", "suspended");
    }

    @Override
    public void resume(Execution e) {
        setState(e, "state", "running");
    }

    @Override
    public void fail(Execution e) {
        setState(e, "state", "failed");
        setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
        setElapsedTime(e);
    }

    @Override
    public void terminate(Execution e) {
        // A node that already completed keeps that state when the flow is terminated; only its end
        // time is updated.
        if (!"completed".equals(getState(e, "state"))) {// 只有没完成时，才标记状态
            setState(e, "state", "terminated");
        }
        setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
    }

    @Override
    public void reenter(Execution e) {
        setPath(e);
    }

    @Override
    public void ready(Execution e) {
        setState(e, "state", "ready");
        long now = System.currentTimeMillis();
        // The start time is kept both as a transient long for timing and as a text state;
        // setElapsedTime prefers the transient value.
        e.setTransientProperty("start_time", now);
        setState(e, "start_time", new Timestamp(now).toString());
    }

    @Override
    public void started(Execution e) {
        Node node = e.getDefine();
        // A node without a callback has nothing to schedule, so starting it also completes it.
        if (node.getCallback() == null) {// 没有实现体需要调度的节点
            setState(e, "state", "completed");
        } else {
            setState(e, "state", "started");
        }
    }

    @Override
    public void leapOver(Execution e) {
        setLeapOver(e);
        // Unlike setLeapOver, which DataFlowFiberLogger calls, this also increases the task's
        // leap-over count.
        FiberTask.incLeapOverCount(e);
    }

    public static void setLeapOver(Execution e) {
        setState(e, "state", "leap_over");
        setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
        setElapsedTime(e);
    }

    /**
     * 设置节点总耗时时间，单位：毫秒
     */
    private static void setElapsedTime(Execution e) {
        // If the transient value is gone, for example after a restore, it falls back to the
        // recorded start_time text.
        Long start_time = e.getTransientProperty("start_time");
        if (start_time == null) {
            Timestamp started = D.t(getState(e, "start_time"));// 尝试获取以前记录的起始时间
            if (started == null) {// 没有记录，则无法统计时长
                return;
            }
            start_time = started.getTime();
        }
        long elapsed = System.currentTimeMillis() - start_time;
        // An elapsed time of 0 or less is not written, so "elapsed" may be missing for a node that
        // ran at all.
        if (elapsed <= 0) {
            return;// 时长小于等于 0 时，无意义
        }
        setState(e, "elapsed", String.valueOf(elapsed));
    }

    public static String getState(Execution e, String key) {
        // Reads from the same property name as innerSetState, so nested calls see their own "acts"
        // map.
        String name = getStatePropertyName(e, "acts");
        Map<String, Object> acts = (Map<String, Object>) e.getRuntime().getProperty(name);
        if (acts == null) {
            return null;
        }
        String id = e.getDefine().getId();
        Map<String, String> info = (Map<String, String>) acts.get(id);
        if (info == null) {
            return null;
        }
        return info.get(key);
    }

    private static void setState(Execution e, String key, String value) {
        FlowRuntime runtime = e.getRuntime();
        String nodeId = e.getDefine().getId();
        innerSetState(runtime, e, nodeId, key, value);
    }

    /**
     * e may be null here, as in setStartNode; the property name is then plain "acts".
     */
    private static void innerSetState(FlowRuntime runtime, Execution e, String nodeId, String key, String value) {
        String name = getStatePropertyName(e, "acts");
        Map<String, Object> acts = (Map<String, Object>) runtime.getProperty(name);
        if (acts == null) {
            acts = new LinkedHashMap<String, Object>();
            runtime.setProperty(name, acts);
        }
        Map<String, Object> info = (Map<String, Object>) acts.get(nodeId);
        if (info == null) {
            // A new info map is put in acts below, so the first state set for a node creates its
            // entry.
            info = new HashMap<String, Object>();
        }
        info.put(key, value);
        acts.put(nodeId, info);
    }

    public static Map<String, Object> getTraceInfo(FlowRuntime runtime, String nodeId) {
        Map<String, Object> data = new LinkedHashMap<String, Object>(16);
        data.put("node_name", runtime.getFlow().getNode(nodeId).getTitle());
        // Reads only the plain "acts" property, so states stored under a prefixed name for nested
        // calls are not shown here.
        Map<String, Object> acts = (Map<String, Object>) runtime.getProperty("acts");
        if (acts != null) {
            Map<String, Object> info = (Map<String, Object>) acts.get(nodeId);
            if (info != null) {
                data.put("state", info.get("state"));
                data.put("start_time", info.get("start_time"));
                data.put("end_time", info.get("end_time"));
                // The elapsed text is parsed with D.i, so values over the int range cannot be
                // shown correctly.
                data.put("elapsed", TraceType.getTime(D.i(info.get("elapsed"))));
                if (D.x(info.get("is_start"))) {
                    data.put("is_start", Boolean.TRUE);
                }
            }
        }
        return data;
    }

    /**
     * Records each transition taken as "true", so the path through the flow can be shown;
     * re-entering adds nothing new.
     */
    private void setPath(Execution e) {
        String id = e.getTransitionId();
        if (id == null) {// 例如起始节点
            return;
        }
        String name = getStatePropertyName(e, "trans");
        Map<String, String> trans = (Map<String, String>) e.getRuntime().getProperty(name);
        if (trans == null) {
            trans = new LinkedHashMap<String, String>();
            e.getRuntime().setProperty(name, trans);
        }
        trans.put(id, "true");
    }

    private static String getStatePropertyName(Execution e, String name) {
        if (e == null) {
            return name;
        }
        Execution parent = e.getParent();
        // Walks up to the ancestor whose define id is "$"; this assumes such an ancestor exists,
        // otherwise parent becomes null and the loop throws.
        while (!"$".equals(parent.<ProcessElement> getDefine().getId())) {
            parent = parent.getParent();
        }
        // 获取到前辈为 $ 的节点，然后站在外一层
        parent = parent.getParent();
        if (parent == null) {// 已经到最外层了
            return name;
        }
        ProcessElement parentDefine = parent.getDefine();
        if (parentDefine.getFlow() == e.<ProcessElement> getDefine().getFlow()) {// 如果在同一个流程下
            return name; // 那么属性名不变
        }
        // Example: a node in a sub flow called from parent node "n1" stores its states under
        // "n1/acts".
        return parentDefine.getId() + "/" + name; // 加上父节点标识，防止在多个调用里面，运行时属性互相被覆盖
    }

    /**
     * The execution is stopped before its state is written, so "stopped" replaces any earlier
     * state.
     */
    public static void stop(Execution e, boolean isFiberComplete) {
        e.stop();
        setState(e, "state", "stopped");
        setState(e, "end_time", new Timestamp(System.currentTimeMillis()).toString());
        setElapsedTime(e);
        FiberTask.incCompletedCount(e);
        if (!isFiberComplete) {
            FiberTask.incOmmitedCount(e);
        }
        // The stream counter is updated only when this is the parent's only child, so a fiber is
        // counted once and not once per branch.
        if (e.getParent().getChildren().size() == 1) {
            FiberTask currentTask = FiberTask.getCurrentTask(e);
            if (isFiberComplete) {
                currentTask.getStream().getCounter().incCompletedCount();
            } else {
                currentTask.getStream().getCounter().incOmmittedCount();
                // An omitted fiber also marks its task as stopped.
                currentTask.setStopped();
            }
        }
    }

    public static void setStartNode(FlowRuntime runtime, String nodeId) {
        innerSetState(runtime, null, nodeId, "is_start", "true");
    }

}
