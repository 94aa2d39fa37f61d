/*
 * Base for consumers that load in batches: the batch runtime calls runBatch with a list of Data,
 * and one connection from the connector serves the whole list, which is handed to the subclass's
 * doBatch. getDataHandler returns the consumer given at construction.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.List;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.AbstractBatchApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * Loads records in batches over one connection.
 */
public abstract class AbstractDataBatchConsumerApplication extends AbstractBatchApplication {

    private final Connector connector;
    private final AbstractDataConsumer consumer;

    protected AbstractDataBatchConsumerApplication(Connector connector, AbstractDataConsumer consumer, int batchSize) {
        super(batchSize);
        this.connector = connector;
        this.consumer = consumer;
    }

    @Override
    public AbstractDataConsumer getDataHandler() {
        return consumer;
    }

    @Override
    public void runBatch(DataStream stream, List<Data> batch) {
        // try-with-resources closes the connection when doBatch returns or throws, so it must not
        // be kept past the call.
        try (ConnectionWrapper cn = connector.getConnection()) {
            doBatch(stream, cn, batch);
        }
    }

    /**
     * Loads the batch and fills each Data's output; stream is null outside a flow.
     */
    public abstract void doBatch(DataStream stream, ConnectionWrapper cn, List<Data> batch);
}
