package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * success is true when control granted the task to the asking node.
 */
@Data
public class TaskLockResponse implements Model {
    private boolean success;
}
