package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * app and node name the client that answered; found tells whether it runs the task.
 */
@Data
public class TaskCancelResponse implements Model {
    private String app;
    private String node;
    private boolean found;
    private boolean success;
    private String desc;
}
