package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskSubmitResponse implements Model {
    private boolean submitted;
    private String desc;
    /**
     * Export record created for the task; null on retry.
     */
    private Integer exportTaskId;
}
