/*
 * Forwards topicPartitionAssigned and offer to the instance that the superclass's vFileBasedPubSub
 * returns, cast to RpcBasedPubSubClient; if that instance doesn't implement it, the call throws a
 * ClassCastException.
 */
package com.teldatro.iohub.sdk.vmq;

import com.teldatro.kernel.shared.vmq.VFileBasedPubSubDelegate;

import java.util.List;

public class SimpleRpcBasedPubSubClientDelegate extends VFileBasedPubSubDelegate implements RpcBasedPubSubClient {

    @Override
    protected RpcBasedPubSubClient vFileBasedPubSub() {
        return (RpcBasedPubSubClient) super.vFileBasedPubSub();
    }

    @Override
    public List<TopicPartitionAssigned> topicPartitionAssigned() {
        return vFileBasedPubSub().topicPartitionAssigned();
    }

    @Override
    public void offer(TopicPartitionAssigned topicPartitionAssigned) {
        vFileBasedPubSub().offer(topicPartitionAssigned);
    }
}
