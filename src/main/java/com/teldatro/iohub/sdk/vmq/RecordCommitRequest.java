/*
 * Lombok @Data request passed to RpcBasedTransport.commit. It names the committing app, node,
 * thread, consumer, topic and partition with its term, and carries the committed offset range and
 * the client's batch fetch count.
 */
package com.teldatro.iohub.sdk.vmq;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * 消费者提交请求
 */
@Data
public class RecordCommitRequest implements Model {
    // 应用程序名称
    private String app;

    // 当前Node名称
    private String node;

    // 提交时的term
    private long commitTerm;

    // Topic名称
    private String topic;

    // 消费者名称
    private String consumer;

    // 当前消费的Topic分区
    private int partition;

    // 提交的Offset
    CommittedOffset committedOffset;

    // 当前消费线程名称
    private String threadName;

    /**
     * 客户端的批量抓取个数
     */
    private int fetchCount;

    /**
     * Holds the start and end offsets of the committed data as one nested value.
     */
    @Data
    public static class CommittedOffset implements Model {
        // 提交数据的开始offset
        private long offsetStart;

        // 提交数据的结束offset
        private long offsetEnd;
    }
}
