// Stand-in for the base library's message-queue parameter: names the topic a writer sends to.
package kd.isc.iscb.platform.core.dc.e;

public interface MQueueParam {
    long getTopicId();
}
