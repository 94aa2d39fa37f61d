package kd.isc.iscx.platform.core.res.runtime;

import kd.isc.iscb.util.flow.core.plugin.Callback;

/**
 * A resource whose node can collect the records of many fibers and handle them in batches.
 */
public interface BatchSupportable {

    /**
     * The callback of a batch node: the fiber waits there until the work area has run the batch
     * holding its record.
     */
    Callback WAIT_FOR_BATCH_TASK = new Callback() {
    };

    /**
     * Whether the node gathers records into batches instead of handling each fiber alone.
     */
    boolean isBatchMode();
}
