/*
 * Carries one consumer group's partition assignment for a term, together with its app, node and
 * recent heartbeats. It travels as JSON through the local topic whose name starts with TOPIC.
 */
package com.teldatro.iohub.sdk.vmq;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Collections;
import java.util.List;

@Data
public class TopicPartitionAssigned implements Model {

    public static final String TOPIC = TopicPartitionAssigned.class.getSimpleName();

    private long term;
    private String topic;
    private String consumer;
    private List<Integer> partitions;
    private String app;
    private String node;
    private List<String> heartbeatList;

    /**
     * Gives term -1 with no partitions, a term that GroupCoordinator.repartition always accepts.
     */
    public static TopicPartitionAssigned empty(String app, String node, String topic, String consumer) {
        TopicPartitionAssigned tpa = new TopicPartitionAssigned();
        tpa.setApp(app);
        tpa.setNode(node);
        tpa.setTopic(topic);
        tpa.setConsumer(consumer);
        tpa.setPartitions(Collections.emptyList());
        tpa.setTerm(-1L);
        return tpa;
    }
}
