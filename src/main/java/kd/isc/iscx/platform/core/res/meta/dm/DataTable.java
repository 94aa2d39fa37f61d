/*
 * A data model tied to a database table, whose name is read once from the "table_name" detail; the
 * example's target model names tgt.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;

/**
 * A data model over a database table.
 */
public class DataTable extends AbstractDataModel {

    private final String tableName;

    public DataTable(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
        super(id, number, name, resourceType, details);
        this.tableName = D.s(details.get("table_name"));
    }

    public String getTableName() {
        return tableName;
    }
}
