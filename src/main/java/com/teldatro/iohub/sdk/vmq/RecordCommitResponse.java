/*
 * Lombok @Data reply returned by RpcBasedTransport.commit, with a success flag, the server term,
 * the topic, consumer and partition, plus an action string, current offset, records and partition
 * assignment.
 */
package com.teldatro.iohub.sdk.vmq;

import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.vmq.VMQ;
import lombok.Data;

import java.util.List;

/**
 * 消费者提交的响应
 */
@Data
public class RecordCommitResponse implements Model {
    /**
     * Named values for the action field; action is a plain String, so these constants do not limit
     * it.
     */
    public static final String COMMIT_LATER = "COMMIT_LATER";
    public static final String REPARTITION = "REPARTITION";
    public static final String RESET_OFFSET = "RESET_OFFSET";

    private boolean success;

    /**
     * 当前的Server节点的Term信息
     */
    private long serverTerm;

    // Topic名称
    private String topic;

    // 消费者名称
    private String consumer;

    // 当前消费的Topic分区
    private int partition;

    private String action;

    private long currentOffset;

    List<VMQ.Record> data;

    private TopicPartitionAssigned topicPartitionAssigned;

}
