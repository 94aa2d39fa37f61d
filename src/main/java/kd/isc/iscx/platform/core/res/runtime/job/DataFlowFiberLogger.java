package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.DataFlowParser;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * Logger for fiber executions: info and error are ignored, and only warn is acted on, recording a
 * skipped node and its error.
 */
public class DataFlowFiberLogger implements Logger {

    private static final int MAX_ERRORS = 20;

    @Override
    public void info(Execution e, String text) {
    }

    @Override
    public void error(Execution e, Throwable t) {
    }

    @Override
    public void warn(Execution e, Throwable t) {
        // The node is marked leap_over first, even when the error log is not saved.
        DataFlowNodeExecutionSync.setLeapOver(e);
        FiberTask task = FiberTask.getCurrentTask(e);
        DataStream stream = task.getStream();
        LocalCache<Object, Object> cache = stream.getCache();
        // The counter lives in the stream cache, so the limit is shared by all fibers of one
        // stream; the check and put are not atomic, so two first warnings at once may each start a
        // counter.
        AtomicInteger count = (AtomicInteger) cache.get("DATA_FLOW_ERROR_COUNT");
        if (count == null) {
            count = new AtomicInteger(0);
            cache.put("DATA_FLOW_ERROR_COUNT", count);
        }
        // 每个流最多记录 MAX_ERRORS 条跳过日志
        if (count.incrementAndGet() <= MAX_ERRORS) {
            String message = ResManager.loadKDString("警告：由于错误转移，当前节点已跳过。", "DataFlowFiberLogger_1", "isc-iscx-platform-core",
                    new Object[0]);
            ProcessElement node = e.getDefine();
            Pair<AbstractDataModel, Map<String, Object>> input = DataFlowParser.getInput(e);
            // The error carries the node id, title and the input model and data, so the log shows
            // which record was skipped.
            DataFlowException error = new DataFlowException(node.getId(), node.getTitle(), input.getKey(), input.getValue(), message, t);
            Util.saveErrorLog(stream, error, task);
        }
    }

}
