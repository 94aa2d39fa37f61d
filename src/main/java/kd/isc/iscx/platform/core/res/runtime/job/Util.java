/*
 * Writes a stream's error log and trace rows, and reads a fiber's input and output records from
 * its flow execution. Every write goes through insert, which builds the row as a new generated id,
 * the stream id, the caller's values and the current time, on a connection of the ISCB data source
 * that is closed afterwards. Both saveErrorLog forms record the error on the stream before the row
 * is written, and the fiber form also stores the fiber's runtime and the error's data as JSON
 * context.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * Fiber data access and the stream's log and trace records.
 */
public class Util {

    /**
     * Six columns: the id, stream and time come from insert, so callers pass node id, message and
     * context in that order.
     */
    private static final String INSERT_LOG = "INSERT INTO t_iscx_data_stream_log"
            + " (fid, fdata_stream, fnode_id, fmessage, ftask_context_tag, fcreatetime) VALUES (?, ?, ?, ?, ?, ?)";

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getInputData(Execution e, DataHandler h) {
        // The record is the execution variable named by the handler's input model; the cast
        // assumes that variable holds a map.
        return (Map<String, Object>) e.get(h.getInput().getVariableName());
    }

    /**
     * The output record of the handler, created empty when the fiber has none yet.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getOutputData(Execution e, DataHandler h) {
        String name = h.getOutput().getVariableName();
        Map<String, Object> output = (Map<String, Object>) e.get(name);
        // Storing the new map in the execution means writes into it stay there and the next call
        // returns the same map.
        if (output == null) {
            output = new LinkedHashMap<String, Object>();
            e.set(name, output);
        }
        return output;
    }

    /**
     * Logs an error of the stream itself, outside any fiber.
     */
    public static void saveErrorLog(DataStream stream, Throwable error) {
        stream.setLastError(error);
        insert(INSERT_LOG, stream, null, StringUtil.getCascadeMessage(error), null);
    }

    /**
     * Logs the error of a fiber node with the fiber's runtime, from which the fiber can be
     * rebuilt.
     */
    public static void saveErrorLog(DataStream stream, DataFlowException error, FiberTask task) {
        stream.setLastError(error);
        Map<String, Object> context = new LinkedHashMap<String, Object>();
        context.put("runtime", task.getRuntime().toJson());
        context.put("data", error.getData());
        insert(INSERT_LOG, stream, error.getNodeId(), StringUtil.getCascadeMessage(error), Json.toString(context));
    }

    /**
     * Keeps the runtime of a completed fiber.
     */
    public static void saveTrace(DataStream stream, FiberTask task) {
        Map<String, Object> context = new LinkedHashMap<String, Object>();
        context.put("runtime", task.getRuntime().toJson());
        insert("INSERT INTO t_iscx_data_stream_trace (fid, fdata_stream, fdata_tag, fcreatetime) VALUES (?, ?, ?, ?)",
                stream, Json.toString(context));
    }

    private static void insert(String sql, DataStream stream, Object... values) {
        // Three slots beyond the caller's values: id first, stream second, time last. The log's
        // three values give six parameters, and the trace's single value gives four.
        Object[] params = new Object[values.length + 3];
        params[0] = IDService.get().genLongId();
        params[1] = stream.getId();
        System.arraycopy(values, 0, params, 2, values.length);
        params[params.length - 1] = new Timestamp(System.currentTimeMillis());
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, D.asList(params), null);
        } finally {
            DbUtil.close(cn, true);
        }
    }
}
