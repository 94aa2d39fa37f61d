/*
 * Builds a job for a pipeline(load) flow, copies its work area's context JSON into the stream
 * row's context_tag, then checks the digest that a second DataStream built from that row reports.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import static kd.isc.iscx.platform.core.Env.*;
import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.DataFlowHelper;

public class DataStreamRestoreTest {

    @Test
    public void readyTaskOfASavedContextIsQueuedReady() {
        DataFlowDefine flow = DataFlowDefine.get(flowId(pipeline(load)));
        long id = DataFlowHelper.buildJobByFlowWithParams(flow, map("id", 1), null).getOwnerId();
        DynamicObject info = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
        // The row is changed only in memory and never saved, so the next DataStream sees the JSON
        // only through this same object.
        info.set("context_tag", new DataStream(info, null).getWorkArea().generateContextJson());
        String digest = new DataStream(info, null).getContextDigest();
        assertTrue(digest, digest.contains("就绪:1") && !digest.contains("失败"));
    }
}
