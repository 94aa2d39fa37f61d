package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.EventListener;

/**
 * Before a handler node runs: stops the fiber when its stream was asked to terminate.
 */
public class FiberNodeCheckCancelSignalListener implements EventListener {

    /**
     * One shared instance with no state serves every flow.
     */
    public static final FiberNodeCheckCancelSignalListener L = new FiberNodeCheckCancelSignalListener();

    private FiberNodeCheckCancelSignalListener() {
    }

    @Override
    public void notify(Execution e) {
        // Runs before the handler, so a cancelled stream stops the fiber before the node does any
        // work.
        SignalManager.checkCancelSignal();
    }
}
