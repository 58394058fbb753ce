/*
 * Carries the sixteen inputs of an import preview data request as a mutable bean. The fields are
 * two string pairs (app/node and clientApp/clientNode), an AppNode worker, a uri, an args string,
 * an ImportPreDefParam, a JobMeta, a JobHint, a list of PreviewSegment, two session strings, a
 * long task id and two long snapshot counters. Each field has a plain getter and setter with no
 * checks. Every one of the sixteen fields takes part in equals, hashCode and toString. Equality of
 * the nested objects therefore rests on how their own types define equals and hashCode.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.proto.PreviewSegment;
import com.teldatro.iohub.sdk.model.proto.internal.ImportPreDefParam;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.kernel.shared.Model;

import java.util.List;

public class ImportPreviewDataRequest implements Model {
    private String app;
    private String node;
    /**
     * taskId, dataSnapshot and previewSnapshot are primitives that start at 0, so a snapshot never
     * set cannot be told apart from one set to 0.
     */
    private long taskId;
    private String clientApp;
    private String clientNode;
    private String uri;
    private ImportPreDefParam preDefParam;
    private String args;
    /**
     * session and sessionId are separate fields, each compared, hashed and printed on its own;
     * setting one leaves the other untouched.
     */
    private String session;
    private JobMeta jobMeta;
    private AppNode worker;
    /**
     * Held by reference: the setter keeps the caller's list and the getter returns it unchanged,
     * so edits made to that list afterwards change this object's equality and hash.
     */
    private List<PreviewSegment> previewSegmentList;
    private JobHint jobHint;
    private String sessionId;
    private long dataSnapshot;
    private long previewSnapshot;

    public String getApp() {
        return app;
    }

    public String getNode() {
        return node;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getClientApp() {
        return clientApp;
    }

    public String getClientNode() {
        return clientNode;
    }

    public String getUri() {
        return uri;
    }

    public ImportPreDefParam getPreDefParam() {
        return preDefParam;
    }

    public String getArgs() {
        return args;
    }

    public String getSession() {
        return session;
    }

    public JobMeta getJobMeta() {
        return jobMeta;
    }

    public AppNode getWorker() {
        return worker;
    }

    public List<PreviewSegment> getPreviewSegmentList() {
        return previewSegmentList;
    }

    public JobHint getJobHint() {
        return jobHint;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getDataSnapshot() {
        return dataSnapshot;
    }

    public long getPreviewSnapshot() {
        return previewSnapshot;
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

    public void setClientApp(String clientApp) {
        this.clientApp = clientApp;
    }

    public void setClientNode(String clientNode) {
        this.clientNode = clientNode;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setPreDefParam(ImportPreDefParam preDefParam) {
        this.preDefParam = preDefParam;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setJobMeta(JobMeta jobMeta) {
        this.jobMeta = jobMeta;
    }

    public void setWorker(AppNode worker) {
        this.worker = worker;
    }

    public void setPreviewSegmentList(List<PreviewSegment> previewSegmentList) {
        this.previewSegmentList = previewSegmentList;
    }

    public void setJobHint(JobHint jobHint) {
        this.jobHint = jobHint;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDataSnapshot(long dataSnapshot) {
        this.dataSnapshot = dataSnapshot;
    }

    public void setPreviewSnapshot(long previewSnapshot) {
        this.previewSnapshot = previewSnapshot;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ImportPreviewDataRequest)) return false;
        final ImportPreviewDataRequest other = (ImportPreviewDataRequest) o;
        // Consulting the other side's canEqual lets a subclass that overrides it refuse equality,
        // which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        // The three long fields are checked first; the order of checks changes only how soon a
        // mismatch returns false, not the outcome.
        if (this.getTaskId() != other.getTaskId()) return false;
        if (this.getDataSnapshot() != other.getDataSnapshot()) return false;
        if (this.getPreviewSnapshot() != other.getPreviewSnapshot()) return false;
        final Object this$app = this.getApp();
        final Object other$app = other.getApp();
        // Null-safe comparison: two nulls match, and a null against a non-null value does not.
        if (this$app == null ? other$app != null : !this$app.equals(other$app)) return false;
        final Object this$node = this.getNode();
        final Object other$node = other.getNode();
        if (this$node == null ? other$node != null : !this$node.equals(other$node)) return false;
        final Object this$clientApp = this.getClientApp();
        final Object other$clientApp = other.getClientApp();
        if (this$clientApp == null ? other$clientApp != null : !this$clientApp.equals(other$clientApp)) return false;
        final Object this$clientNode = this.getClientNode();
        final Object other$clientNode = other.getClientNode();
        if (this$clientNode == null ? other$clientNode != null : !this$clientNode.equals(other$clientNode))
            return false;
        final Object this$uri = this.getUri();
        final Object other$uri = other.getUri();
        if (this$uri == null ? other$uri != null : !this$uri.equals(other$uri)) return false;
        final Object this$preDefParam = this.getPreDefParam();
        final Object other$preDefParam = other.getPreDefParam();
        // preDefParam, jobMeta, worker and jobHint are compared with whatever their own equals
        // methods define.
        if (this$preDefParam == null ? other$preDefParam != null : !this$preDefParam.equals(other$preDefParam))
            return false;
        final Object this$args = this.getArgs();
        final Object other$args = other.getArgs();
        if (this$args == null ? other$args != null : !this$args.equals(other$args)) return false;
        final Object this$session = this.getSession();
        final Object other$session = other.getSession();
        if (this$session == null ? other$session != null : !this$session.equals(other$session)) return false;
        final Object this$jobMeta = this.getJobMeta();
        final Object other$jobMeta = other.getJobMeta();
        if (this$jobMeta == null ? other$jobMeta != null : !this$jobMeta.equals(other$jobMeta)) return false;
        final Object this$worker = this.getWorker();
        final Object other$worker = other.getWorker();
        if (this$worker == null ? other$worker != null : !this$worker.equals(other$worker)) return false;
        final Object this$previewSegmentList = this.getPreviewSegmentList();
        final Object other$previewSegmentList = other.getPreviewSegmentList();
        // List.equals compares segments pairwise in order through PreviewSegment.equals, so
        // reordered segments make the requests unequal.
        if (this$previewSegmentList == null ? other$previewSegmentList != null : !this$previewSegmentList.equals(other$previewSegmentList))
            return false;
        final Object this$jobHint = this.getJobHint();
        final Object other$jobHint = other.getJobHint();
        if (this$jobHint == null ? other$jobHint != null : !this$jobHint.equals(other$jobHint)) return false;
        final Object this$sessionId = this.getSessionId();
        final Object other$sessionId = other.getSessionId();
        if (this$sessionId == null ? other$sessionId != null : !this$sessionId.equals(other$sessionId)) return false;
        // Reached only when all sixteen fields match.
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ImportPreviewDataRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $taskId = this.getTaskId();
        // Folds the 64-bit value into 32 bits; for -1 every bit is set, the high and low halves
        // cancel, and the term is 0, the same as for 0.
        result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
        final long $dataSnapshot = this.getDataSnapshot();
        result = result * PRIME + (int) ($dataSnapshot >>> 32 ^ $dataSnapshot);
        final long $previewSnapshot = this.getPreviewSnapshot();
        // The multiply-by-59 chain makes position matter: after a running value r, dataSnapshot 1
        // and previewSnapshot 2 add 59 * 1 + 2 = 61, while the swapped values add 59 * 2 + 1 =
        // 119.
        result = result * PRIME + (int) ($previewSnapshot >>> 32 ^ $previewSnapshot);
        final Object $app = this.getApp();
        // A null field adds 43; with all three longs at 0 and app null, the running result is 59 *
        // 59 * 59 * 59 + 43 = 12117404.
        result = result * PRIME + ($app == null ? 43 : $app.hashCode());
        final Object $node = this.getNode();
        result = result * PRIME + ($node == null ? 43 : $node.hashCode());
        final Object $clientApp = this.getClientApp();
        result = result * PRIME + ($clientApp == null ? 43 : $clientApp.hashCode());
        final Object $clientNode = this.getClientNode();
        result = result * PRIME + ($clientNode == null ? 43 : $clientNode.hashCode());
        final Object $uri = this.getUri();
        result = result * PRIME + ($uri == null ? 43 : $uri.hashCode());
        final Object $preDefParam = this.getPreDefParam();
        result = result * PRIME + ($preDefParam == null ? 43 : $preDefParam.hashCode());
        final Object $args = this.getArgs();
        result = result * PRIME + ($args == null ? 43 : $args.hashCode());
        final Object $session = this.getSession();
        result = result * PRIME + ($session == null ? 43 : $session.hashCode());
        final Object $jobMeta = this.getJobMeta();
        result = result * PRIME + ($jobMeta == null ? 43 : $jobMeta.hashCode());
        final Object $worker = this.getWorker();
        result = result * PRIME + ($worker == null ? 43 : $worker.hashCode());
        final Object $previewSegmentList = this.getPreviewSegmentList();
        result = result * PRIME + ($previewSegmentList == null ? 43 : $previewSegmentList.hashCode());
        final Object $jobHint = this.getJobHint();
        result = result * PRIME + ($jobHint == null ? 43 : $jobHint.hashCode());
        final Object $sessionId = this.getSessionId();
        result = result * PRIME + ($sessionId == null ? 43 : $sessionId.hashCode());
        // After sixteen multiply-add steps the int result can wrap on overflow, which Java does
        // silently, so the hash may be negative.
        return result;
    }

    @Override
    public String toString() {
        // Nested objects are printed through their own toString and null fields as null; strings
        // such as args, uri and session appear in the output exactly as stored.
        return "ImportPreviewDataRequest(app=" + this.getApp() + ", node=" + this.getNode() + ", taskId=" + this.getTaskId() + ", clientApp=" + this.getClientApp() + ", clientNode=" + this.getClientNode() + ", uri=" + this.getUri() + ", preDefParam=" + this.getPreDefParam() + ", args=" + this.getArgs() + ", session=" + this.getSession() + ", jobMeta=" + this.getJobMeta() + ", worker=" + this.getWorker() + ", previewSegmentList=" + this.getPreviewSegmentList() + ", jobHint=" + this.getJobHint() + ", sessionId=" + this.getSessionId() + ", dataSnapshot=" + this.getDataSnapshot() + ", previewSnapshot=" + this.getPreviewSnapshot() + ")";
    }
}
