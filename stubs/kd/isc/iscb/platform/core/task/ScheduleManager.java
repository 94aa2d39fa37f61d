// Stand-in for the base library's ScheduleManager: runs a daemon task once after a delay in seconds.
package kd.isc.iscb.platform.core.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ScheduleManager {
    private static final Logger LOG = Logger.getLogger(ScheduleManager.class.getName());
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "isc-schedule-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private ScheduleManager() {
    }

    public static void submit(DaemonTask task, int delaySeconds) {
        POOL.schedule(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "Daemon task " + task.getId() + " failed", e);
            }
        }, Math.max(0, delaySeconds), TimeUnit.SECONDS);
    }
}
