package kd.isc.iscx.platform.core.res.runtime.job;

import kd.isc.iscb.platform.core.dc.e.MQueueParam;

/**
 * Where the start and end messages of a stream go: the MQ topic, and the number of messages sent
 * per event.
 */
public class TriggerMessageParam implements MQueueParam {

    private final long topicId;
    private final int count;

    /**
     * Both values are fixed at creation; a different topic or count needs a new instance.
     */
    public TriggerMessageParam(long topicId, int count) {
        this.topicId = topicId;
        this.count = count;
    }

    @Override
    public long getTopicId() {
        return topicId;
    }
}
