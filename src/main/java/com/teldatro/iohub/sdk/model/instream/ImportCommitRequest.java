/*
 * Holds the five values of an import commit request as a plain mutable bean: two string pairs,
 * app/node and workApp/workNode, plus a long task id, each with its own getter and setter.
 * Equality, hashing and the text form are all built from the same five fields. As a result, two
 * instances filled with the same values compare equal and hash alike. No setter validates its
 * input, so any string may stay null and the id may stay 0.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.kernel.shared.Model;

public class ImportCommitRequest implements Model {

    private String app;

    private String node;

    /**
     * A primitive, so an instance whose setTaskId was never called holds 0, and that 0 is compared
     * and hashed like any other id.
     */
    private long taskId;

    private String workApp;

    private String workNode;

    public String getApp() {
        return app;
    }

    public String getNode() {
        return node;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getWorkApp() {
        return workApp;
    }

    public String getWorkNode() {
        return workNode;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setWorkApp(String workApp) {
        this.workApp = workApp;
    }

    public void setWorkNode(String workNode) {
        this.workNode = workNode;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ImportCommitRequest)) return false;
        final ImportCommitRequest other = (ImportCommitRequest) o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass overrides
        // canEqual to reject plain ImportCommitRequest instances.
        if (!other.canEqual(this)) return false;
        if (this.getTaskId() != other.getTaskId()) return false;
        final Object this$app = this.getApp();
        final Object other$app = other.getApp();
        // Two nulls count as equal here; a null against a non-null value does not.
        if (this$app == null ? other$app != null : !this$app.equals(other$app)) return false;
        final Object this$node = this.getNode();
        final Object other$node = other.getNode();
        if (this$node == null ? other$node != null : !this$node.equals(other$node)) return false;
        final Object this$workApp = this.getWorkApp();
        final Object other$workApp = other.getWorkApp();
        if (this$workApp == null ? other$workApp != null : !this$workApp.equals(other$workApp)) return false;
        final Object this$workNode = this.getWorkNode();
        final Object other$workNode = other.getWorkNode();
        if (this$workNode == null ? other$workNode != null : !this$workNode.equals(other$workNode)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ImportCommitRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $taskId = this.getTaskId();
        // Folds the 64-bit id into 32 bits by XORing its high half onto its low half; for taskId
        // 4294967297 both halves are 1, so the term is 0, the same as for taskId 0.
        result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
        final Object $app = this.getApp();
        result = result * PRIME + ($app == null ? 43 : $app.hashCode());
        final Object $node = this.getNode();
        result = result * PRIME + ($node == null ? 43 : $node.hashCode());
        final Object $workApp = this.getWorkApp();
        result = result * PRIME + ($workApp == null ? 43 : $workApp.hashCode());
        final Object $workNode = this.getWorkNode();
        result = result * PRIME + ($workNode == null ? 43 : $workNode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ImportCommitRequest(app=" + this.getApp() + ", node=" + this.getNode() + ", taskId=" + this.getTaskId() + ", workApp=" + this.getWorkApp() + ", workNode=" + this.getWorkNode() + ")";
    }
}
