/*
 * Runs one record through the stream's fiber flow as a schedulable task. create builds a runtime
 * at the start node with the record as the event output, and the constructor links the runtime
 * back to the task so listeners find it through getCurrentTask. run either starts the runtime or
 * resumes it at the node a batch handed back through resume, then saves a runtime snapshot and
 * logs failures or traces. toJson and the error log write that snapshot, and DataTaskUtil rebuilds
 * the task from it.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.LoggerLevel;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.NodeCounter;
import kd.isc.iscx.platform.core.res.runtime.job.Util;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;

/**
 * The task of one fiber: runs the fiber's flow runtime for one record until it ends or waits.
 */
public class FiberTask extends DataTask {

    /**
     * Transient-property key that ties a runtime to its task.
     */
    private static final String TASK = "FIBER_TASK";

    private final DataStream stream;
    private final long id;
    private final String startNodeId;
    private final FlowRuntime runtime;
    /**
     * The runtime as of the end of the last run, so another thread can save it at any time.
     */
    private volatile Map<String, Object> snapshot;
    /**
     * Set by resume and used once by the next run; null means the runtime runs from where it
     * stands.
     */
    private Execution resumeAt;
    private Throwable resumeError;

    FiberTask(DataStream stream, long id, String startNodeId, FlowRuntime runtime, State state) {
        super(state);
        this.stream = stream;
        this.id = id;
        this.startNodeId = startNodeId;
        this.runtime = runtime;
        // Set before anything runs, since the listeners look the task up by this key.
        runtime.setTransientProperty(TASK, this);
        // Taken at construction, so toJson has a runtime to write even before the first run.
        this.snapshot = runtime.toJson();
    }

    /**
     * A new fiber that starts at the start node with the record as the event's output.
     */
    public static FiberTask create(DataStream stream, String startNodeId, Map<String, Object> record) {
        FlowRuntime rt = stream.getFiberFlow().newRuntime(startNodeId);
        AbstractDataModel output = stream.getDataFlow().getEventModel().getOutput();
        // The flow gets a copy of the record, so changes to that map do not reach the caller's
        // map.
        rt.setVariable(output.getVariableName(), new LinkedHashMap<String, Object>(record));
        DataFlowNodeExecutionSync.setStartNode(rt, startNodeId);
        // Counted in the total when created. The task is returned Ready and is not queued here.
        stream.getCounter().incTotalCount();
        return new FiberTask(stream, stream.getWorkArea().nextTaskId(), startNodeId, rt, State.Ready);
    }

    public static FiberTask getCurrentTask(Execution e) {
        return getCurrentTask(e.getRuntime());
    }

    public static FiberTask getCurrentTask(FlowRuntime rt) {
        return (FiberTask) rt.getTransientProperty(TASK);
    }

    public long getId() {
        return id;
    }

    public String getStartNodeId() {
        return startNodeId;
    }

    public DataStream getStream() {
        return stream;
    }

    public FlowRuntime getRuntime() {
        return runtime;
    }

    public void setStopped() {
        setState(State.Stopped);
    }

    /**
     * Runs the fiber again from the node where it waits, once its batch has run.
     */
    public void resume(Execution e, Throwable error) {
        this.resumeAt = e;
        this.resumeError = error;
        setState(State.Ready);
        // Re-queued through the work area, where a worker picks it up and run resumes at e with
        // the batch's error.
        stream.getWorkArea().enqueue(this);
    }

    @Override
    public void run() {
        // The license flag is pushed for the duration of the runtime and popped in finally, even
        // when the run throws.
        ConnectionManager.pushResLicense(stream.hasLicense());
        try {
            SignalManager.checkCancelSignal();
            setState(State.Running);
            Execution e = resumeAt;
            // Cleared before running, so a later run does not resume at the same execution again.
            resumeAt = null;
            if (e != null) {
                runtime.resume(e, resumeError);
            } else {
                runtime.run();
            }
        } finally {
            ConnectionManager.popResLicense();
        }
        // Refreshed before the failure check, so toDataFlowException reads the tokens of this run.
        snapshot = runtime.toJson();
        if (runtime.getState() == FlowRuntime.State.FAILED) {
            setState(State.Failed);
            stream.getCounter().incFailedCount();
            Util.saveErrorLog(stream, toDataFlowException(runtime.getError()), this);
        } else if (getState() == State.Completed && stream.getLoggerLevel() == LoggerLevel.Trace) {
            Util.saveTrace(stream, this);
        }
    }

    /**
     * The error with the failed node and its input, unless it already carries them.
     */
    @SuppressWarnings("unchecked")
    private DataFlowException toDataFlowException(Throwable error) {
        if (error instanceof DataFlowException) {
            return (DataFlowException) error;
        }
        // Takes the first token of kind failed. Its node, the node's DataHandler resource and that
        // handler's input variable become the error's node id, title, model and data. A node
        // without a DataHandler resource gives null model and data.
        for (Map<String, Object> token : (List<Map<String, Object>>) snapshot.get("tokens")) {
            if ("failed".equals(token.get("kind"))) {
                Node node = runtime.getFlow().getNode(D.s(token.get("node")));
                Object res = node.getAttribute("RESOURCE");
                AbstractDataModel model = res instanceof DataHandler ? ((DataHandler) res).getInput() : null;
                Map<String, Object> data = model == null ? null : (Map<String, Object>) runtime.getVariable(model.getVariableName());
                return new DataFlowException(node.getId(), node.getTitle(), model, data, error);
            }
        }
        // With no failed token, the error carries only the original message.
        return new DataFlowException(null, null, null, null, error.getMessage(), error);
    }

    public Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("state", getState().name());
        json.put("start_node", startNodeId);
        json.put("runtime", snapshot);
        return json;
    }

    private static NodeCounter getNodeCounter(Execution e) {
        // Counters are kept per node id of the current execution and held by the stream.
        return getCurrentTask(e).getStream().getNodeCounter(e.getDefine().getId());
    }

    public static void incLeapOverCount(Execution e) {
        getNodeCounter(e).incLeapOverCount();
    }

    public static void incCompletedCount(Execution e) {
        getNodeCounter(e).incCompletedCount();
    }

    public static void incOmmitedCount(Execution e) {
        getNodeCounter(e).incOmmitedCount();
    }
}
