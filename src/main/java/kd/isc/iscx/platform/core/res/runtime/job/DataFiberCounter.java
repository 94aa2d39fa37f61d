/*
 * Keeps a stream's fiber counts in atomic integers, so increments from different threads are not
 * lost. Each getter reads its count alone, so the five values are not one consistent snapshot.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fiber counts of a stream: total records, completed, terminated, omitted and failed fibers.
 */
public class DataFiberCounter {

    private final AtomicInteger total;
    private final AtomicInteger completed;
    private final AtomicInteger terminated;
    private final AtomicInteger ommitted;
    /**
     * Unlike the other four counts, failed is not taken from the constructor and always starts at
     * zero.
     */
    private final AtomicInteger failed = new AtomicInteger();

    /**
     * The other counts start from the given values; for example, (10, 4, 1, 0) followed by
     * incCompletedCount gives completed 5.
     */
    public DataFiberCounter(int total, int completed, int terminated, int ommitted) {
        this.total = new AtomicInteger(total);
        this.completed = new AtomicInteger(completed);
        this.terminated = new AtomicInteger(terminated);
        this.ommitted = new AtomicInteger(ommitted);
    }

    public int getTotalCount() {
        return total.get();
    }

    public int getCompletedCount() {
        return completed.get();
    }

    public int getTerminatedCount() {
        return terminated.get();
    }

    public int getOmmittedCount() {
        return ommitted.get();
    }

    public int getFailedCount() {
        return failed.get();
    }

    public void incTotalCount() {
        total.incrementAndGet();
    }

    public void incCompletedCount() {
        completed.incrementAndGet();
    }

    public void incOmmittedCount() {
        ommitted.incrementAndGet();
    }

    public void incTerminatedCount() {
        terminated.incrementAndGet();
    }

    public void incFailedCount() {
        failed.incrementAndGet();
    }
}
