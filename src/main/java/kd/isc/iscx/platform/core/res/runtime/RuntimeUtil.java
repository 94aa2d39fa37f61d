/*
 * Loads stored data-flow definitions and rebuilds flow runtimes from stored log records.
 * loadErrorLogRuntime reads a JSON snapshot from an error-log record and loadSuccessLogRuntime
 * reads one from a trace record. Each passes it, with the record's stream id, to loadRuntime.
 * loadRuntime finds the stream's data flow definition and rebuilds the "runtime" part with that
 * definition's fiber flow.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;

public class RuntimeUtil {
    /**
     * Parses the stored define_json_tag JSON and returns only its nested "diagram" map.
     */
    public static Map<String, Object> getDefineByDataFlowDefineId(long data_flow_define_id) {
        DynamicObject data_flow = BusinessDataServiceHelper.loadSingle(data_flow_define_id, "iscx_data_flow_define", "define_json_tag");
        Map<String, Object> define_json_tag = (Map<String, Object>) Json.toObject(data_flow.getString("define_json_tag"));
        return (Map<String, Object>) define_json_tag.get("diagram");
    }

    public static FlowRuntime loadErrorLogRuntime(long id) {
        DynamicObject details_log = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream_log", "task_context_tag,data_stream_id");
        String task_context_tag = details_log.getString("task_context_tag");
        return loadRuntime(details_log.getLong("data_stream_id"), task_context_tag);
    }

    public static FlowRuntime loadSuccessLogRuntime(long id) {
        DynamicObject details_log = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream_trace", "data_tag,data_stream_id");
        String task_context_tag = details_log.getString("data_tag");
        return loadRuntime(details_log.getLong("data_stream_id"), task_context_tag);
    }


    /**
     * The snapshot must be a JSON object with a "runtime" entry. The runtime is rebuilt against
     * the fiber flow of the definition that the stream record points to.
     */
    public static FlowRuntime loadRuntime(long data_stream_id, String data_tag) {
        Map<String, Object> data = (Map<String, Object>) Json.toObject(data_tag);
        Map<String, Object> runtimeMap = (Map<String, Object>) data.get("runtime");
        DynamicObject info = BusinessDataServiceHelper.loadSingle(data_stream_id, "iscx_data_stream", "data_flow_def");
        DataFlowDefine data_flow_def = DataFlowDefine.get(info.getLong("data_flow_def"));
        return data_flow_def.getFiberFlow().fromJson(runtimeMap);
    }

}
