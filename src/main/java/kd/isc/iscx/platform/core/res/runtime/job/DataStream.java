package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.LoggerLevel;
import kd.isc.iscx.platform.core.res.runtime.job.task.DataTaskUtil;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberUtil;

/**
 * Runtime state of one data stream: its counters, work area, params and a cache shared by its
 * fibers.
 */
public class DataStream {

    private long id;
    private String number;
    private DataFlowDefine dataFlow;
    private WorkArea workArea;
    private DataFiberCounter counter;
    private DataStreamJob mainJob;
    /**
     * Volatile, so a script reading "last_error" through getContext sees the latest error set by
     * any thread.
     */
    private transient volatile Throwable last_error;

    private int execute_count;
    private Object params;
    /**
     * Per-stream cache with a size of 8192, used for example for the skipped-error counter in
     * DataFlowFiberLogger.
     */
    private transient LocalCache<Object, Object> vc_cache = new LocalCache<Object, Object>(8192);

    /**
     * Checked lazily in hasLicense; concurrent first calls may each query, which gives the same
     * result.
     */
    private volatile Boolean resLicense;

    /**
     * workArea must exist before initWorkArea, which fills it from the saved context or from the
     * params.
     */
    DataStream(DynamicObject info, DataStreamJob mainJob) {
        this.id = info.getLong("id");
        this.number = info.getString("number");
        this.dataFlow = DataFlowDefine.get(info.getLong("data_flow_def"));
        this.mainJob = mainJob;
        this.workArea = new WorkArea(this);
        this.params = Json.toObject(D.s(info.getString("params_tag")));
        this.execute_count = D.i(info.get("execute_count"));
        initWorkArea(info);
    }

    public String getContextDigest() {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("总行数:", "DataStream_4", "isc-iscx-platform-core", new Object[0])).append(counter.getTotalCount());
        appendCount(sb, ResManager.loadKDString("完成", "DataStream_0", "isc-iscx-platform-core", new Object[0]), counter.getCompletedCount());
        appendCount(sb, ResManager.loadKDString("撤销", "DataStream_2", "isc-iscx-platform-core", new Object[0]), counter.getTerminatedCount());
        appendCount(sb, ResManager.loadKDString("忽略", "DataStream_3", "isc-iscx-platform-core", new Object[0]), counter.getOmmittedCount());
        // Key holds counts for basic tasks and value for other tasks; each map is expected to have
        // an entry for every state used below.
        Pair<Map<DataTask.State, AtomicInteger>, Map<DataTask.State, AtomicInteger>> p = workArea.taskCount();
        Map<DataTask.State, AtomicInteger> map0 = p.getKey();// 基础任务
        appendCount(sb, ResManager.loadKDString("失败", "DataStream_5", "isc-iscx-platform-core", new Object[0]), map0.get(DataTask.State.Failed).get());
        appendCount(sb, ResManager.loadKDString("就绪", "DataStream_6", "isc-iscx-platform-core", new Object[0]), map0.get(DataTask.State.Ready).get());
        appendCount(sb, ResManager.loadKDString("阻塞", "DataStream_7", "isc-iscx-platform-core", new Object[0]), map0.get(DataTask.State.Blocked).get());
        appendCount(sb, ResManager.loadKDString("等待中", "DataStream_8", "isc-iscx-platform-core", new Object[0]), map0.get(DataTask.State.Waiting).get());
        appendCount(sb, ResManager.loadKDString("执行中", "DataStream_9", "isc-iscx-platform-core", new Object[0]), map0.get(DataTask.State.Running).get());
        sb.append("\r\n");
        Map<DataTask.State, AtomicInteger> map = p.getValue();// 其他任务
        int total = 0;
        for (AtomicInteger i : map.values()) {
            total += i.get();
        }
        appendCount(sb, ResManager.loadKDString("其他任务", "DataStream_11", "isc-iscx-platform-core", new Object[0]), total);
        appendCount(sb, ResManager.loadKDString("失败", "DataStream_5", "isc-iscx-platform-core", new Object[0]), map.get(DataTask.State.Failed).get());
        appendCount(sb, ResManager.loadKDString("就绪", "DataStream_6", "isc-iscx-platform-core", new Object[0]), map.get(DataTask.State.Ready).get());
        appendCount(sb, ResManager.loadKDString("阻塞", "DataStream_7", "isc-iscx-platform-core", new Object[0]), map.get(DataTask.State.Blocked).get());
        appendCount(sb, ResManager.loadKDString("等待中", "DataStream_8", "isc-iscx-platform-core", new Object[0]), map.get(DataTask.State.Waiting).get());
        appendCount(sb, ResManager.loadKDString("执行中", "DataStream_9", "isc-iscx-platform-core", new Object[0]), map.get(DataTask.State.Running).get());
        sb.append("\r\n");
        return sb.toString();
    }

    public DataStreamJob getMainJob() {
        return mainJob;
    }

    public DataFiberCounter getCounter() {
        return counter;
    }

    private void appendCount(StringBuilder sb, String state, int count) {
        if (count > 0) {
            // No separator at the start of a line; the digest always begins with the total, so the
            // buffer is never empty here.
            if (sb.charAt(sb.length() - 1) != '\n') {
                sb.append(", ");
            }
            sb.append(state).append(':').append(count);
        }
    }

    private void initWorkArea(DynamicObject info) {
        String context = D.s(info.getString("context_tag"));
        // A stream with no saved context starts fresh with zero counters and first tasks built
        // from the params.
        if (context == null) {
            counter = new DataFiberCounter(0, 0, 0, 0);
            initWorkAreaWithParams(params);
            FiberUtil.prepareDebugger(this);
        } else {
            Map<String, Object> json = (Map<String, Object>) Json.toObject(context);
            counter = new DataFiberCounter(//
                    D.i(json.get("total")), D.i(json.get("success")), D.i(json.get("terminated")), D.i(json.get("ommitted")));
            // A saved context restores the counters, node counters and still-open tasks.
            restoreWorkArea(json);
        }
    }

    private void restoreWorkArea(Map<String, Object> json) {
        long task_sequence = D.l(json.get("task_sequence"));
        workArea.setTaskSequence(task_sequence);
        for (Map<String, Object> item : (List<Map<String, Object>>) json.get("counter")) {
            String nodeId = (String) item.get("id");
            long elapsed = D.l(item.get("elapsed"));
            int completed = D.i(item.get("completed"));
            int ommited = D.i(item.get("ommited"));
            int leap_over = D.i(item.get("leap_over"));
            NodeCounter c = new NodeCounter(completed, ommited, elapsed, leap_over);
            workArea.addNodeCounter(nodeId, c);
        }
        for (Map<String, Object> item : (List<Map<String, Object>>) json.get("task")) {
            DataTask t = DataTaskUtil.fromJson(this, item);
            DataTask.State state = t.getState();
            // Closed tasks are dropped on restore, so only unfinished work is queued again.
            if (state.isClosed()) {
                continue;
            }
            // A Failed task is made Ready, so a retried stream runs it again; else a Blocked task
            // is made Ready.
            if (!t.compareAndSetState(DataTask.State.Failed, DataTask.State.Ready)) {
                t.compareAndSetState(DataTask.State.Blocked, DataTask.State.Ready);
            }
            workArea.enqueue(t);
        }
    }

    private void initWorkAreaWithParams(Object params) {
        // A Map param makes one first task; a List makes one task per item, each item being a Map.
        if (params instanceof Map) {
            DataTask job = dataFlow.getTrigger().createFirstTask(this, (Map<String, Object>) params);
            workArea.enqueue(job);
        } else if (params instanceof List) {
            for (Map<String, Object> item : (List<Map<String, Object>>) params) {
                DataTask job = dataFlow.getTrigger().createFirstTask(this, item);
                workArea.enqueue(job);
            }
        } else {
            // Params that are neither a Map nor a List, including null, stop the stream from being
            // built.
            throw new IllegalArgumentException();// 初始参数异常
        }
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Object getParams() {
        return params;
    }

    public WorkArea getWorkArea() {
        return workArea;
    }

    public int getExecuteCount() {
        return execute_count;
    }

    public NodeCounter getNodeCounter(String fiberNodeId) {
        return workArea.getNodeCounter(fiberNodeId);
    }

    public DataFlowDefine getDataFlow() {
        return dataFlow;
    }

    public Flow getFiberFlow() {
        return dataFlow.getFiberFlow();
    }

    public Connector getConnector(String connectorAlias) {
        return dataFlow.getConnector(connectorAlias);
    }

    public LoggerLevel getLoggerLevel() {
        return dataFlow.getLoggerLevel();
    }

    /**
     * 添加当前节点的执行耗时
     *
     * @param startTime 开始执行时间，单位：毫秒
     */
    public void addElapsedTime(String nodeId, long startTime) {
        // Example: started at 1000 and now 1250, so 250 ms is added to the node counter.
        long elapsed = System.currentTimeMillis() - startTime;
        getNodeCounter(nodeId).add(elapsed);
    }

    public static void addElapsedTime(Execution e, long startTime) {
        FiberTask task = FiberTask.getCurrentTask(e.getRuntime());
        String nodeId = e.getDefine().getId();
        task.getStream().addElapsedTime(nodeId, startTime);
    }

    public FiberTask getFiberTask(Long fiberId) {
        return workArea.getFiberTask(fiberId);
    }

    public int fiberTaskCount(String startNodeId) {
        return workArea.fiberTaskCount(startNodeId);
    }

    public Context getContext() {
        // Read-only context for scripts: unknown names give null, and set and contains always
        // return false.
        return new Context() {

            @Override
            public Object get(String property) {
                if ("last_error".equals(property)) {// 最后一个异常暂存到上下文里面
                    return last_error;
                }
                if ("number".equals(property)) {// 流编号
                    return number;
                }
                if ("start_time".equals(property)) {
                    return mainJob.getStartTime();
                }
                if ("params".equals(property)) {// 流的初始参数
                    return params;
                }
                if ("execute_count".equals(property)) {// 流的执行次数
                    return execute_count;
                }
                if ("stream_id".equals(property)) {
                    return id;
                }
                if ("stream_number".equals(property)) {
                    return number;
                }
                if ("trigger_id".equals(property)) {
                    return dataFlow.getDataFlowTriggerId();
                }
                if ("trigger_number".equals(property)) {
                    return dataFlow.getDataFlowTriggerNumber();
                }
                if ("total".equals(property)) {
                    return counter.getTotalCount();
                }
                if ("success".equals(property)) {
                    return counter.getCompletedCount();
                }
                if ("terminated".equals(property)) {
                    return counter.getTerminatedCount();
                }
                if ("ommitted".equals(property)) {
                    return counter.getOmmittedCount();
                }
                if ("state".equals(property)) {
                    return workArea.getDataStreamState().name();
                }
                return null;
            }

            @Override
            public boolean set(String property, Object value) {
                return false;
            }

            @Override
            public boolean contains(String property) {
                return false;
            }

        };
    }

    void setLastError(Throwable error) {
        // A null error never clears the last recorded error.
        if (error != null) {
            last_error = error;
        }
    }

    public boolean isWorkAreaFull() {
        return workArea.isFull();
    }

    public LocalCache<Object, Object> getCache() {
        return vc_cache;
    }

    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        state.put("state", workArea.getDataStreamState().toString());
        state.put("id", id);
        state.put("number", number);
        state.put("total_count", counter.getTotalCount());
        state.put("completed_count", counter.getCompletedCount());
        state.put("terminated_count", counter.getTerminatedCount());
        state.put("ommitted_count", counter.getOmmittedCount());
        state.put("last_error", last_error);
        return state;
    }

    public static Map<String, Object> getState(DynamicObject info) {
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        state.put("state", info.get("state"));
        state.put("id", info.get("id"));
        state.put("number", info.get("number"));
        // A stream with no saved context yet, such as one just created, has all counts 0.
        Map<?, ?> json = (Map<?, ?>) Json.toObject(info.getString("context_tag"));
        json = json == null ? Collections.emptyMap() : json;
        state.put("total_count", D.i(json.get("total")));
        state.put("completed_count", D.i(json.get("success")));
        state.put("terminated_count", D.i(json.get("terminated")));
        state.put("ommitted_count", D.i(json.get("ommitted")));
        return state;
    }

    public boolean hasLicense() {
        Boolean resLicense = this.resLicense;
        if (resLicense == null) {
            // The result is cached, so a licence change is not seen by this stream afterwards.
            this.resLicense = resLicense = IscLicenseUtil.resHasLicense("iscx_resource", getDataFlow().getDataFlowResId());
        }
        return resLicense;
    }

}
