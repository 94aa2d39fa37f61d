// Stand-in for the base library's JobEngine: runs jobs on a small in-process pool, now or at a given time.
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class JobEngine {
    private static final Logger LOG = Logger.getLogger(JobEngine.class.getName());
    private static final Map<Long, Job> JOBS = new ConcurrentHashMap<>();
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, daemons("isc-job-"));
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(daemons("isc-job-timer-"));

    private JobEngine() {
    }

    static ThreadFactory daemons(String prefix) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public static void submit(Job job) {
        long owner = job.getOwnerId();
        JOBS.put(owner, job);
        POOL.execute(() -> {
            try {
                job.run();
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "Job " + job.getTitle() + " failed", e);
            } finally {
                JOBS.remove(owner, job);
            }
        });
    }

    public static void submit(Job job, Timestamp startAt) {
        long delay = Math.max(0, startAt.getTime() - System.currentTimeMillis());
        TIMER.schedule(() -> {
            try {
                submit(job.getFactory().createJob(job.getTitle(), job.getParam()));
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "Job " + job.getTitle() + " could not be rebuilt", e);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public static Job getJob(long ownerId) {
        return JOBS.get(ownerId);
    }
}
