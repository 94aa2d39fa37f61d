package kd.isc.iscx.platform.core.res.runtime;

import java.util.Map;

import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * A resource that can be a node of a data flow: it reads its input variable and writes its
 * output variable through the application it sets on the node.
 */
public interface DataHandler {

    /**
     * The model of the record the node reads.
     */
    AbstractDataModel getInput();

    /**
     * The model of the record the node writes.
     */
    AbstractDataModel getOutput();

    /**
     * Sets the node's application (and in batch mode its callback); connectors are keyed by the
     * system number of the node's bindings.
     */
    void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode);

    boolean isFiberTerminal();
}
