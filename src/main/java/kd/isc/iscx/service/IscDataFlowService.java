package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

/**
 * Starts and follows data flows by trigger number.
 */
public interface IscDataFlowService {

    void enable(String triggerNumber);

    void disable(String triggerNumber);

    /**
     * One stream whose records are the maps of the batch; returns the stream id.
     */
    long startX(String triggerNumber, List<Map<String, Object>> batch);

    long start(String triggerNumber, Map<String, Object> params);

    /**
     * getState, retry and tryTerminate take a process instance id, not a trigger number.
     */
    Map<String, Object> getState(long procInstId);

    boolean retry(long procInstId);

    void tryTerminate(long procInstId);
}
