/*
 * Heartbeat that keeps a running stream's row current and reschedules itself through
 * ScheduleManager. Each run does a full refresh once flush_interval has passed and a progress-only
 * refresh every 5000 ms. Rescheduling stops when the work area is no longer running or when a
 * refresh matched no row because it had left 'R'.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.UUID;

import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;

public class DataStreamProgress implements DaemonTask {
    private String id = UUID.randomUUID().toString();
    private DataStreamJob job;
    private long last_flush_all_time, last_flush_progress_time, flush_interval;

    @Override
    public String getId() {
        return id;
    }

    public DataStreamProgress(DataStreamJob job) {
        this.job = job;
        // The checkpoint is in seconds with a floor of 5000 ms: 10 gives 10000 ms, and 2 gives
        // 5000 ms.
        this.flush_interval = Math.max(5000, 1000 * job.getStream().getDataFlow().getCheckPoint());
        last_flush_all_time = last_flush_progress_time = System.currentTimeMillis();
    }

    @Override
    public void run() {
        // Stays true on runs where neither flush is due, so the heartbeat keeps rescheduling.
        boolean affected = true;
        try {
            if (job.getStream().getWorkArea().resetRunning()) {
                // 继续运行
                long now = System.currentTimeMillis();
                boolean flushAll = (now - last_flush_all_time) >= flush_interval;
                if (flushAll) {
                    affected = DataStreamState.refresh(job.getStream());
                    last_flush_all_time = now;
                    // Resetting this after a full flush skips the progress flush in the same run,
                    // since the full update already wrote the progress fields.
                    last_flush_progress_time = now;
                }
                boolean flushProgress = (now - last_flush_progress_time) >= 5000;
                if (flushProgress) {
                    affected = DataStreamState.refreshProgress(job.getStream());
                    last_flush_progress_time = now;
                }
            } else {
                affected = false;
            }
        } finally {
            if (affected) {
                ScheduleManager.submit(this, 1);
            }
        }
    }
}
