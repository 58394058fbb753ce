/*
 * Mutable value object, used as a Model, that bundles one transfer task's client app and node,
 * numeric task id, server-side app and node, a list of NFSSegmentModel entries and a file name.
 * Callers fill it through setters and read it through getters, and nothing is validated. equals,
 * hashCode and toString each read all seven fields through the getters, so equal instances always
 * hash alike.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.internal.NFSSegmentModel;
import com.teldatro.kernel.shared.Model;

import java.util.List;

public class PushCommitRequest implements Model {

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
     * The setter stores and the getter returns this exact list reference with no copy, so later
     * edits to the caller's list change the results of equals and hashCode.
     */
    private List<NFSSegmentModel> nfsSegmentModelList;

    private String fileName;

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

    public List<NFSSegmentModel> getNfsSegmentModelList() {
        return nfsSegmentModelList;
    }

    public String getFileName() {
        return fileName;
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

    public void setNfsSegmentModelList(final List<NFSSegmentModel> nfsSegmentModelList) {
        this.nfsSegmentModelList = nfsSegmentModelList;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PushCommitRequest)) return false;
        final PushCommitRequest other = (PushCommitRequest) o;
        // Asks the other object whether it accepts this type, so a subclass that overrides
        // canEqual to demand its own type then never equals a plain PushCommitRequest in either
        // direction.
        if (!other.canEqual(this)) return false;
        // taskId is a primitive long, so it is never null and defaults to 0, and it is compared
        // with a plain !=.
        if (this.getTaskId() != other.getTaskId()) return false;
        final Object this$app = this.getApp();
        final Object other$app = other.getApp();
        // This null-aware test repeats for each object field: two nulls match, null against a
        // value does not, and otherwise the value's own equals decides.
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
        final Object this$nfsSegmentModelList = this.getNfsSegmentModelList();
        final Object other$nfsSegmentModelList = other.getNfsSegmentModelList();
        // List.equals needs the same size and pairwise equal elements in the same order, so the
        // same segments in a different order make two requests unequal.
        if (this$nfsSegmentModelList == null ? other$nfsSegmentModelList != null : !this$nfsSegmentModelList.equals(other$nfsSegmentModelList))
            return false;
        final Object this$fileName = this.getFileName();
        final Object other$fileName = other.getFileName();
        if (this$fileName == null ? other$fileName != null : !this$fileName.equals(other$fileName)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PushCommitRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $taskId = this.getTaskId();
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half. For taskId
        // 0x100000002 this gives 0x100000003, which casts to int 3, so with result 1 the step
        // yields 1 * 59 + 3 = 62.
        result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
        final Object $app = this.getApp();
        // A null field adds the fixed 43, so two nulls hash alike as equals requires.
        result = result * PRIME + ($app == null ? 43 : $app.hashCode());
        final Object $node = this.getNode();
        result = result * PRIME + ($node == null ? 43 : $node.hashCode());
        final Object $workApp = this.getWorkApp();
        result = result * PRIME + ($workApp == null ? 43 : $workApp.hashCode());
        final Object $workNode = this.getWorkNode();
        result = result * PRIME + ($workNode == null ? 43 : $workNode.hashCode());
        final Object $nfsSegmentModelList = this.getNfsSegmentModelList();
        result = result * PRIME + ($nfsSegmentModelList == null ? 43 : $nfsSegmentModelList.hashCode());
        final Object $fileName = this.getFileName();
        result = result * PRIME + ($fileName == null ? 43 : $fileName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as null, and the segment list prints through its own toString.
        return "PushCommitRequest(app=" + this.getApp() + ", node=" + this.getNode() + ", taskId=" + this.getTaskId() + ", workApp=" + this.getWorkApp() + ", workNode=" + this.getWorkNode() + ", nfsSegmentModelList=" + this.getNfsSegmentModelList() + ", fileName=" + this.getFileName() + ")";
    }
}
