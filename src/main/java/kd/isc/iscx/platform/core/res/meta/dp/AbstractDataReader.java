/*
 * A data-extraction resource that becomes a flow node: build gives the node a
 * DataReaderApplication holding the connector bound for the node and this reader. Subclasses
 * supply doRead, which fills the output record from a query over that connection. Input and output
 * models are kept as ids read from details.input.id and details.output.id.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

/**
 * A data-extraction resource: reads through the node's connector, with the input record as
 * params, into its output record.
 */
public abstract class AbstractDataReader extends Resource implements DataHandler {

    /**
     * Only ids are stored; getInput and getOutput resolve them through ResourceUtil.getResource on
     * each call.
     */
    private final long inputId;
    private final long outputId;

    protected AbstractDataReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        this.inputId = D.l(ResourceUtil.getValue(details, "input", "id"));
        this.outputId = D.l(ResourceUtil.getValue(details, "output", "id"));
    }

    /**
     * params is the input record; results are put into the output map that is passed in.
     */
    public abstract void doRead(Execution e, ConnectionWrapper cn, Map<String, Object> params, Map<String, Object> output);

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
        node.biz(new DataReaderApplication(Connector.bound(connectors), this));
    }

    @Override
    public boolean isFiberTerminal() {
        return false;
    }
}
