/*
 * Request payload pairing a task id with a client node name.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class TaskActiveIfRequest implements Model {
    private long taskId;
    private String clientNode;
}
