package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class TaskCaptureResponse implements Model {
    private long taskId;
    private boolean found;
    private boolean success;
    private String desc;
    /**
     * Rows captured from the running task, by group / segment name.
     */
    private Map<String, List<Map<String, Object>>> data;
}
