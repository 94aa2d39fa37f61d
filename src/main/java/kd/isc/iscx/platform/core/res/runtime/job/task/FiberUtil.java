package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

public class FiberUtil {

    /**
     * A new stream starts with no breakpoint attached to the applications of its flow.
     */
    public static void prepareDebugger(DataStream stream) {
        // Only the root's direct children are visited; nodes whose application is not a
        // DebuggerAction are skipped.
        for (Node node : stream.getFiberFlow().getRoot().getChildren()) {
            if (node.getApplication() instanceof DebuggerAction) {
                ((DebuggerAction) node.getApplication()).onDetachBreakpoint();
            }
        }
    }
}
