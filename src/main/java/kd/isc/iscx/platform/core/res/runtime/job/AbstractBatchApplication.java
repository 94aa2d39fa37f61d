package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

/**
 * The application of a batch node: each fiber parks its record in the work area and waits; when
 * no task is ready or running, the work area runs the parked records in batches of the node's size
 * and resumes the fibers.
 */
public abstract class AbstractBatchApplication implements Application {

    private final int batchSize;

    protected AbstractBatchApplication(int batchSize) {
        // A size of 0 or less becomes 1, so each record is then its own batch.
        this.batchSize = batchSize > 0 ? batchSize : 1;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public abstract DataHandler getDataHandler();

    /**
     * Handles one batch; each Data's output is filled in place.
     */
    public abstract void runBatch(DataStream stream, List<Data> batch);

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        // invoke never runs the handler itself. It only parks the record.
        FiberTask task = FiberTask.getCurrentTask(e);
        // The output map is stored as is, because runBatch fills it in place and the fiber reads
        // that same map once resumed. The execution is kept so the work area can resume it.
        Data data = new Data(task, e, Util.getInputData(e, getDataHandler()), Util.getOutputData(e, getDataHandler()));
        task.getStream().getWorkArea().addBatchData(this, data);
    }

    /**
     * One record of a batch: the fiber task and execution that wait for it (both null outside a
     * flow), its input and its output.
     */
    public static class Data {

        private final FiberTask task;
        private final Execution execution;
        private final Map<String, Object> input;
        private final Map<String, Object> output;

        /**
         * task and execution are null when a record is batched outside a flow.
         */
        public Data(FiberTask task, Execution execution, Map<String, Object> input, Map<String, Object> output) {
            this.task = task;
            this.execution = execution;
            this.input = input;
            this.output = output;
        }

        public FiberTask getTask() {
            return task;
        }

        public Execution getExecution() {
            return execution;
        }

        public Map<String, Object> getInput() {
            return input;
        }

        public Map<String, Object> getOutput() {
            return output;
        }
    }
}
