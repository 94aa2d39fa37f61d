// Stand-in for the platform's BusinessDataServiceHelper: creates, loads and saves entity rows through the ORM stand-in.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DynamicObjectType.of(entityName).load(pk);
    }

    // Loads all properties; the selection is not needed.
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProps) {
        return loadSingle(pk, entityName);
    }

    public static void save(DynamicObject obj) {
        obj.getDataEntityType().save(obj);
    }
}
