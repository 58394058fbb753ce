/*
 * Carries the registration payload for one running task on top of ClientNodeRegisterRequest. It
 * adds the task id, the executing app, node and IO thread, export and import stats, a preview flag
 * and a flag asking for immediate persistence of the stats. equals, canEqual and hashCode cover
 * only the fields declared here, and neither equals nor hashCode calls the superclass version, so
 * inherited fields never affect equality or hashing. HEARTBEAT_TOPIC gives a fixed topic name
 * built from the class's simple name.
 */
package com.teldatro.iohub.sdk.model;

public class ClientNodeTaskRegisterRequest extends ClientNodeRegisterRequest {

    /**
     * Evaluates to "HEARTBEAT_ClientNodeTaskRegisterRequest"; renaming the class changes the topic
     * string.
     */
    public static final String HEARTBEAT_TOPIC = "HEARTBEAT_" + ClientNodeTaskRegisterRequest.class.getSimpleName();

    /**
     * 执行任务的id
     */
    private long taskId;
    /**
     * 任务运行时的执行端信息：应用、节点、IO线程
     */
    private String workApp;
    private String workNode;
    private String ioThreadName;
    /**
     * Both stats objects are compared and hashed through their own equals and hashCode, so two
     * requests match only if those types define value equality or share the same instances.
     */
    private TaskModel.ExportClientStat exportClientStat;
    private TaskModel.ImportClientStat importClientStat;

    private boolean preview;

    /**
     * 标记是否强制立刻落库任务状态数据
     */
    private boolean forceFsyncClientStat;

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ClientNodeTaskRegisterRequest)) return false;
        final ClientNodeTaskRegisterRequest other = (ClientNodeTaskRegisterRequest) o;
        // Checked after the instanceof test so a subclass that narrows canEqual can reject this
        // object and keep equality symmetric.
        if (!other.canEqual(this)) return false;
        // Primitive fields are compared first because they are cheap; the nullable references
        // follow with null-safe checks.
        if (this.getTaskId() != other.getTaskId()) return false;
        if (this.isPreview() != other.isPreview()) return false;
        if (this.isForceFsyncClientStat() != other.isForceFsyncClientStat()) return false;
        final Object this$workApp = this.getWorkApp();
        final Object other$workApp = other.getWorkApp();
        if (this$workApp == null ? other$workApp != null : !this$workApp.equals(other$workApp)) return false;
        final Object this$workNode = this.getWorkNode();
        final Object other$workNode = other.getWorkNode();
        if (this$workNode == null ? other$workNode != null : !this$workNode.equals(other$workNode)) return false;
        final Object this$ioThreadName = this.getIoThreadName();
        final Object other$ioThreadName = other.getIoThreadName();
        if (this$ioThreadName == null ? other$ioThreadName != null : !this$ioThreadName.equals(other$ioThreadName))
            return false;
        final Object this$exportClientStat = this.getExportClientStat();
        final Object other$exportClientStat = other.getExportClientStat();
        if (this$exportClientStat == null ? other$exportClientStat != null : !this$exportClientStat.equals(other$exportClientStat))
            return false;
        final Object this$importClientStat = this.getImportClientStat();
        final Object other$importClientStat = other.getImportClientStat();
        if (this$importClientStat == null ? other$importClientStat != null : !this$importClientStat.equals(other$importClientStat))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof ClientNodeTaskRegisterRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $taskId = this.getTaskId();
        // Folds the 64-bit id into an int by XOR of its high and low halves; e.g. taskId
        // 4294967301 (high 1, low 5) gives 1^4294967301 = 4294967300, whose int cast is 4.
        result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
        // A true flag adds 79 and a false one adds 97, so each boolean still shifts the hash.
        result = result * PRIME + (this.isPreview() ? 79 : 97);
        result = result * PRIME + (this.isForceFsyncClientStat() ? 79 : 97);
        final Object $workApp = this.getWorkApp();
        // Each null reference adds 43 instead of calling hashCode, which keeps hashing free of
        // null dereferences.
        result = result * PRIME + ($workApp == null ? 43 : $workApp.hashCode());
        final Object $workNode = this.getWorkNode();
        result = result * PRIME + ($workNode == null ? 43 : $workNode.hashCode());
        final Object $ioThreadName = this.getIoThreadName();
        result = result * PRIME + ($ioThreadName == null ? 43 : $ioThreadName.hashCode());
        final Object $exportClientStat = this.getExportClientStat();
        result = result * PRIME + ($exportClientStat == null ? 43 : $exportClientStat.hashCode());
        final Object $importClientStat = this.getImportClientStat();
        result = result * PRIME + ($importClientStat == null ? 43 : $importClientStat.hashCode());
        return result;
    }

    public String toString() {
        // Fields appear in declaration order, and the stats are rendered through their own
        // toString; inherited fields are not printed.
        return "ClientNodeTaskRegisterRequest(taskId=" + this.getTaskId() + ", workApp=" + this.getWorkApp() + ", workNode=" + this.getWorkNode() + ", ioThreadName=" + this.getIoThreadName() + ", exportClientStat=" + this.getExportClientStat() + ", importClientStat=" + this.getImportClientStat() + ", preview=" + this.isPreview() + ", forceFsyncClientStat=" + this.isForceFsyncClientStat() + ")";
    }

    public long getTaskId() {
        return this.taskId;
    }

    public String getWorkApp() {
        return this.workApp;
    }

    public String getWorkNode() {
        return this.workNode;
    }

    public String getIoThreadName() {
        return this.ioThreadName;
    }

    public TaskModel.ExportClientStat getExportClientStat() {
        return this.exportClientStat;
    }

    public TaskModel.ImportClientStat getImportClientStat() {
        return this.importClientStat;
    }

    public boolean isPreview() {
        return this.preview;
    }

    public boolean isForceFsyncClientStat() {
        return this.forceFsyncClientStat;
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

    public void setIoThreadName(final String ioThreadName) {
        this.ioThreadName = ioThreadName;
    }

    public void setExportClientStat(final TaskModel.ExportClientStat exportClientStat) {
        this.exportClientStat = exportClientStat;
    }

    public void setImportClientStat(final TaskModel.ImportClientStat importClientStat) {
        this.importClientStat = importClientStat;
    }

    public void setPreview(final boolean preview) {
        this.preview = preview;
    }

    public void setForceFsyncClientStat(final boolean forceFsyncClientStat) {
        this.forceFsyncClientStat = forceFsyncClientStat;
    }
}
