/*
 * Answer to a task stack query: found, success with desc, and the stack lines of the task's
 * thread.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class TaskStackGetResponse implements Model {
    private boolean found;
    private boolean success;
    private String desc;
    /**
     * Name of the task's io thread.
     */
    private String thread;
    private List<String> stackList;
}
