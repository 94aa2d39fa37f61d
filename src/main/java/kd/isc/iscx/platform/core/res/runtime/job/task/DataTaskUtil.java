/*
 * Rebuilds a fiber task from the map FiberTask.toJson writes, reading its id, start node, state
 * name and runtime. The runtime is rebuilt by the stream's fiber flow, and a state name unknown to
 * DataTask.State makes Enum.valueOf throw.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public class DataTaskUtil {

    /**
     * Rebuilds a fiber task saved by FiberTask.toJson, with its runtime restored.
     */
    @SuppressWarnings("unchecked")
    public static DataTask fromJson(DataStream stream, Map<String, Object> json) {
        Map<String, Object> runtime = (Map<String, Object>) json.get("runtime");
        return new FiberTask(stream, D.l(json.get("id")), D.s(json.get("start_node")), stream.getFiberFlow().fromJson(runtime),
                DataTask.State.valueOf(D.s(json.get("state"))));
    }
}
