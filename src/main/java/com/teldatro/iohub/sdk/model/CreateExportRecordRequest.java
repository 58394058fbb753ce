/*
 * Describes a request to create an export record. It holds the requesting app and node, the task
 * id, the working app and node, the raw request body as an untyped Object, nullable group and user
 * ids, a JobMeta, the export task name and a local-storage flag. All eleven fields take part in
 * equals and hashCode, compared null-safely through canEqual. Every field has a plain getter and
 * setter, so instances are mutable.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;

public class CreateExportRecordRequest implements Model {
    private String app;
    private String node;

    private long taskId;

    private String workApp;
    private String workNode;

    /**
     * 原始请求参数体
     */
    private Object requestParamBody;

    /**
     * Boxed so they can be null; equals compares them with Integer.equals rather than ==, so ids
     * such as 1000 still match across separate boxes.
     */
    private Integer groupId;
    private Integer userId;
    private JobMeta jobMeta;
    private String exportTaskName;
    private boolean localStorage;

    /**
     * Overrides Object.equals even without the annotation, since the signature matches exactly.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CreateExportRecordRequest)) return false;
        final CreateExportRecordRequest other = (CreateExportRecordRequest) o;
        // The other object's canEqual must accept this one, so a subclass that overrides canEqual
        // can refuse the match and keep equality symmetric.
        if (!other.canEqual(this)) return false;
        // The two primitives are checked first because they are cheapest, then the reference
        // fields, each of which matches only when both are null or equals holds.
        if (this.getTaskId() != other.getTaskId()) return false;
        if (this.isLocalStorage() != other.isLocalStorage()) return false;
        final Object this$groupId = this.getGroupId();
        final Object other$groupId = other.getGroupId();
        if (this$groupId == null ? other$groupId != null : !this$groupId.equals(other$groupId)) return false;
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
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
        final Object this$requestParamBody = this.getRequestParamBody();
        final Object other$requestParamBody = other.getRequestParamBody();
        if (this$requestParamBody == null ? other$requestParamBody != null : !this$requestParamBody.equals(other$requestParamBody))
            return false;
        final Object this$jobMeta = this.getJobMeta();
        final Object other$jobMeta = other.getJobMeta();
        if (this$jobMeta == null ? other$jobMeta != null : !this$jobMeta.equals(other$jobMeta)) return false;
        final Object this$exportTaskName = this.getExportTaskName();
        final Object other$exportTaskName = other.getExportTaskName();
        if (this$exportTaskName == null ? other$exportTaskName != null : !this$exportTaskName.equals(other$exportTaskName))
            return false;
        return true;
    }

    /**
     * equals consults this on the other object; subclasses adding fields would override it to stop
     * mixed-type comparisons.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CreateExportRecordRequest;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $taskId = this.getTaskId();
        // XOR of the high and low 32 bits folds the long into an int; e.g. taskId 7 has a zero
        // high half, so it contributes 7.
        result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
        // The localStorage flag adds 79 when true and 97 when false.
        result = result * PRIME + (this.isLocalStorage() ? 79 : 97);
        final Object $groupId = this.getGroupId();
        // Integer.hashCode is the value itself, and null adds 43, so a null groupId and a groupId
        // of 43 hash the same while equals still tells them apart.
        result = result * PRIME + ($groupId == null ? 43 : $groupId.hashCode());
        final Object $userId = this.getUserId();
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $app = this.getApp();
        result = result * PRIME + ($app == null ? 43 : $app.hashCode());
        final Object $node = this.getNode();
        result = result * PRIME + ($node == null ? 43 : $node.hashCode());
        final Object $workApp = this.getWorkApp();
        result = result * PRIME + ($workApp == null ? 43 : $workApp.hashCode());
        final Object $workNode = this.getWorkNode();
        result = result * PRIME + ($workNode == null ? 43 : $workNode.hashCode());
        final Object $requestParamBody = this.getRequestParamBody();
        // The body's hash depends on its runtime type; if that object is changed after the request
        // is placed in a hash-based collection, lookups for the request can miss.
        result = result * PRIME + ($requestParamBody == null ? 43 : $requestParamBody.hashCode());
        final Object $jobMeta = this.getJobMeta();
        result = result * PRIME + ($jobMeta == null ? 43 : $jobMeta.hashCode());
        final Object $exportTaskName = this.getExportTaskName();
        result = result * PRIME + ($exportTaskName == null ? 43 : $exportTaskName.hashCode());
        return result;
    }

    public String toString() {
        // The request body and JobMeta are printed through their own toString, so the output can
        // be as large as the body itself.
        return "CreateExportRecordRequest(app=" + this.getApp() + ", node=" + this.getNode() + ", taskId=" + this.getTaskId() + ", workApp=" + this.getWorkApp() + ", workNode=" + this.getWorkNode() + ", requestParamBody=" + this.getRequestParamBody() + ", groupId=" + this.getGroupId() + ", userId=" + this.getUserId() + ", jobMeta=" + this.getJobMeta() + ", exportTaskName=" + this.getExportTaskName() + ", localStorage=" + this.isLocalStorage() + ")";
    }

    public String getApp() {
        return this.app;
    }

    public String getNode() {
        return this.node;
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

    public Object getRequestParamBody() {
        return this.requestParamBody;
    }

    public Integer getGroupId() {
        return this.groupId;
    }

    public Integer getUserId() {
        return this.userId;
    }

    public JobMeta getJobMeta() {
        return this.jobMeta;
    }

    public String getExportTaskName() {
        return this.exportTaskName;
    }

    public boolean isLocalStorage() {
        return this.localStorage;
    }

    /**
     * Every setter changes a field that hashCode reads, so an instance should not be modified
     * while it is a key in a HashMap or an element of a HashSet.
     */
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

    public void setRequestParamBody(final Object requestParamBody) {
        this.requestParamBody = requestParamBody;
    }

    public void setGroupId(final Integer groupId) {
        this.groupId = groupId;
    }

    public void setUserId(final Integer userId) {
        this.userId = userId;
    }

    public void setJobMeta(final JobMeta jobMeta) {
        this.jobMeta = jobMeta;
    }

    public void setExportTaskName(final String exportTaskName) {
        this.exportTaskName = exportTaskName;
    }

    public void setLocalStorage(final boolean localStorage) {
        this.localStorage = localStorage;
    }
}
