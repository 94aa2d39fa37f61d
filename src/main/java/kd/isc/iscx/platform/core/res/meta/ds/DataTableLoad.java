package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;

/**
 * Loads records into the table of its input data table, in batches. Details: "operation" (a
 * TableAction name, _SAVE by default), "batch_size" and "fields": the columns written, each with
 * "judge" for a candidate-key column and "update": false for a column kept on update.
 */
public class DataTableLoad extends AbstractDataConsumer implements BatchSupportable {

    private final String dataAction;
    private final int batchSize;
    private final List<String> judgeFields = new ArrayList<String>();
    private final List<String> updateFields = new ArrayList<String>();
    private final List<String> insertFields = new ArrayList<String>();

    @SuppressWarnings("unchecked")
    public DataTableLoad(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        String operation = D.s(details.get("operation"));
        this.dataAction = operation != null ? operation : TableAction._SAVE.name();
        // Taken from "batch_size" and passed on to the batch application; the example sets 2.
        this.batchSize = D.i(details.get("batch_size"));
        List<Map<String, Object>> fields = (List<Map<String, Object>>) details.get("fields");
        // A missing "fields" entry leaves all three column lists empty.
        for (Map<String, Object> f : fields == null ? Collections.<Map<String, Object>>emptyList() : fields) {
            String field = D.s(f.get("name"));
            // Every field is inserted, judge fields included.
            insertFields.add(field);
            // A judge field never goes into the update list, even with "update": true. Only
            // "update": false keeps a column out. In the example this gives insert
            // [id,name,amount], judge [id] and update [name,amount].
            if (D.x(f.get("judge"))) {
                judgeFields.add(field);
            } else if (f.get("update") == null || D.x(f.get("update"))) {
                updateFields.add(field);
            }
        }
    }

    /**
     * The node always gets the batch application, so a node without batch mode is refused.
     */
    @Override
    protected void build(NodeBuilder node, Map<String, Object> details, Connector connector, boolean batchMode) {
        node.biz(new DataTableBatchLoadApplication(connector, this, batchSize), WAIT_FOR_BATCH_TASK);
    }

    @Override
    public Object getDataConsumerApplication(Connector connector) {
        // Returns a new batch application on every call, which matches isBatchMode returning true.
        return new DataTableBatchLoadApplication(connector, this, batchSize);
    }

    @Override
    public boolean isBatchMode() {
        return true;
    }

    public String getDataAction() {
        return dataAction;
    }

    /**
     * The lists are returned as held, not copied, so changing them changes this resource.
     */
    public List<String> getJudgeFields() {
        return judgeFields;
    }

    public List<String> getUpdateFields() {
        return updateFields;
    }

    public List<String> getInsertFields() {
        return insertFields;
    }
}
