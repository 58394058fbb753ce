package com.teldatro.iohub.sdk.vmq;

import com.teldatro.kernel.shared.vmq.VFileBasedPubSub;

import java.util.List;

/**
 * 发布/订阅客户端
 */
public interface RpcBasedPubSubClient extends VFileBasedPubSub {

    /**
     * 获得所有的分区信息
     */
    List<TopicPartitionAssigned> topicPartitionAssigned();

    /**
     * 提交分区分配信息
     */
    void offer(TopicPartitionAssigned assignment);
}
