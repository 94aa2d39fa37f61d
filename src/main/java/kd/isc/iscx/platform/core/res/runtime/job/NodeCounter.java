/*
 * Accumulates one node's counters and elapsed time in atomic fields that start from the values
 * passed in. It writes them out as a map keyed by the node id.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of one flow node in a stream: completed, omitted and leapt-over executions and the
 * elapsed milliseconds.
 */
public class NodeCounter {

    private final AtomicInteger completed;
    private final AtomicInteger ommited;
    private final AtomicLong elapsed;
    private final AtomicInteger leap_over;

    public NodeCounter(int completed, int ommited, long elapsed, int leap_over) {
        this.completed = new AtomicInteger(completed);
        this.ommited = new AtomicInteger(ommited);
        this.elapsed = new AtomicLong(elapsed);
        this.leap_over = new AtomicInteger(leap_over);
    }

    /**
     * Adds to the running total rather than replacing it; for example, 120 then 80 gives 200.
     */
    public void add(long elapsed) {
        this.elapsed.addAndGet(elapsed);
    }

    public void incCompletedCount() {
        completed.incrementAndGet();
    }

    public void incOmmitedCount() {
        ommited.incrementAndGet();
    }

    public void incLeapOverCount() {
        leap_over.incrementAndGet();
    }

    /**
     * Each counter is read separately, so a map written during concurrent updates may mix values
     * from before and after an update. The keys keep the spellings ommited and leap_over.
     */
    Map<String, Object> toJson(String nodeId) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", nodeId);
        json.put("elapsed", elapsed.get());
        json.put("completed", completed.get());
        json.put("ommited", ommited.get());
        json.put("leap_over", leap_over.get());
        return json;
    }
}
