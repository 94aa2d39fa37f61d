/*
 * Schedules the tasks of one stream and holds its run state. Fiber and batch tasks enter through
 * enqueue, and worker threads take them with dequeue and hand them back with release. Records
 * parked at batch nodes by addBatchData become batch tasks only when nothing is queued or running.
 * Every member that touches the shared collections or counters is synchronized on the instance,
 * and the state field is volatile so getDataStreamState reads it without the lock. Node counters,
 * the task sequence and the open fibers are written out by generateContextJson.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication.Data;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * The tasks of one stream: the queue of tasks to run, the records parked at batch nodes, the node
 * counters, the threads working on it and the stream's state.
 */
public class WorkArea {

    /**
     * isFull reports full at this many tracked tasks, whether they are queued, running or waiting.
     */
    private static final int CAPACITY = 10000;
    /**
     * dequeue stops starting threads once currentThreads reaches this.
     */
    private static final int MAX_THREADS = 2;

    private final DataStream stream;
    /**
     * Tasks waiting to run, in order. The tasks set holds every task from enqueue until it is
     * released in a closed state, so a fiber waiting for its batch is still counted there.
     */
    private final LinkedList<DataTask> queue = new LinkedList<DataTask>();
    private final Set<DataTask> tasks = new LinkedHashSet<DataTask>();
    private final Map<AbstractBatchApplication, List<Data>> batches = new LinkedHashMap<AbstractBatchApplication, List<Data>>();
    private final Map<String, NodeCounter> counters = new LinkedHashMap<String, NodeCounter>();
    private long taskSequence;
    /**
     * Tasks taken by dequeue and not yet released.
     */
    private int running;
    /**
     * Counts one before any extra thread is started; dequeue raises it and decCurrentThreads
     * lowers it.
     */
    private int currentThreads = 1;
    /**
     * Starts as C; dequeue hands out work only in R.
     */
    private volatile DataStreamState state = DataStreamState.C;

    public WorkArea(DataStream stream) {
        this.stream = stream;
    }

    public synchronized void setTaskSequence(long seq) {
        this.taskSequence = seq;
    }

    public synchronized long nextTaskId() {
        // Pre-increment: after setTaskSequence(5), the next id is 6.
        return ++taskSequence;
    }

    public synchronized void addNodeCounter(String nodeId, NodeCounter c) {
        counters.put(nodeId, c);
    }

    public synchronized NodeCounter getNodeCounter(String nodeId) {
        NodeCounter c = counters.get(nodeId);
        if (c == null) {
            // A node seen for the first time gets a zero counter that is stored, so later calls
            // add to the same one.
            c = new NodeCounter(0, 0, 0, 0);
            counters.put(nodeId, c);
        }
        return c;
    }

    public synchronized void enqueue(DataTask t) {
        tasks.add(t);
        queue.add(t);
    }

    /**
     * The next task to run; when none is queued or running, the parked records are first handed
     * on as batch tasks. While more tasks wait, a second thread is started on them.
     */
    public synchronized DataTask dequeue() {
        // Any state other than R, including X after terminate, makes workers get null.
        if (state != DataStreamState.R) {
            return null;
        }
        // Parked records are flushed only when no task is queued or running, so each batch gathers
        // every record parked while other work was still going on.
        if (queue.isEmpty() && running == 0) {
            flushBatches();
        }
        DataTask t = queue.poll();
        if (t != null) {
            running++;
        }
        // Checked after polling: with one thread and two queued tasks, one is taken, one remains,
        // and a second thread is started. A third thread is never started.
        if (!queue.isEmpty() && currentThreads < MAX_THREADS) {
            currentThreads++;
            stream.getMainJob().startSubTaskThread();
        }
        return t;
    }

    public synchronized void release(DataTask t) {
        running--;
        // A task that is not closed stays in tasks, so counts and the saved context still include
        // it.
        if (t.getState().isClosed()) {
            tasks.remove(t);
        }
    }

    /**
     * No size limit here; the list is split by batch size when it is flushed.
     */
    synchronized void addBatchData(AbstractBatchApplication app, Data data) {
        List<Data> list = batches.get(app);
        if (list == null) {
            list = new ArrayList<Data>();
            batches.put(app, list);
        }
        list.add(data);
    }

    private void flushBatches() {
        for (Map.Entry<AbstractBatchApplication, List<Data>> e : batches.entrySet()) {
            List<Data> list = e.getValue();
            int size = e.getKey().getBatchSize();
            // Cuts the list into slices of the batch size: 7 records with size 3 give slices 0-3,
            // 3-6 and 6-7, so three tasks, the last holding one record. Each slice is copied so
            // the task owns a list apart from the parked one.
            for (int i = 0; i < list.size(); i += size) {
                enqueue(new BatchTask(e.getKey(), new ArrayList<Data>(list.subList(i, Math.min(i + size, list.size())))));
            }
        }
        // enqueue re-enters this lock safely. Clearing afterwards means each parked record goes
        // out in one batch only.
        batches.clear();
    }

    /**
     * Runs one batch and resumes each of its fibers, with the batch's error when it failed.
     */
    private final class BatchTask extends DataTask {

        private final AbstractBatchApplication app;
        private final List<Data> batch;

        BatchTask(AbstractBatchApplication app, List<Data> batch) {
            super(State.Ready);
            this.app = app;
            this.batch = batch;
        }

        @Override
        public void run() {
            setState(State.Running);
            Throwable error = null;
            try {
                // Only a RuntimeException is caught and handed to the fibers; the batch then
                // counts as Stopped.
                app.runBatch(stream, batch);
            } catch (RuntimeException e) {
                error = e;
            }
            setState(error == null ? State.Completed : State.Stopped);
            // Every fiber of the batch is resumed with the same error, or null, which puts it back
            // on the queue.
            for (Data data : batch) {
                data.getTask().resume(data.getExecution(), error);
            }
        }
    }

    /**
     * Task counts by state: the key for fiber tasks, the value for other tasks.
     */
    public synchronized Pair<Map<DataTask.State, AtomicInteger>, Map<DataTask.State, AtomicInteger>> taskCount() {
        Map<DataTask.State, AtomicInteger> fibers = new EnumMap<DataTask.State, AtomicInteger>(DataTask.State.class);
        Map<DataTask.State, AtomicInteger> others = new EnumMap<DataTask.State, AtomicInteger>(DataTask.State.class);
        // Every state starts at zero, so each key is present even when no task is in that state.
        for (DataTask.State s : DataTask.State.values()) {
            fibers.put(s, new AtomicInteger());
            others.put(s, new AtomicInteger());
        }
        for (DataTask t : tasks) {
            (t instanceof FiberTask ? fibers : others).get(t.getState()).incrementAndGet();
        }
        return new Pair<Map<DataTask.State, AtomicInteger>, Map<DataTask.State, AtomicInteger>>(fibers, others);
    }

    public synchronized FiberTask getFiberTask(Long fiberId) {
        for (DataTask t : tasks) {
            // Linear scan of the tracked tasks; null when no fiber has this id.
            if (t instanceof FiberTask && ((FiberTask) t).getId() == fiberId) {
                return (FiberTask) t;
            }
        }
        return null;
    }

    public synchronized int fiberTaskCount(String startNodeId) {
        int count = 0;
        for (DataTask t : tasks) {
            if (t instanceof FiberTask && startNodeId.equals(((FiberTask) t).getStartNodeId())) {
                count++;
            }
        }
        return count;
    }

    public DataStreamState getDataStreamState() {
        return state;
    }

    public synchronized boolean isFull() {
        return tasks.size() >= CAPACITY;
    }

    public synchronized int dataJobsCount() {
        return tasks.size();
    }

    public synchronized void setRunning() {
        state = DataStreamState.R;
    }

    /**
     * Whether work remains: a queued or running task, or parked records.
     */
    public synchronized boolean resetRunning() {
        // True only while the stream is running and has queued, running or parked work; it changes
        // no state.
        return state == DataStreamState.R && (!queue.isEmpty() || running > 0 || !batches.isEmpty());
    }

    /**
     * Stops the stream: queued work is dropped and, once the second thread has ended, the fibers
     * still open count as terminated. A fiber that thread was running is counted once, as it ended.
     */
    public void terminate() {
        // The state and queue change under the lock, but the wait below runs without it, because
        // the other thread needs the lock to call decCurrentThreads and dequeue.
        synchronized (this) {
            state = DataStreamState.X;
            queue.clear();
            batches.clear();
        }
        // Polls every 20 ms until only one thread is left.
        while (getCurrentThreads() > 1) {
            D.sleep(20);
        }
        countTerminated();
    }

    private synchronized void countTerminated() {
        for (DataTask t : tasks) {
            // Only open fibers are marked, each adding one to the stream's terminated count; batch
            // tasks are not counted.
            if (t instanceof FiberTask && !t.getState().isClosed()) {
                t.setState(DataTask.State.Terminated);
                stream.getCounter().incTerminatedCount();
            }
        }
    }

    /**
     * The final state: S when no fiber failed, else F; a terminated stream stays X.
     */
    public synchronized void dispose() {
        // X is kept so a terminated stream is not reported as succeeded or failed.
        if (state == DataStreamState.X) {
            return;
        }
        state = DataStreamState.S;
        // A single task in Failed state turns the result to F.
        for (DataTask t : tasks) {
            if (t.getState() == DataTask.State.Failed) {
                state = DataStreamState.F;
            }
        }
    }

    public synchronized int getCurrentThreads() {
        return currentThreads;
    }

    public synchronized void decCurrentThreads() {
        currentThreads--;
    }

    /**
     * The counters, node counters and open fiber tasks, in the form DataStream restores.
     */
    public synchronized String generateContextJson() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        DataFiberCounter c = stream.getCounter();
        json.put("total", c.getTotalCount());
        json.put("success", c.getCompletedCount());
        json.put("terminated", c.getTerminatedCount());
        json.put("ommitted", c.getOmmittedCount());
        // Saved so that setTaskSequence can continue the ids after a restore.
        json.put("task_sequence", taskSequence);
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, NodeCounter> e : counters.entrySet()) {
            list.add(e.getValue().toJson(e.getKey()));
        }
        json.put("counter", list);
        List<Object> items = new ArrayList<Object>();
        // Only open fiber tasks are saved; batch tasks and parked records are not written.
        for (DataTask t : tasks) {
            if (t instanceof FiberTask && !t.getState().isClosed()) {
                items.add(((FiberTask) t).toJson());
            }
        }
        json.put("task", items);
        return Json.toString(json);
    }
}
