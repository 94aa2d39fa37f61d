/*
 * Marks the fiber task found through the execution's runtime as Running when the flow resumes it,
 * undoing the Waiting state set by the suspend listener.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.EventListener;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

/**
 * A fiber resumed after its batch ran is running again.
 */
public class FiberNodeResumeListener implements EventListener {

    public static final FiberNodeResumeListener L = new FiberNodeResumeListener();

    private FiberNodeResumeListener() {
    }

    @Override
    public void notify(Execution e) {
        FiberTask.getCurrentTask(e).setState(DataTask.State.Running);
    }
}
