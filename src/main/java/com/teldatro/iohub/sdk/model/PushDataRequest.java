/*
 * Mutable value object, used as a Model, that carries one transfer task's client app and node,
 * numeric task id, server-side app and node, and a list of SegmentImpl entries. It is filled
 * through setters and read through getters with no validation. equals, hashCode and toString each
 * read all six fields through the getters, and equals and hashCode both treat a null field as a
 * value of its own.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.kernel.shared.Model;

import java.util.List;

public class PushDataRequest implements Model {

    //应用名称
    private String app;
    //客户端节点编号
    private String node;
    //本次传输任务编号
    private long taskId;
    //服务端应用名称
    private String workApp;
    //服务端节点编号
    private String workNode;

    /**
     * The list is stored and returned as the same reference with no copy. Because it feeds
     * hashCode, it must not change while the request sits in a hash-based collection.
     */
    private List<SegmentImpl> segmentList;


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

    public List<SegmentImpl> getSegmentList() {
        return segmentList;
    }

    public void setApp(final String app) {
        this.app = app;
    }

    public void setNode(final String node) {
        this.node = node;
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

    public void setSegmentList(final List<SegmentImpl> segmentList) {
        this.segmentList = segmentList;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PushDataRequest)) return false;
        final PushDataRequest other = (PushDataRequest) o;
        // Both sides must accept the type, so other.canEqual(this) lets a subclass that narrows
        // canEqual refuse a plain PushDataRequest.
        if (!other.canEqual(this)) return false;
        // The primitive taskId is tested first with !=, and an unset id is 0, never null.
        if (this.getTaskId() != other.getTaskId()) return false;
        final Object this$app = this.getApp();
        final Object other$app = other.getApp();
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
        final Object this$segmentList = this.getSegmentList();
        final Object other$segmentList = other.getSegmentList();
        // List.equals compares size and then each element pair in order, so the same segments in
        // another order do not match.
        if (this$segmentList == null ? other$segmentList != null : !this$segmentList.equals(other$segmentList))
            return false;
        return true;
    }

    /**
     * Returns true for this class and for any subclass unless that subclass overrides it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PushDataRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $taskId = this.getTaskId();
        // Folds the 64-bit id by XOR-ing its high 32 bits into its low 32. taskId 5 has a zero
        // high half, so this adds 5 and result becomes 1 * 59 + 5 = 64.
        result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
        final Object $app = this.getApp();
        result = result * PRIME + ($app == null ? 43 : $app.hashCode());
        final Object $node = this.getNode();
        result = result * PRIME + ($node == null ? 43 : $node.hashCode());
        final Object $workApp = this.getWorkApp();
        result = result * PRIME + ($workApp == null ? 43 : $workApp.hashCode());
        final Object $workNode = this.getWorkNode();
        result = result * PRIME + ($workNode == null ? 43 : $workNode.hashCode());
        final Object $segmentList = this.getSegmentList();
        // A null list adds 43, the same constant used for every other null field.
        result = result * PRIME + ($segmentList == null ? 43 : $segmentList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Segments print through the list's toString, and null fields print as null.
        return "PushDataRequest(app=" + this.getApp() + ", node=" + this.getNode() + ", taskId=" + this.getTaskId() + ", workApp=" + this.getWorkApp() + ", workNode=" + this.getWorkNode() + ", segmentList=" + this.getSegmentList() + ")";
    }
}
