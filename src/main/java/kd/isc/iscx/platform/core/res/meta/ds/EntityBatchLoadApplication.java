/*
 * Loads a batch by running the single-record EntityLoadApplication.load for each Data in order,
 * all over the one connection the base class opens, and copies each result into that Data's
 * output.
 */
package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

/**
 * Loads the records of a batch into the entity of an EntityLoad, over one connection.
 */
public class EntityBatchLoadApplication extends AbstractDataBatchConsumerApplication {

    private final EntityLoad load;

    public EntityBatchLoadApplication(Connector connector, EntityLoad load, int batchSize) {
        super(connector, load, batchSize);
        this.load = load;
    }

    @Override
    public void doBatch(DataStream stream, ConnectionWrapper cn, List<Data> batch) {
        for (Data data : batch) {
            // An exception ends the loop, so the remaining records of the batch are not loaded.
            for (Map.Entry<String, Object> e : EntityLoadApplication.load(load, cn, data.getInput()).entrySet()) {
                data.getOutput().put(e.getKey(), e.getValue());
            }
        }
    }
}
