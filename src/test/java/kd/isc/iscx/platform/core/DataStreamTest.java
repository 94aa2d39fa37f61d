/*
 * End-to-end tests of data streams started through the flow service. Each test builds a flow from
 * Env's resources and starts it on event records. It then polls with await until the stream
 * settles and checks the state counters, the rows written to tgt in H2, and the log and trace rows
 * kept in the platform's own database. State S marks a finished stream and F one with failed
 * records.
 */
package kd.isc.iscx.platform.core;

import static kd.isc.iscx.platform.core.Env.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import kd.isc.iscb.platform.core.dc.e.MQueueWriter;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.runtime.RuntimeUtil;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.service.IscDataFlowServiceImpl;

public class DataStreamTest {

    private final IscDataFlowServiceImpl service = new IscDataFlowServiceImpl();

    @Test
    public void runsEveryRecordToTheEnd() {
        // The default load saves in batches of 2. Amounts come from the reader's qty * price: ids
        // 1, 2 and 3 have qty equal to the id and price 2.50, giving 2.50, 5.00 and 7.50.
        long id = service.startX(pipeline(load), records(1, 2, 3));
        Map<String, Object> state = await(id);
        assertEquals("S", state.get("state"));
        assertEquals(3, state.get("total_count"));
        assertEquals(3, state.get("completed_count"));
        assertEquals("[[2.50], [5.00], [7.50]]", rows("SELECT amount FROM tgt WHERE id IN (1, 2, 3) ORDER BY id").toString());
    }

    @Test
    public void failedRecordIsLoggedAndRunAgainOnRetry() {
        // The constraint rejects amounts of 30 or more. With H2's NOCHECK, rows already in tgt
        // from other tests are not validated when it is added.
        sql("ALTER TABLE tgt ADD CONSTRAINT chk_amount CHECK (amount < 30) NOCHECK");
        long id;
        try {
            // Batch size 1 puts each record in its own batch. Id 11 (11 * 2.50 = 27.50) is saved,
            // and id 12 (30.00) fails alone without taking 11 down with it.
            id = service.startX(pipeline(tableLoad("_SAVE", 1)), records(11, 12));
            Map<String, Object> state = await(id);
            assertEquals("F", state.get("state"));
            assertEquals(1, state.get("completed_count"));
        } finally {
            sql("ALTER TABLE tgt DROP CONSTRAINT chk_amount");
        }
        // The single failed record leaves one error log row. Its runtime shows the record stopped
        // at the load node 3 after reader node 2 completed.
        List<List<Object>> logs = logs("t_iscx_data_stream_log", id);
        assertEquals(1, logs.size());
        FlowRuntime rt = RuntimeUtil.loadErrorLogRuntime((Long) logs.get(0).get(0));
        assertEquals("failed", DataFlowNodeExecutionSync.getTraceInfo(rt, "3").get("state"));
        assertEquals("completed", DataFlowNodeExecutionSync.getTraceInfo(rt, "2").get("state"));

        // The constraint is gone, so the retried record 12 now saves as 30.00. Both records then
        // count as completed, the error log row is removed, and a second retry reports false.
        assertTrue(service.retry(id));
        Map<String, Object> state = await(id);
        assertEquals("S", state.get("state"));
        assertEquals(2, state.get("total_count"));
        assertEquals(2, state.get("completed_count"));
        assertEquals("[[30.00]]", rows("SELECT amount FROM tgt WHERE id = 12").toString());
        assertTrue(logs("t_iscx_data_stream_log", id).isEmpty());
        assertFalse(service.retry(id));
    }

    @Test
    public void conditionOmitsRecordsAndErrorLineSkipsFailedNode() {
        // Reads from a table that does not exist, so every record routed through this node fails
        // there.
        long broken = res("SqlDataReader", "broken", map("input", ref(rec), "output", ref(tgt), "params", List.of("id"),
                "sql", "SELECT * FROM missing_table WHERE id = ?"));
        // Only odd ids pass the script on edge 1→5. The ErrorTransition edge carries each failure
        // of node 5 on to the normal reader, so 21 and 23 still reach tgt and 22 is counted as
        // omitted.
        String trigger = flow(List.of(node("1", event), node("5", broken), node("2", reader), node("3", load, "batch_mode", true), end("4")),
                List.of(edge("1", "5", "line_script", "$output.id % 2 == 1"), edge("5", "2", "line_type", "ErrorTransition"),
                        edge("2", "3"), edge("3", "4")));
        long id = service.startX(trigger, records(21, 22, 23));
        Map<String, Object> state = await(id);
        assertEquals("S", state.get("state"));
        assertEquals(2, state.get("completed_count"));
        assertEquals(1, state.get("ommitted_count"));
        assertEquals("[[21], [23]]", rows("SELECT id FROM tgt WHERE id BETWEEN 21 AND 23 ORDER BY id").toString());
        // Ids 21 and 23 each failed in node 5, leaving two log rows even though the stream ends in
        // S.
        assertEquals(2, logs("t_iscx_data_stream_log", id).size());
    }

    @Test
    public void traceMessagesAndNoticeOfACompletedStream() {
        // The content template reads the stream's state and the record's id, so for record 31 it
        // should render as "S:31" under the title "done".
        long notice = res("NoticeSend", "notice", map("title", "done", "content", "#{$stream.get('state')}:#{$data.id}"));
        StringBuilder logged = new StringBuilder();
        // Collects every message logged under NoticeSend's logger; the assertion below expects the
        // title and rendered content there.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                logged.append(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger log = Logger.getLogger(NoticeSend.class.getName());
        log.addHandler(handler);
        // Trace level makes the run keep a success trace. Topics 7001 and 7002 receive the start
        // and end messages, and success_notice points at the notice resource.
        String trigger = pipeline(load, "logger_level", "Trace", "start_mq_topic", 7001, "end_mq_topic", 7002,
                "success_notice", map("id", notice));
        long id;
        try {
            id = service.start(trigger, map("id", 31));
            assertEquals("S", await(id).get("state"));
        } finally {
            // Removing the handler keeps later logging from appending to this builder.
            log.removeHandler(handler);
        }
        assertEquals("done\nS:31", logged.toString());
        assertEquals("IscxDataFlowEventStart", MQueueWriter.read(7001).get(0).get("type"));
        Map<String, Object> end = MQueueWriter.read(7002).get(0);
        assertEquals(id, end.get("stream_id"));
        assertEquals("S", end.get("state"));

        // One trace row is written for the single record. In its runtime, node 1 is the start,
        // named "n1" by Env.node, and end node 4 is stopped.
        List<List<Object>> traces = logs("t_iscx_data_stream_trace", id);
        assertEquals(1, traces.size());
        FlowRuntime rt = RuntimeUtil.loadSuccessLogRuntime((Long) traces.get(0).get(0));
        Map<String, Object> info = DataFlowNodeExecutionSync.getTraceInfo(rt, "1");
        assertEquals(Boolean.TRUE, info.get("is_start"));
        assertEquals("n1", info.get("node_name"));
        assertEquals("stopped", DataFlowNodeExecutionSync.getTraceInfo(rt, "4").get("state"));
        // The definition loaded back for the trigger still holds the four nodes that pipeline
        // built.
        Map<String, Object> diagram = RuntimeUtil.getDefineByDataFlowDefineId(flowId(trigger));
        assertEquals(4, ((List<?>) ((Map<?, ?>) diagram.get("define")).get("nodes")).size());
    }

    /**
     * Returns the fid of each row whose fdata_stream column holds the stream id; an empty list
     * means no rows.
     */
    private static List<List<Object>> logs(String table, long streamId) {
        return iscbRows("SELECT fid FROM " + table + " WHERE fdata_stream = " + streamId);
    }
}
