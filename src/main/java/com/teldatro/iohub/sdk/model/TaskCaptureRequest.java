/*
 * Carries a task id, job hint and count n, which reads 0 when unset.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskCaptureRequest implements Model {
    private int n;
    private long taskId;
    private JobHint jobHint;
}
