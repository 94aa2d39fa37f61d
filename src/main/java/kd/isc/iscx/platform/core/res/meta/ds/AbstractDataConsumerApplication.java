/*
 * Base for consumers that load one record per call. invoke(Execution) takes the fiber's input and
 * output records from Util, opens a connection, runs the subclass's invoke and merges the returned
 * map into the output; failures come back as a DataFlowException tagged with the node.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataFlowException;
import kd.isc.iscx.platform.core.res.runtime.job.Util;

/**
 * Loads one record at a time: in a flow, the fiber's input record into its output record.
 */
public abstract class AbstractDataConsumerApplication implements Application {

    private final Connector connector;
    private final AbstractDataConsumer consumer;

    protected AbstractDataConsumerApplication(Connector connector, AbstractDataConsumer consumer) {
        this.connector = connector;
        this.consumer = consumer;
    }

    public AbstractDataConsumer getDataHandler() {
        return consumer;
    }

    /**
     * Nothing is prepared at compile time.
     */
    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        Map<String, Object> input = Util.getInputData(e, consumer);
        Map<String, Object> output = Util.getOutputData(e, consumer);
        try (ConnectionWrapper cn = connector.getConnection()) {
            // The result is added to the output, so keys the subclass does not return stay as they
            // were.
            output.putAll(invoke(e, cn, input));
        } catch (RuntimeException err) {
            // A DataFlowException is rethrown as it is, so it is not wrapped twice.
            if (err instanceof DataFlowException) {
                throw err;
            }
            ProcessElement node = e.getDefine();
            // Other failures gain the node's id and title, the input model and the record that
            // failed.
            throw new DataFlowException(node.getId(), node.getTitle(), consumer.getInput(), input, err);
        }
    }

    /**
     * Loads the record and returns what was done; ctx is the flow execution, null outside a flow.
     */
    public abstract Map<String, Object> invoke(Execution ctx, ConnectionWrapper cn, Map<String, Object> input);
}
