// Stand-in for the base library's DataCopyRunner: runs data stream sub-tasks on a cached daemon pool.
package kd.isc.iscb.platform.core.dc.e;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.isc.iscb.platform.core.task.Task;

public final class DataCopyRunner {
    private static final Logger LOG = Logger.getLogger(DataCopyRunner.class.getName());
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "isc-data-copy-" + COUNT.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private DataCopyRunner() {
    }

    public static void submitDataStreamTask(Task task) {
        POOL.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "Data stream task " + task.getId() + " failed", e);
            }
        });
    }
}
