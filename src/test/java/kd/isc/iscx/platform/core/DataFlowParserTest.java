/*
 * Checks that DataFlowDefine turns a trigger's diagram into a fiber flow and refuses diagrams it
 * cannot run, matching each refusal by a fragment of its message. Helpers from Env build the
 * resources, nodes, edges and triggers.
 */
package kd.isc.iscx.platform.core;

import static kd.isc.iscx.platform.core.Env.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscx.platform.core.res.runtime.DataFlowDefine;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;

public class DataFlowParserTest {

    @Test
    public void diagramBecomesAFlow() {
        // A pipeline with a load gives four nodes: the load at node 3 runs as a batch application,
        // node 2 does not, and node 4 is reachable from node 1.
        Flow flow = DataFlowDefine.get(flowId(pipeline(load))).getFiberFlow();
        assertEquals(4, flow.getRoot().getChildren().size());
        assertTrue(flow.getNode("3").getApplication() instanceof AbstractBatchApplication);
        assertFalse(flow.getNode("2").getApplication() instanceof AbstractBatchApplication);
        assertTrue(flow.getRoot().getGraph().reach("1", "4"));
    }

    @Test
    public void invalidDiagramsAreRefused() {
        Map<String, Object> batchLoad = node("3", load, "batch_mode", true);
        // Refused in turn: a line back from node 3 to node 2, two batch loads both fed by node 2,
        // a load without batch mode, and a dotted line out of the event node.
        assertRefused(flow(List.of(node("1", event), node("2", reader), batchLoad, end("4")),
                List.of(edge("1", "2"), edge("2", "3"), edge("3", "2"), edge("3", "4"))), "存在环");
        assertRefused(flow(List.of(node("1", event), node("2", reader), batchLoad, node("5", load, "batch_mode", true), end("4")),
                List.of(edge("1", "2"), edge("2", "3"), edge("2", "5"), edge("3", "4"), edge("5", "4"))), "执行顺序不确定");
        assertRefused(flow(List.of(node("1", event), node("2", reader), node("3", load), end("4")),
                List.of(edge("1", "2"), edge("2", "3"), edge("3", "4"))), "没有启用批处理模式");
        assertRefused(flow(List.of(node("1", event), node("2", reader), batchLoad, end("4")),
                List.of(edge("1", "2", "line_type", "Dotted"), edge("2", "3"), edge("3", "4"))), "Dotted");

        String trigger = pipeline(load);
        long other = res("DataEventModel", "other", map("input", ref(rec), "output", ref(rec)));
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // Switching the trigger's event model to a newly created one must be refused too.
            DbUtil.executeUpdate(cn, "UPDATE t_iscx_data_flow_trigger SET fevent_model=? WHERE fnumber=?",
                    D.asList(new Object[]{other, trigger}), D.asList(Types.BIGINT, Types.VARCHAR));
        } finally {
            DbUtil.close(cn);
        }
        assertRefused(trigger, "事件模型与启动方案的事件模型不一致");
    }

    private static void assertRefused(String trigger, String text) {
        try {
            DataFlowDefine.get(flowId(trigger));
            // fail throws an AssertionError, which the RuntimeException catch below does not take,
            // so a define that loads fails the test.
            fail(text);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }
}
