/*
 * Stops node synchronization for the execution as successful, then sets the fiber task to
 * Completed. FiberTask.run checks that state after the runtime returns to decide whether to save a
 * trace.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.EventListener;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

/**
 * An end node completed: the fiber is complete.
 */
public class FiberRuntimeCompletedListener implements EventListener {

    public static final FiberRuntimeCompletedListener L = new FiberRuntimeCompletedListener();

    private FiberRuntimeCompletedListener() {
    }

    @Override
    public void notify(Execution e) {
        DataFlowNodeExecutionSync.stop(e, true);
        FiberTask.getCurrentTask(e).setState(DataTask.State.Completed);
    }
}
