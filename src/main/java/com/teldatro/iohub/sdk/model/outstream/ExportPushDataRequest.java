/*
 * Holds one export data push as a Lombok data bean: the client and worker app/node pairs, the task
 * id, a segment list and job metadata.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class ExportPushDataRequest implements Model {
    private String app;
    private String node;
    private long taskId;
    private String workApp;
    private String workNode;
    private List<SegmentImpl> segmentList;
    private JobMeta jobMeta;
}
