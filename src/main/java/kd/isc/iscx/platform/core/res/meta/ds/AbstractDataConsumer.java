package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

/**
 * A data-loading resource: writes its input record through a connector and answers with an output
 * record; used as a flow node or directly through its consumer application.
 */
public abstract class AbstractDataConsumer extends Resource implements DataHandler {

    private final long inputId;
    private final long outputId;

    protected AbstractDataConsumer(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        // Only the ids are kept. The models are resolved through the resource cache on each call.
        this.inputId = D.l(ResourceUtil.getValue(details, "input", "id"));
        this.outputId = D.l(ResourceUtil.getValue(details, "output", "id"));
    }

    @Override
    public AbstractDataModel getInput() {
        return (AbstractDataModel) ResourceUtil.getResource(inputId);
    }

    @Override
    public AbstractDataModel getOutput() {
        return (AbstractDataModel) ResourceUtil.getResource(outputId);
    }

    @Override
    public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
        // The connector is picked once from the node's bindings; subclasses only ever see that
        // one.
        build(node, details, Connector.bound(connectors), batchMode);
    }

    protected abstract void build(NodeBuilder node, Map<String, Object> details, Connector connector, boolean batchMode);

    /**
     * An AbstractDataConsumerApplication, or an AbstractDataBatchConsumerApplication for a
     * consumer that loads in batches.
     */
    public abstract Object getDataConsumerApplication(Connector connector);

    /**
     * Must agree with getDataConsumerApplication: DataTableLoad returns true here and hands out
     * the batch application.
     */
    public boolean isBatchMode() {
        return false;
    }

    @Override
    public boolean isFiberTerminal() {
        return false;
    }
}
