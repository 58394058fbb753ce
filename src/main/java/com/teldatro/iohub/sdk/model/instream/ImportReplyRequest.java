/*
 * Holds the reply to a push-data decision for one task, sent to a worker app and node within a
 * session and batch of segment numbers; Lombok @Data supplies accessors and value equality.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.iohub.sdk.model.proto.internal.ReplyModel;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class ImportReplyRequest implements Model {

    private String        app;

    private String        node;

    private long          taskId;

    private String        workApp; // app名称

    private String        workNode; // 节点名称

    private ReplyModel    replyModel; // push data decision请求的回复体

    /**
     * Primitive fields, so an unset preview reads false and an unset previewVcc reads 0.
     */
    private boolean       preview; // 是否预览

    private String        sessionId; // 关联的session标识

    private long          previewVcc;

    private List<Integer> segmentList; // 本批次的分片序号
}
