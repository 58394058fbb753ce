/*
 * Mutable value object, used as a Model, holding for one transfer the app, the client node, a
 * numeric task id, the server-side app and node, and an optional export task id. It is filled
 * through setters and read through getters with no validation. equals, hashCode and toString each
 * read all six fields, and equals and hashCode visit them in the same order, with exportTaskId
 * right after taskId.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;

public class PushStartRequest implements Model {

    //应用名称
    private String app;
    //客户端节点编号
    private String clientNode;
    //本次传输任务编号
    private long taskId;
    //服务端应用名称
    private String workApp;
    //服务端节点编号
    private String workNode;

    /**
     * This is a boxed Integer, unlike the long taskId, so it can be null. equals and hashCode
     * treat null as its own value and hash it as 43.
     */
    private Integer exportTaskId;

    public String getApp() {
        return app;
    }

    /**
     * The other two request classes name this client node field node rather than clientNode.
     */
    public String getClientNode() {
        return clientNode;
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

    public Integer getExportTaskId() {
        return exportTaskId;
    }

    public void setApp(final String app) {
        this.app = app;
    }

    public void setClientNode(final String clientNode) {
        this.clientNode = clientNode;
    }

    public void setTaskId(final long taskId) {
        this.taskId = taskId;
    }

    public void setWorkApp(final String workApp) {
        this.workApp = workApp;
    }

    public void setWorkNode(final String workNode) {
        this.workNode = workNode;
    }

    public void setExportTaskId(final Integer exportTaskId) {
        this.exportTaskId = exportTaskId;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PushStartRequest)) return false;
        final PushStartRequest other = (PushStartRequest) o;
        // A subclass that overrides canEqual to require its own type will reject a plain
        // PushStartRequest here, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        // The primitive taskId defaults to 0 and is compared first with a plain !=.
        if (this.getTaskId() != other.getTaskId()) return false;
        final Object this$exportTaskId = this.getExportTaskId();
        final Object other$exportTaskId = other.getExportTaskId();
        // Integer.equals matches on numeric value, not identity, so two separately boxed ids such
        // as 1000 compare equal here.
        if (this$exportTaskId == null ? other$exportTaskId != null : !this$exportTaskId.equals(other$exportTaskId))
            return false;
        final Object this$app = this.getApp();
        final Object other$app = other.getApp();
        if (this$app == null ? other$app != null : !this$app.equals(other$app)) return false;
        final Object this$clientNode = this.getClientNode();
        final Object other$clientNode = other.getClientNode();
        if (this$clientNode == null ? other$clientNode != null : !this$clientNode.equals(other$clientNode))
            return false;
        final Object this$workApp = this.getWorkApp();
        final Object other$workApp = other.getWorkApp();
        if (this$workApp == null ? other$workApp != null : !this$workApp.equals(other$workApp)) return false;
        final Object this$workNode = this.getWorkNode();
        final Object other$workNode = other.getWorkNode();
        if (this$workNode == null ? other$workNode != null : !this$workNode.equals(other$workNode)) return false;
        return true;
    }

    /**
     * Accepts this class and any subclass that does not override it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PushStartRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $taskId = this.getTaskId();
        // Folds taskId's high 32 bits into its low 32 by XOR. For taskId 5 this adds 5, giving
        // result 1 * 59 + 5 = 64 before exportTaskId is mixed in.
        result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
        final Object $exportTaskId = this.getExportTaskId();
        // Integer.hashCode is the int value itself, so exportTaskId 7 turns result 64 into 64 * 59
        // + 7 = 3783.
        result = result * PRIME + ($exportTaskId == null ? 43 : $exportTaskId.hashCode());
        final Object $app = this.getApp();
        result = result * PRIME + ($app == null ? 43 : $app.hashCode());
        final Object $clientNode = this.getClientNode();
        result = result * PRIME + ($clientNode == null ? 43 : $clientNode.hashCode());
        final Object $workApp = this.getWorkApp();
        result = result * PRIME + ($workApp == null ? 43 : $workApp.hashCode());
        final Object $workNode = this.getWorkNode();
        result = result * PRIME + ($workNode == null ? 43 : $workNode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // A null exportTaskId prints as null, as do null string fields.
        return "PushStartRequest(app=" + this.getApp() + ", clientNode=" + this.getClientNode() + ", taskId=" + this.getTaskId() + ", workApp=" + this.getWorkApp() + ", workNode=" + this.getWorkNode() + ", exportTaskId=" + this.getExportTaskId() + ")";
    }
}
