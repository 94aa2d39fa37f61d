package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.plugin.EventListener;
import kd.isc.iscx.platform.core.res.runtime.job.DataFlowNodeExecutionSync;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * After a node completes: adds its elapsed time and counts it; when none of its outgoing lines is
 * taken, the fiber is omitted there.
 */
public class FiberNodeCompletedListener implements EventListener {

    public static final FiberNodeCompletedListener L = new FiberNodeCompletedListener();

    private FiberNodeCompletedListener() {
    }

    @Override
    public void notify(Execution e) {
        // Present only when the node's start was recorded; otherwise no time is added.
        Long start = e.getTransientProperty("start_time");
        if (start != null) {
            DataStream.addElapsedTime(e, start);
        }
        Node node = e.getDefine();
        if (node.getOutGoing().isEmpty()) {
            return;// 结束节点由 FiberRuntimeCompletedListener 计数
        }
        // No line is taken: the fiber stops here as omitted, and the node's completed count is not
        // raised.
        if (e.getNextTransitions().isEmpty()) {
            DataFlowNodeExecutionSync.stop(e, false);
        } else {
            // The node counts as completed only when the fiber moves on from it.
            FiberTask.incCompletedCount(e);
        }
    }
}
