/*
 * Loads a connector row by its number and opens database connections with its stored URL and
 * credentials. get resolves the number to an id with a query and fails when none is found.
 * getConnection opens a JDBC connection through DriverManager and wraps it with the connector's
 * id, number and name.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A connector to a system's database, stored in iscx_connector.
 */
public class Connector {

    /**
     * Only id, number and name go into this map, which is handed to every ConnectionWrapper; the
     * credentials stay in their own fields.
     */
    private final Map<String, Object> config = new LinkedHashMap<String, Object>();
    private final String url;
    private final String user;
    private final String password;

    private Connector(DynamicObject row) {
        config.put("id", row.get("id"));
        config.put("number", row.get("number"));
        config.put("name", row.get("name"));
        this.url = row.getString("url");
        this.user = row.getString("user");
        this.password = row.getString("password");
    }

    public static Connector get(String number) {
        long id = DataFlowHelper.queryId("SELECT fid FROM t_iscx_connector WHERE fnumber=?", number);
        if (id == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("连接器（%s）不存在。", "Connector_0",
                    "isc-iscx-platform-core", new Object[0]), number));
        }
        return new Connector(BusinessDataServiceHelper.loadSingle(id, "iscx_connector"));
    }

    /**
     * The connector a node is bound to: its first binding, or null when it has none.
     */
    public static Connector bound(Map<String, Connector> connectors) {
        return connectors.isEmpty() ? null : connectors.values().iterator().next();
    }

    public ConnectionWrapper getConnection() {
        try {
            // Each call opens a new connection. Nothing here keeps or closes it, so the returned
            // wrapper belongs to the caller.
            return new ConnectionWrapper(DriverManager.getConnection(url, user, password), config);
        } catch (SQLException e) {
            // A SQL failure becomes a business exception naming the connector number and the
            // driver's message.
            throw new IscBizException(String.format(ResManager.loadKDString("连接器（%1$s）连接失败：%2$s", "Connector_1",
                    "isc-iscx-platform-core", new Object[0]), config.get("number"), e.getMessage()));
        }
    }
}
