/*
 * Mutable Lombok @Data holder for one render task: submitting user and group, session and client
 * node, segment list, job metadata and hint, render timing strings, and output file location and
 * size.
 */
package com.teldatro.iohub.sdk.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

@Data
public class RenderTaskModel implements Model {
    private Integer userId;
    private String userName;
    private Integer userGroupId;
    private String session;
    private String uid;
    private boolean nfs;
    private String clientNode;
    private long taskId;
    /**
     * Jackson reads and writes start as text in this pattern, taken in the GMT+8 zone rather than
     * the server's default zone.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private LocalDateTime start;
    private Integer exportTaskId;
    private List<RenderSegment> renderSegmentList;
    private boolean committed;
    private String jobFileTempPath;
    private JobMeta jobMeta;
    private JobHint jobHint;
    private String renderStartTimeStr;
    private String renderEndTimeStr;
    private String renderThreadId;
    private String outFileUrl;
    private long outFileByteSize;
    private @JsonIgnore transient List<TransientFunc> transientFuncList;
}
