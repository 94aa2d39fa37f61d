package kd.isc.iscx.platform.core.res.runtime;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataStreamJob;

/**
 * Creates data streams for a flow, and reads, retries and terminates them.
 */
public class DataFlowHelper {

    /**
     * An unknown number throws instead of returning 0.
     */
    public static long getIdByNumber(String triggerNumber) {
        long id = queryId("SELECT fid FROM t_iscx_data_flow_trigger WHERE fnumber=?", triggerNumber);
        if (id == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("启动方案（%s）不存在。", "DataFlowHelper_0",
                    "isc-iscx-platform-core", new Object[0]), triggerNumber));
        }
        return id;
    }

    /**
     * The first column of the first row that the query selects for the key, 0 when none.
     */
    static long queryId(String sql, Object key) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            return D.l(DbUtil.executeScalar(cn, sql, D.asList(new Object[]{key}), null));
        } finally {
            // Closed in finally, so the connection is released even when the query throws.
            DbUtil.close(cn);
        }
    }

    /**
     * A stream whose records are the items of the batch.
     */
    public static DataStreamJob newDataStreamJob(DataFlowDefine flow, List<Map<String, Object>> batch, Object options) {
        // The whole batch is stored as the stream's params.
        return createJob(flow, batch);
    }

    public static DataStreamJob buildJobByFlowWithParams(DataFlowDefine flow, Map<String, Object> params, Object options) {
        return createJob(flow, params);
    }

    /**
     * Inserts the stream row in state C with its params and no context, and returns its job.
     */
    private static DataStreamJob createJob(DataFlowDefine flow, Object params) {
        // The trigger row is reloaded here, so the enable flag is the stored one, not the copy
        // held by the cached definition.
        if (!DataFlowTrigger.get(flow.getDataFlowTriggerId()).isEnable()) {
            throw new IscBizException(String.format(ResManager.loadKDString("启动方案（%s）未启用。", "DataFlowHelper_1",
                    "isc-iscx-platform-core", new Object[0]), flow.getDataFlowTriggerNumber()));
        }
        long id = IDService.get().genLongId();
        // For example, flow "DF01" with id 123 gives "DF01-123".
        String number = flow.getNumber() + "-" + id;
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The row starts in state C so that the job can claim it.
        String sql = "INSERT INTO t_iscx_datax_stream (fid, fnumber, fstate, fdata_flow_def, fparams_tag, fcreatetime, fmodifytime)"
                + " VALUES (?, ?, 'C', ?, ?, ?, ?)";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, D.asList(new Object[]{id, number, flow.getId(), Json.toString(params), now, now}),
                    D.asList(Types.BIGINT, Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP));
        } finally {
            DbUtil.close(cn, true);
        }
        // The job is only built here. Submitting it is left to the caller.
        return new DataStreamJob(id, number, flow.getId(), false);
    }

    /**
     * From the running stream when there is one, else from the stored row.
     */
    public static Map<String, Object> getState(long streamId) {
        // A running stream's in-memory state is preferred over its stored row.
        DataStream stream = getRunningStream(streamId);
        if (stream != null) {
            return stream.getState();
        }
        DynamicObject info = BusinessDataServiceHelper.loadSingle(streamId, "iscx_data_stream");
        if (info == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据流实例（%s）不存在。", "DataFlowHelper_2",
                    "isc-iscx-platform-core", new Object[0]), streamId));
        }
        return DataStream.getState(info);
    }

    private static DataStream getRunningStream(long streamId) {
        Job job = JobEngine.getJob(streamId);
        // No job, or a job of another kind, gives null.
        return job instanceof DataStreamJob ? ((DataStreamJob) job).getStream() : null;
    }

    /**
     * Makes the failed streams among the ids claimable again (state C) and resubmits them; their
     * failed tasks are restored as Ready. Returns how many were resubmitted.
     */
    public static int retry(List<Long> streamIds) {
        int count = 0;
        for (Long id : streamIds) {
            Connection cn = TX.getConnection("ISCB", false);
            try {
                // The conditional update works as a claim. Only a row in F or P moves to C. A
                // stream in any other state, or one already moved by a concurrent retry, updates
                // no row and is skipped.
                if (DbUtil.executeUpdate(cn, "UPDATE t_iscx_datax_stream SET fstate='C' WHERE fid=? AND fstate IN ('F','P')",
                        D.asList(new Object[]{id}), D.asList(Types.BIGINT)) != 1) {
                    continue;
                }
            } finally {
                DbUtil.close(cn, true);
            }
            // The number and flow definition of the resubmitted job come from the stored row.
            DynamicObject info = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
            JobEngine.submit(new DataStreamJob(id, info.getString("number"), info.getLong("data_flow_def"), false));
            count++;
        }
        return count;
    }

    /**
     * Signals the running job of the stream to stop; it then ends in state X.
     */
    public static void tryTerminate(long streamId) {
        // A stream with no job in JobEngine gets no signal. The signal is keyed by the stream id
        // as text.
        if (JobEngine.getJob(streamId) != null) {
            SignalManager.cancel(D.s(streamId));
        }
    }
}
