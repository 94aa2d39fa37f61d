/*
 * Marks the fiber task of the suspended execution as Waiting. The terminated listener counts an
 * omission only for Running tasks, so a waiting fiber is not counted there.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.EventListener;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

/**
 * A fiber suspended at a batch node waits for its batch.
 */
public class FiberNodeSuspendListener implements EventListener {

    public static final FiberNodeSuspendListener L = new FiberNodeSuspendListener();

    private FiberNodeSuspendListener() {
    }

    @Override
    public void notify(Execution e) {
        FiberTask.getCurrentTask(e).setState(DataTask.State.Waiting);
    }
}
