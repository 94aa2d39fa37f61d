/*
 * Runs one data stream as a schedulable job. run and executeWithoutRetry first claim the stream
 * row through DataStreamState.setRunning, then load the stream and its work area and call execute.
 * execute publishes a start message, clears older logs on re-runs, registers for signals and
 * schedules a DataStreamProgress heartbeat. It then loops doTask until the work area stops
 * reporting running; its cleanup waits for helper threads, disposes the work area, saves the final
 * state, publishes an end message and sends a notice. Helper threads from startSubTaskThread run
 * the same doTask loop, sharing the work area queue and threadCount, and after run a failed stream
 * is resubmitted with a delay while retries remain.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.dc.e.MQueueWriter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;

public final class DataStreamJob implements Job {
    private long id;
    private String number;
    private long mutex;
    private boolean isLight;
	/**
	 * Null until setRunning claims the row; volatile so that progress and summary readers on other
	 * threads see the assignment.
	 */
	private volatile DataStream stream;
    /**
     * Set together with stream when the row is claimed, so it is non-null whenever stream is.
     */
    private Timestamp start_time;

    private static Log logger = LogFactory.getLog(DataStreamJob.class);

    public DataStreamJob(long id, String number, long mutex, boolean isLightJob) {
        super();
        this.id = id;
        this.number = number;
        this.mutex = mutex;
        this.isLight = isLightJob;
    }

    /**
     * Inverse of getParam: expects "id,mutex,isLight", e.g. "1001,7,true" gives id 1001, mutex 7
     * and isLight from D.x("true"); fewer than three comma-separated parts throws
     * ArrayIndexOutOfBoundsException.
     */
    DataStreamJob(String number, String param) {
        this.number = number;
        String[] arr = param.split(",");
        this.id = D.l(arr[0]);
        this.mutex = D.l(arr[1]);
        this.isLight = D.x(arr[2]);
    }

    @Override
    public String getParam() {
        return id + "," + mutex + "," + isLight;
    }

    @Override
    public String getTitle() {
        return number;
    }

	@Override
	public boolean isLightTask() {
		return isLight;
	}

    public Date getStartTime() {
        return start_time;
    }

    @Override
    public JobFactory getFactory() {
        return new DataStreamJobFactory();
    }

    @Override
    public long getOwnerId() {
        return id;
    }

    @Override
    public long getMutex() {
        return mutex;
    }

    public DataStream getStream() {
        return stream;
    }

    /**
     * Returns null before the stream is loaded; otherwise progress counts success, failed and
     * omitted rows as processed against the total.
     */
    @Override
    public Progress getRealtimeProgress() {
        if (stream == null)
            return null;
        int total = stream.getCounter().getTotalCount();
        int success = stream.getCounter().getCompletedCount();
        int ommittedCount = stream.getCounter().getOmmittedCount();
        int failed = stream.getCounter().getFailedCount();
        WorkArea workArea = stream.getWorkArea();
        int workAreaSize = workArea.dataJobsCount();
        // Elapsed whole seconds, clamped to at least 1, e.g. a start 500 ms ago gives 0, which
        // becomes 1.
        long elapsed = Math.max(1, (System.currentTimeMillis() - start_time.getTime()) / 1000);
        String threadInfo = threadCount + ", " + elapsed;
        String description = String.format(ResManager.loadKDString("%1$s工作区:%2$s, 线程数：%3$s", "DataStreamJob_3", "isc-iscx-platform-core", new Object[0]), stream.getContextDigest(),
            workAreaSize, threadInfo);
        return new Progress(total, success + failed + ommittedCount, description);
    }

    /**
     * Empty before the stream is loaded; the full-load note is added only while the work area
     * reports full.
     */
    @Override
    public String getJobSummary() {
        if (stream == null) {
            return "";
        } else {
            String summary = stream.getContextDigest();
            if (stream.getWorkArea().isFull()) {
                summary += ", ";
                summary += ResManager.loadKDString("工作区: 满载", "DataStreamJob_2", "isc-iscx-platform-core", new Object[0]);
            }
            return summary.trim();
        }
    }

    @Override
    public void run() {
        // When the row cannot be claimed (already running or in a state that cannot restart), run
        // silently does nothing, whereas executeWithoutRetry throws.
        if (setRunning()) {
            try {
                execute();
            } catch (Throwable e) {
                // Cancellation is rethrown without an error log; other errors are logged against
                // the stream first.
                if (!(e instanceof TaskCancelException)) {
                    Util.saveErrorLog(stream, e);
                }
                throw e;
            } finally {
                // Runs even after an exception, so a failed run can still be rescheduled.
                handleRetry();
            }
        }
    }

    public void executeWithoutRetry() {
        if (setRunning()) {
            execute();
        } else {
            String message = String.format(ResManager.loadKDString("数据流（%s）正在执行中或已结束。", "DataStreamJob_4", "isc-iscx-platform-core", new Object[0]), number);
            throw new IscBizException(message);
        }
    }

    /**
     * The finally block runs in this order so that the state is saved only after helper threads
     * have finished, and messages and notices see that final state.
     */
    private void execute() {
        try {
            publishStartMessage();
            IscRuntimeInfo.get().incDataFlowExecuteTotalCount();
            tryDeleteLogs();
            SignalManager.registerTask(D.s(id));
            ScheduleManager.submit(new DataStreamProgress(this), 5);
            doMainTask();
        } catch (TaskCancelException e) {
            // The work area is terminated before cleanup waits for helper threads and saves the
            // state.
            stream.getWorkArea().terminate();
            throw e;
        } finally {
            SignalManager.unregisterTask(D.s(id));
            waitForSubTasks();
            updateStateAndDisposeTask();
            publishEndMessage();
            sendDataStreamNotice();
        }
    }

    /**
     * retryIndex comes from the execute count, which setRunning increments: on the first run the
     * count is 1, so the index is 0; with a maximum of 3 the job is resubmitted for indexes 0, 1
     * and 2.
     */
    private void handleRetry() {
        if (stream.getWorkArea().getDataStreamState().isFailed()) {
            // 数据流失败后，执行重试
            int retryIndex = stream.getExecuteCount() - 1;
            if (retryIndex < stream.getDataFlow().getMaxRetryTimes()) {
                // The retry interval is in minutes: an interval of 2 gives 2 * 60 * 1000 = 120000
                // ms.
                int delay = stream.getDataFlow().getRetryInterval(retryIndex) * 60 * 1000;
                // A fresh job with the same id, mutex and light flag, which will claim the row
                // again through setRunning.
                DataStreamJob job = new DataStreamJob(id, number, mutex, isLight);
                JobEngine.submit(job, new Timestamp(System.currentTimeMillis() + delay));
            }
        }
    }

    private void publishStartMessage() {
        try {
            long topicId = stream.getDataFlow().getStartMqTopic();
            publishMsg(topicId, "IscxDataFlowEventStart");
        } catch (Exception e) {
            logger.warn("数据流启动方案执行时通知mq发生错误,启动方案id:" + stream.getDataFlow().getDataFlowTriggerId(), e);
        }
    }

    private void publishEndMessage() {
        try {
            long topicId = stream.getDataFlow().getEndMqTopic();
            publishMsg(topicId, "IscxDataFlowEventEnd");
        } catch (Exception e) {
            logger.warn("数据流启动方案结束时回调mq发生错误,启动方案id:" + stream.getDataFlow().getDataFlowTriggerId(), e);
        }
    }

    /**
     * A topic id of 0 disables the message. The writer is closed even if write fails, and the
     * exception reaches the caller, which only logs a warning.
     */
    private void publishMsg(long topicId, String type) {
        if (topicId == 0)
            return;
        TriggerMessageParam messageParam = new TriggerMessageParam(topicId, 1);
        MQueueWriter writer = null;
        try {
            Map<String,Object> msg = buildMsg(type);
            writer = new MQueueWriter(messageParam);
            writer.write(msg);
        } finally {
            if (writer != null)
                writer.close();
        }
    }

    /**
     * Copies selected stream context values into the message; last_error is turned into its
     * cascaded message text.
     */
    private Map<String, Object> buildMsg(String type) {
        Context context = stream.getContext();
        Map<String, Object> data = new HashMap<String,Object>(16);
        data.put("stream_id", context.get("stream_id"));
        data.put("stream_number", context.get("stream_number"));
        data.put("trigger_id", context.get("trigger_id"));
        data.put("trigger_number", context.get("trigger_number"));
        data.put("state", context.get("state"));
        data.put("total", context.get("total"));
        data.put("success", context.get("success"));
        data.put("terminated", context.get("terminated"));
        data.put("ommitted", context.get("ommitted"));
        data.put("start_time", context.get("start_time"));
        data.put("params", context.get("params"));
        data.put("execute_count", context.get("execute_count"));
        data.put("last_error", StringUtil.getCascadeMessage((Throwable)context.get("last_error")));
        data.put("type", type);
        return data;
    }

	/**
	 * The failed states F and P send the failure notice as a warning, S sends the success notice
	 * as a message, and any other final state sends nothing.
	 */
	private void sendDataStreamNotice() {
		DataStreamState state = stream.getWorkArea().getDataStreamState();
		if (state.isFailed()) {
			NoticeSend notice = stream.getDataFlow().getFailedNotice();
			if (notice != null) {
				notice.send(createContext(), NoticeSend.NoticeType.warning);
			}
		} else if (DataStreamState.S == state) {
			NoticeSend notice = stream.getDataFlow().getSuccessNotice();
			if (notice != null) {
				notice.send(createContext(), NoticeSend.NoticeType.message);
			}
		}
	}

	/**
	 * Variables for the notice: the stream parameters, its flow and the stream context.
	 */
	private Map<String, Object> createContext() {
        Map<String, Object> ctx = new HashMap<String,Object>();
        ctx.put("$data", stream.getParams());
        ctx.put("$flow", stream.getFiberFlow());
        ctx.put("$stream", stream.getContext());
        return ctx;
	}

    /**
     * Each pass drains the queue on this thread; the loop repeats while resetRunning still reports
     * running, so work queued after a drain is picked up.
     */
    private void doMainTask() {
        while (stream.getWorkArea().resetRunning()) {
            try {
                doTask();
            } catch (Throwable error) {
                handleUnexpectedError(error);
            }
        }
    }

    /**
     * Only cancellation escapes; any other error is logged and doMainTask keeps looping.
     */
    private void handleUnexpectedError(Throwable error) {
        if (error instanceof TaskCancelException) {
            throw (TaskCancelException) error;
        }
        //这种情况不应该存在。此异常不会使workarea状态改变, 当发生此异常时，视为程序出现错误，不终止数据流
        Util.saveErrorLog(stream, error);
    }

	/**
	 * Polls every 20 ms until only this thread is counted; each helper decrements the count in
	 * startSubTaskThread's finally.
	 */
	private void waitForSubTasks() {
		WorkArea workArea = stream.getWorkArea();
		while (workArea.getCurrentThreads() > 1) {
			// 线程外线程存活，等待
			D.sleep(20);
		}
		if (workArea.resetRunning()) {
			// 没有调用流出的线程，不会出现这种情况
            Util.saveErrorLog(stream, new Exception("workArea.resetRunning() = true"));
		}
	}

    /**
     * Runs before the main loop, so only rows from earlier executions of this stream are removed;
     * the connection is closed in the finally block.
     */
    private void tryDeleteLogs() {
        if (stream.getExecuteCount() > 1) {
            // 执行第二次或更多的时候，删除上次、以及更早执行的日志，只保留最新一次的日志
            Connection cn = TX.getConnection("ISCB", false);
            try {
                String sql = "DELETE FROM t_iscx_data_stream_log WHERE fdata_stream=?";
                DbUtil.executeUpdate(cn, sql, D.asList(new Object[]{id}), D.asList(new Integer[]{Types.BIGINT}));
            } finally {
                DbUtil.close(cn, true);
            }
        }
    }

    /**
     * The state is saved and the failure counter updated even if dispose throws.
     */
    private void updateStateAndDisposeTask() {
        try {
            stream.getWorkArea().dispose();
        } finally {
            DataStreamState.update(stream);
            // 流程执行失败计数
            if (stream.getWorkArea().getDataStreamState().isFailed()) {
                IscRuntimeInfo.get().incDataFlowExecuteFailedCount();
            }
        }
    }

    /**
     * The stream is loaded only after the row is claimed, so its execute count already includes
     * this run.
     */
    private boolean setRunning() {
        boolean started = DataStreamState.setRunning(id);
        if (started) {
            // 仅当状态为R，并且更新为R成功后，开始处理
            start_time = new Timestamp(System.currentTimeMillis());
            DynamicObject info = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream");
            this.stream = new DataStream(info, this);
            stream.getWorkArea().setRunning(); // 这一行不应删除
        }
        return started;
    }

    /**
     * threadCount counts threads currently inside this loop. Every dequeued task is released even
     * if it throws.
     */
    private void doTask() {
        threadCount.incrementAndGet();
        try {
            WorkArea workArea = stream.getWorkArea();
            int nullCount = 0;
            while (true) {
                DataTask task = workArea.dequeue();
                if (task != null) {
                    nullCount = 0;
                    try {
                        task.run();
                    } finally {
                        workArea.release(task);
                    }
                } else {
                    // 连续多次队列中都没有工作，但还在running状态，等待后再执行
                    if (++nullCount > 5) {
                        break;
                    } else {
                        D.sleep(1);
                    }
                }
            }
        } finally {
            threadCount.decrementAndGet();
        }
    }

    /**
     * The caller's signal task list is captured on the calling thread so that the helper registers
     * under the same tasks.
     */
    void startSubTaskThread() {
        final List<String> tasks = SignalManager.currentTasks();
        DataCopyRunner.submitDataStreamTask(new Task() {
            private String id = UUID.randomUUID().toString();

            @Override
            public String getId() {
                return id;
            }

            @Override
            public void run() {
                try {
                    SignalManager.registerOnSubTaskBegin(tasks);
                    try {
                        DataStreamJob.this.doTask();
                    } finally {
                        SignalManager.unregisterOnSubTaskEnd();
                    }
                } finally {
                    // Pairs with the thread count that waitForSubTasks polls, and runs even if
                    // registration or doTask throws.
                    stream.getWorkArea().decCurrentThreads();
                }
            }
        });
    }

    /**
     * Read by getRealtimeProgress for the thread count in the description.
     */
    private AtomicInteger threadCount = new AtomicInteger(0);
}
