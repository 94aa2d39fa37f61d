package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.EventListener;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

/**
 * The fiber's runtime has no token left: a fiber that neither reached an end node nor was counted
 * elsewhere is omitted.
 */
public class FiberRuntimeTerminatedListener implements EventListener {

    public static final FiberRuntimeTerminatedListener L = new FiberRuntimeTerminatedListener();

    private FiberRuntimeTerminatedListener() {
    }

    @Override
    public void notify(Execution e) {
        FiberTask task = FiberTask.getCurrentTask(e);
        // A Completed fiber was already counted; only one still Running counts as omitted, and
        // only once.
        if (task.getState() == DataTask.State.Running) {
            task.getStream().getCounter().incOmmittedCount();
            task.setStopped();
        }
    }
}
