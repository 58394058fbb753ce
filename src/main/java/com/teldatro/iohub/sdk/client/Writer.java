/*
 * Contract to write the listed segment descriptors to an output store and commit them, given an id
 * and node context.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.util.List;

public interface Writer {

    void writeAndCommit(List<Segment.SD> sdList, OutStore store, long appIoIopId, ClientNode clientNode, AppNode appNode);

}
