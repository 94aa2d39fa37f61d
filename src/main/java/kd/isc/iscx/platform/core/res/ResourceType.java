/*
 * Maps each resource type number to a ResourceType that turns a resource's stored details into its
 * Resource object. The static block fills the registry when the class loads: five types wrap a
 * constructor reference in an anonymous subclass, and EntityLoad brings its own parser subclass.
 * get fails for an unregistered number, and parse is the one abstract step each type supplies.
 */
package kd.isc.iscx.platform.core.res;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.meta.dp.SqlDataReader;
import kd.isc.iscx.platform.core.res.meta.ds.DataTableLoad;
import kd.isc.iscx.platform.core.res.meta.ds.EntityLoad;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.meta.event.DataEventModel;

/**
 * A resource type and the registry of all types by type number; the numbers are the ids of the
 * iscx_resource_type rows.
 */
public abstract class ResourceType {

    /**
     * Keyed by type number; registering the same number again replaces the earlier type.
     */
    private static final Map<String, ResourceType> TYPES = new ConcurrentHashMap<String, ResourceType>();

    static {
        register("DataTable", "iscx_data_table", DataTable::new);
        register("DataEventModel", "iscx_data_event_model", DataEventModel::new);
        register("SqlDataReader", "iscx_sql_data_reader", SqlDataReader::new);
        register("DataTableLoad", "iscx_data_table_load", DataTableLoad::new);
        register("NoticeSend", "iscx_notice_send", NoticeSend::new);
        register(new EntityLoad.EntityLoadParser("EntityLoad", "iscx_entity_load"));
    }

    private interface Parser {
        /**
         * Has the constructor signature of the resource classes, so DataTable::new and the others
         * fit directly.
         */
        Resource parse(long id, String number, String name, ResourceType type, Map<String, Object> details);
    }

    private static void register(String number, String formId, final Parser parser) {
        register(new ResourceType(number, formId) {
            @Override
            public Resource parse(long id, String resNumber, String name, Map<String, Object> details) {
                // Passes the anonymous type itself, so every parsed resource holds its own type.
                return parser.parse(id, resNumber, name, this, details);
            }
        });
    }

    private final String number;
    private final String formId;

    protected ResourceType(String number, String formId) {
        this.number = number;
        this.formId = formId;
    }

    private static void register(ResourceType type) {
        TYPES.put(type.number, type);
    }

    public static ResourceType get(String number) {
        ResourceType type = TYPES.get(number);
        // An unknown number throws IllegalArgumentException instead of returning null.
        if (type == null) {
            throw new IllegalArgumentException("Unknown resource type '" + number + "'.");
        }
        return type;
    }

    public abstract Resource parse(long id, String number, String name, Map<String, Object> details);

    public boolean isExtensible() {
        return false;
    }

    @Override
    public String toString() {
        // e.g. DataTable(iscx_data_table).
        return number + "(" + formId + ")";
    }
}
