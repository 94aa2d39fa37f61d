// Stand-in for the base library's IscRuntimeInfo: in-memory counters of data flow executions.
package kd.isc.iscb.platform.core;

import java.util.concurrent.atomic.AtomicLong;

public final class IscRuntimeInfo {
    private static final IscRuntimeInfo INSTANCE = new IscRuntimeInfo();
    private final AtomicLong dataFlowExecuteTotal = new AtomicLong();
    private final AtomicLong dataFlowExecuteFailed = new AtomicLong();

    private IscRuntimeInfo() {
    }

    public static IscRuntimeInfo get() {
        return INSTANCE;
    }

    public void incDataFlowExecuteTotalCount() {
        dataFlowExecuteTotal.incrementAndGet();
    }

    public void incDataFlowExecuteFailedCount() {
        dataFlowExecuteFailed.incrementAndGet();
    }
}
