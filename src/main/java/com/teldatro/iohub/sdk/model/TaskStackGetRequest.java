/*
 * Request data holding a task id, a retry flag and a job hint, with Lombok-generated accessors,
 * equals, hashCode and toString.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskStackGetRequest implements Model {
    /**
     * 是否重试
     */
    private boolean retry;
    /**
     * 任务id
     */
    private long taskId;
    /**
     * job提示
     */
    private JobHint jobHint;
}
