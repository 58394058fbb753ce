/*
 * Request data pairing a task id with a node string; Lombok generates its accessors.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskLockRequest implements Model {
    private long taskId;
    private String node;
}
