// Stand-in for the base library's ConnectorUtil: saves platform rows and switches triggers on and off.
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConnectorUtil {
    public static void save(DynamicObject obj) {
        BusinessDataServiceHelper.save(obj);
    }

    public static void enable(DynamicObject trigger) {
        trigger.set("enable", Boolean.TRUE);
        save(trigger);
    }

    public static void disable(DynamicObject trigger) {
        trigger.set("enable", Boolean.FALSE);
        save(trigger);
    }
}
