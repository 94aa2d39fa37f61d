// Stand-in for a message-queue server and its writer: messages are appended to in-memory topics that can be read back.
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQueueWriter {
    private static final Map<Long, List<Map<String, Object>>> TOPICS = new ConcurrentHashMap<>();
    private final long topicId;

    public MQueueWriter(MQueueParam param) {
        this.topicId = param.getTopicId();
    }

    public void write(Map<String, Object> msg) {
        TOPICS.computeIfAbsent(topicId, k -> Collections.synchronizedList(new ArrayList<>())).add(new HashMap<>(msg));
    }

    public void close() {
    }

    public static List<Map<String, Object>> read(long topicId) {
        List<Map<String, Object>> topic = TOPICS.get(topicId);
        if (topic == null)
            return new ArrayList<>();
        synchronized (topic) {
            return new ArrayList<>(topic);
        }
    }
}
