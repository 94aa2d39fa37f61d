package kd.isc.iscx.platform.core.res.runtime;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * A failure of a flow node, with the node and the input record it failed on; the model of that
 * record is only named in the message.
 */
public class DataFlowException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String nodeId;
    /**
     * The record is not serialized with the exception.
     */
    private final transient Map<String, Object> data;

    public DataFlowException(String nodeId, String nodeTitle, AbstractDataModel model, Map<String, Object> data, Throwable cause) {
        // The cause must not be null, because its message is read here to build the text.
        this(nodeId, nodeTitle, model, data, String.format(ResManager.loadKDString("节点“%1$s”执行失败：%2$s", "DataFlowException_0",
                "isc-iscx-platform-core", new Object[0]), nodeTitle, cause.getMessage()), cause);
    }

    /**
     * Only the node id and the record are kept, so callers can locate what failed.
     */
    public DataFlowException(String nodeId, String nodeTitle, AbstractDataModel model, Map<String, Object> data, String message, Throwable cause) {
        super(message, cause);
        this.nodeId = nodeId;
        this.data = data;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
