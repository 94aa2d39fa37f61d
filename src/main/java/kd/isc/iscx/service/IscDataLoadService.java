package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

/**
 * Loads records through a data-load resource and a connector, outside any flow.
 */
public interface IscDataLoadService {

    /**
     * Loads one record; invokeX takes several with the same resource and connector.
     */
    Map<String, Object> invoke(Map<String, Object> tar, long loadRes, String connector);

    /**
     * The outputs are in the order of the records.
     */
    List<Map<String, Object>> invokeX(List<Map<String, Object>> tars, long loadRes, String connector);
}
