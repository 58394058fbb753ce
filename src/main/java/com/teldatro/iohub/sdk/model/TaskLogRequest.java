/*
 * A mutable model holding a task id, a node string and a list of log lines, filled through
 * setters. equals, hashCode and toString all read the three fields through the getters, so
 * requests that are equal also hash alike.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;

import java.util.List;

public class TaskLogRequest implements Model {

    private List<String> logList;
    
    private String node;

    private long taskId;

    /**
     * @return GETTER METHOD FOR PROPERTY LOG_LIST
     */
    
    public List<String> getLogList() {
        return logList;
    }

    /**
     * @return GETTER METHOD FOR PROPERTY NODE
     */
    
    public String getNode() {
        return node;
    }

    /**
     * @return GETTER METHOD FOR PROPERTY TASK_ID
     */
    
    public long getTaskId() {
        return taskId;
    }

    /**
     * @param logList SETTER METHOD FOR PROPERTY LOG_LIST
     */
    
    public void setLogList(List<String> logList) {
        this.logList = logList;
    }

    /**
     * @param node SETTER METHOD FOR PROPERTY NODE
     */
    
    public void setNode(String node) {
        this.node = node;
    }

    /**
     * @param taskId SETTER METHOD FOR PROPERTY TASK_ID
     */
    
    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TaskLogRequest)) return false;
        TaskLogRequest other = (TaskLogRequest) o;
        // Also asks the other object, so a subclass that overrides canEqual to reject plain
        // TaskLogRequest makes equality fail both ways and keeps it symmetric.
        if (!other.canEqual(this)) return false;
        if (this.getTaskId() != other.getTaskId()) return false;
        Object this$logList = this.getLogList();
        Object other$logList = other.getLogList();
        // A null list matches only a null list; otherwise List.equals compares elements in order.
        if (this$logList == null ? other$logList != null : !this$logList.equals(other$logList)) return false;
        Object this$node = this.getNode();
        Object other$node = other.getNode();
        if (this$node == null ? other$node != null : !this$node.equals(other$node)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof TaskLogRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $taskId = this.getTaskId();
        // Folds the 64-bit id into an int by XORing its high and low halves; for taskId 5 the high
        // half is 0, so result becomes 1*59+5 = 64.
        result = result * PRIME + (int)($taskId >>> 32 ^ $taskId);
        Object $logList = this.getLogList();
        // A null list or node adds the fixed 43 instead of calling hashCode.
        result = result * PRIME + ($logList == null ? 43 : $logList.hashCode());
        Object $node = this.getNode();
        result = result * PRIME + ($node == null ? 43 : $node.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as "null", and the list prints through its own toString.
        return "TaskLogRequest(logList=" + this.getLogList() + ", node=" + this.getNode() + ", taskId=" + this.getTaskId() + ")";
    }
}
