/*
 * Contract for writing the segment descriptors held in an OutStore and committing them for one
 * task, given the client node, work application node, job log and job metadata.
 */
package com.teldatro.iohub.sdk.client.outstream;

import com.teldatro.iohub.sdk.client.JobLog;
import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.util.List;

public interface Writer {

    void writeAndCommit(List<Segment.SD> sdList, OutStore outStore,
                        long taskId, ClientNode clientNode, AppNode workAppNode, JobLog jobLog, JobMeta jobMeta);
}
