/*
 * Holds one trigger row's id, number, enabled flag, flow id and event model id, plus a start node
 * id set after construction. get loads the row afresh on every call and returns a new instance, so
 * only the instance on which init was called knows its start node.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * A trigger (iscx_data_flow_trigger) that starts a data flow; once the flow is parsed it knows the
 * start node and makes the first task of each record.
 */
public class DataFlowTrigger {

    private final long id;
    private final String number;
    private final boolean enable;
    private final long dataFlowId;
    private final long eventModelId;
    /**
     * Null until init runs. createFirstTask passes it on as is, so init must come before any first
     * task is made.
     */
    private String startNodeId;

    private DataFlowTrigger(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.enable = D.x(row.get("enable"));
        this.dataFlowId = row.getLong("data_flow_def");
        this.eventModelId = row.getLong("event_model");
    }

    public static DataFlowTrigger get(long triggerId) {
        return new DataFlowTrigger(BusinessDataServiceHelper.loadSingle(triggerId, "iscx_data_flow_trigger"));
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isEnable() {
        return enable;
    }

    public long getDataFlowId() {
        return dataFlowId;
    }

    long getEventModelId() {
        return eventModelId;
    }

    void init(String startNodeId) {
        this.startNodeId = startNodeId;
    }

    public DataTask createFirstTask(DataStream stream, Map<String, Object> params) {
        // Each record's first task starts at the start node with that record's params.
        return FiberTask.create(stream, startNodeId, params);
    }
}
