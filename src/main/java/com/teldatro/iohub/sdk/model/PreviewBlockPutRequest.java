/*
 * Mutable request object carrying a task id, a session id, two snapshot values, a PreviewBlock and
 * a HeaderImpl, all set through setters from a zero or null starting state. It holds the same data
 * fields as PreviewBlockGetRequest plus the header. The header takes part in equals, hashCode and
 * toString, so two requests with identical data but different headers are not equal. equals tests
 * the three longs, then the session id, the block and the header, and hashCode mixes them in that
 * same order.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.PreviewBlock;
import com.teldatro.iohub.sdk.model.proto.internal.HeaderImpl;
import com.teldatro.kernel.shared.Model;

public class PreviewBlockPutRequest implements Model{
    private long jobTaskId;
    private String sessionId;
    private long dataSnapshot;
    private long previewSnapshot;
    private PreviewBlock previewBlock;
    /**
     * The header is included in equality and hashing, so its own equals and hashCode decide
     * whether two otherwise identical requests match.
     */
    private HeaderImpl header;

    public PreviewBlockPutRequest() {
    }

    public long getJobTaskId() {
        return this.jobTaskId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public long getDataSnapshot() {
        return this.dataSnapshot;
    }

    public long getPreviewSnapshot() {
        return this.previewSnapshot;
    }

    public PreviewBlock getPreviewBlock() {
        return this.previewBlock;
    }

    public HeaderImpl getHeader() {
        return this.header;
    }

    public void setJobTaskId(final long jobTaskId) {
        this.jobTaskId = jobTaskId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDataSnapshot(final long dataSnapshot) {
        this.dataSnapshot = dataSnapshot;
    }

    public void setPreviewSnapshot(final long previewSnapshot) {
        this.previewSnapshot = previewSnapshot;
    }

    public void setPreviewBlock(final PreviewBlock previewBlock) {
        this.previewBlock = previewBlock;
    }

    public void setHeader(final HeaderImpl header) {
        this.header = header;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof PreviewBlockPutRequest)) {
            return false;
        } else {
            PreviewBlockPutRequest other = (PreviewBlockPutRequest)o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.getJobTaskId() != other.getJobTaskId()) {
                return false;
            } else if (this.getDataSnapshot() != other.getDataSnapshot()) {
                return false;
            } else if (this.getPreviewSnapshot() != other.getPreviewSnapshot()) {
                return false;
            } else {
                // Breaking out of this labeled block means the session ids matched, either both
                // null or equal strings; reaching the end of the block returns false.
                sessionIdMatches: {
                    Object this$sessionId = this.getSessionId();
                    Object other$sessionId = other.getSessionId();
                    if (this$sessionId == null) {
                        if (other$sessionId == null) {
                            break sessionIdMatches;
                        }
                    } else if (this$sessionId.equals(other$sessionId)) {
                        break sessionIdMatches;
                    }

                    return false;
                }

                Object this$previewBlock = this.getPreviewBlock();
                Object other$previewBlock = other.getPreviewBlock();
                if (this$previewBlock == null) {
                    if (other$previewBlock != null) {
                        return false;
                    }
                } else if (!this$previewBlock.equals(other$previewBlock)) {
                    return false;
                }

                Object this$header = this.getHeader();
                Object other$header = other.getHeader();
                // A null header matches only another null header; otherwise the comparison is left
                // to the header's equals.
                if (this$header == null) {
                    if (other$header != null) {
                        return false;
                    }
                } else if (!this$header.equals(other$header)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PreviewBlockPutRequest;
    }

    /**
     * Each of the six fields is mixed in as result*59 plus its value, with longs folding their
     * halves by XOR and null objects counting as 43. With jobTaskId set to 1, the first step gives
     * 1*59+1=60.
     */
    public int hashCode() {
        int PRIME = 59;

        int result = 1;
        long $jobTaskId = this.getJobTaskId();
        result = result * PRIME + (int)($jobTaskId >>> 32 ^ $jobTaskId);
        long $dataSnapshot = this.getDataSnapshot();
        result = result * PRIME + (int)($dataSnapshot >>> 32 ^ $dataSnapshot);
        long $previewSnapshot = this.getPreviewSnapshot();
        result = result * PRIME + (int)($previewSnapshot >>> 32 ^ $previewSnapshot);
        Object $sessionId = this.getSessionId();
        result = result * PRIME + ($sessionId == null ? 43 : $sessionId.hashCode());
        Object $previewBlock = this.getPreviewBlock();
        result = result * PRIME + ($previewBlock == null ? 43 : $previewBlock.hashCode());
        Object $header = this.getHeader();
        result = result * PRIME + ($header == null ? 43 : $header.hashCode());
        return result;
    }

    /**
     * The block and header parts come from the toString of PreviewBlock and HeaderImpl, and unset
     * ones print as null.
     */
    public String toString() {
        return "PreviewBlockPutRequest(jobTaskId=" + this.getJobTaskId() + ", sessionId=" + this.getSessionId() + ", dataSnapshot=" + this.getDataSnapshot() + ", previewSnapshot=" + this.getPreviewSnapshot() + ", previewBlock=" + this.getPreviewBlock() + ", header=" + this.getHeader() + ")";
    }
}
