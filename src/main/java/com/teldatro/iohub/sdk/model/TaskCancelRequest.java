/*
 * Carries a task id, retry flag and job hint; Lombok generates all accessors.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskCancelRequest implements Model {
    private boolean retry;
    private long taskId;
    private JobHint jobHint;
}
