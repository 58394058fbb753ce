/*
 * Mutable request object holding a PreviewBlock, a session id String and three long values, all
 * filled through setters. Unset longs read as zero and unset objects as null. equals checks the
 * three longs first and only then the PreviewBlock and session id, delegating to their own equals.
 * hashCode mixes the same five fields in that same order.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.PreviewBlock;
import com.teldatro.kernel.shared.Model;

public class PreviewBlockGetRequest implements Model{
    private PreviewBlock previewBlock;
    private long dataSnapshot;
    private String sessionId;
    private long previewSnapshot;
    /**
     * This is a primitive long, unlike the boxed id in PipelineStageAckRequest, so an unset id
     * reads as 0 and cannot be told apart from a real 0.
     */
    private long jobTaskId;

    public PreviewBlockGetRequest() {
    }

    public PreviewBlock getPreviewBlock() {
        return this.previewBlock;
    }

    public long getDataSnapshot() {
        return this.dataSnapshot;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public long getPreviewSnapshot() {
        return this.previewSnapshot;
    }

    public long getJobTaskId() {
        return this.jobTaskId;
    }

    public void setPreviewBlock(final PreviewBlock previewBlock) {
        this.previewBlock = previewBlock;
    }

    public void setDataSnapshot(final long dataSnapshot) {
        this.dataSnapshot = dataSnapshot;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public void setPreviewSnapshot(final long previewSnapshot) {
        this.previewSnapshot = previewSnapshot;
    }

    public void setJobTaskId(final long jobTaskId) {
        this.jobTaskId = jobTaskId;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof PreviewBlockGetRequest)) {
            return false;
        } else {
            PreviewBlockGetRequest other = (PreviewBlockGetRequest)o;
            if (!other.canEqual(this)) {
                // The cheap primitive comparisons run before the object fields, so a mismatched
                // snapshot or task id returns false without calling PreviewBlock.equals.
                return false;
            } else if (this.getDataSnapshot() != other.getDataSnapshot()) {
                return false;
            } else if (this.getPreviewSnapshot() != other.getPreviewSnapshot()) {
                return false;
            } else if (this.getJobTaskId() != other.getJobTaskId()) {
                return false;
            } else {
                Object this$previewBlock = this.getPreviewBlock();
                Object other$previewBlock = other.getPreviewBlock();
                // Null-safe check: two null blocks match, while one null against a non-null block
                // does not. The same pattern repeats below for the session id.
                if (this$previewBlock == null) {
                    if (other$previewBlock != null) {
                        return false;
                    }
                } else if (!this$previewBlock.equals(other$previewBlock)) {
                    return false;
                }

                Object this$sessionId = this.getSessionId();
                Object other$sessionId = other.getSessionId();
                if (this$sessionId == null) {
                    if (other$sessionId != null) {
                        return false;
                    }
                } else if (!this$sessionId.equals(other$sessionId)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PreviewBlockGetRequest;
    }

    /**
     * The hash order follows the equals order rather than the field declaration order. Reordering
     * these lines changes every hash value, but equal objects still hash alike as long as the same
     * fields stay included.
     */
    public int hashCode() {
        int PRIME = 59;

        int result = 1;
        long $dataSnapshot = this.getDataSnapshot();
        // Each long is folded to an int by XOR of its upper and lower halves, so a dataSnapshot of
        // 7 contributes 7, while 0x100000007 contributes 1 XOR 7 = 6.
        result = result * PRIME + (int)($dataSnapshot >>> 32 ^ $dataSnapshot);
        long $previewSnapshot = this.getPreviewSnapshot();
        result = result * PRIME + (int)($previewSnapshot >>> 32 ^ $previewSnapshot);
        long $jobTaskId = this.getJobTaskId();
        result = result * PRIME + (int)($jobTaskId >>> 32 ^ $jobTaskId);
        Object $previewBlock = this.getPreviewBlock();
        result = result * PRIME + ($previewBlock == null ? 43 : $previewBlock.hashCode());
        Object $sessionId = this.getSessionId();
        result = result * PRIME + ($sessionId == null ? 43 : $sessionId.hashCode());
        return result;
    }

    /**
     * The PreviewBlock appears through its own toString, or as null when unset; the longs print as
     * plain numbers.
     */
    public String toString() {
        return "PreviewBlockGetRequest(previewBlock=" + this.getPreviewBlock() + ", dataSnapshot=" + this.getDataSnapshot() + ", sessionId=" + this.getSessionId() + ", previewSnapshot=" + this.getPreviewSnapshot() + ", jobTaskId=" + this.getJobTaskId() + ")";
    }
}
