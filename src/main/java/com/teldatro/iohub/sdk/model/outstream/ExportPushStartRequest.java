/*
 * Carries what goes with the task: its id and export record, the asking client's app and node, the
 * target work app and node, the user session and identity, the args with their md5, the uri, the
 * job meta and hint, and the localStorage flag.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * Asks the worker to take an export task before the client starts it.
 */
@Data
public class ExportPushStartRequest implements Model {
    private long taskId;
    private String app;
    private String clientNode;
    private String workApp;
    private String workNode;
    private Integer exportTaskId;
    private JobHint jobHint;
    private String session;
    private Integer userId;
    private String userName;
    private Integer userGroupId;
    private String args;
    private String argsMd5;
    private String uri;
    private JobMeta jobMeta;
    private boolean localStorage;
}
