/*
 * Mutable request object pairing a boxed Long task id with a String stage, both null until they
 * are set. equals and hashCode treat null as a valid value for each field, so two fresh instances
 * are equal and hash alike.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;

public class PipelineStageAckRequest implements Model{
    /**
     * This is a boxed Long, so it can be absent, and equals compares it by value with equals,
     * never by reference.
     */
    private Long jobTaskId;
    private String pipelineStage;

    public PipelineStageAckRequest() {
    }

    public Long getJobTaskId() {
        return this.jobTaskId;
    }

    public String getPipelineStage() {
        return this.pipelineStage;
    }

    public void setJobTaskId(final Long jobTaskId) {
        this.jobTaskId = jobTaskId;
    }

    public void setPipelineStage(final String pipelineStage) {
        this.pipelineStage = pipelineStage;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof PipelineStageAckRequest)) {
            return false;
        } else {
            PipelineStageAckRequest other = (PipelineStageAckRequest)o;
            if (!other.canEqual(this)) {
                return false;
            } else {
                // Breaking out of this labeled block means the ids matched, either both null or
                // equal by value; running past the two checks reaches the return false.
                jobTaskIdMatches: {
                    Object this$jobTaskId = this.getJobTaskId();
                    Object other$jobTaskId = other.getJobTaskId();
                    if (this$jobTaskId == null) {
                        if (other$jobTaskId == null) {
                            break jobTaskIdMatches;
                        }
                    } else if (this$jobTaskId.equals(other$jobTaskId)) {
                        break jobTaskIdMatches;
                    }

                    return false;
                }

                // Same null-safe rule as the id: two null stages match, and a null stage never
                // matches a non-null one.
                Object this$pipelineStage = this.getPipelineStage();
                Object other$pipelineStage = other.getPipelineStage();
                if (this$pipelineStage == null) {
                    if (other$pipelineStage != null) {
                        return false;
                    }
                } else if (!this$pipelineStage.equals(other$pipelineStage)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * equals consults this on the other object, so a subclass can override it to opt out of
     * equality with this type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PipelineStageAckRequest;
    }

    public int hashCode() {
        // A null field contributes 43, so for a fresh instance the result is 1*59+43=102, then
        // 102*59+43=6061.
        int PRIME = 59;

        int result = 1;
        Object $jobTaskId = this.getJobTaskId();
        result = result * PRIME + ($jobTaskId == null ? 43 : $jobTaskId.hashCode());
        Object $pipelineStage = this.getPipelineStage();
        result = result * PRIME + ($pipelineStage == null ? 43 : $pipelineStage.hashCode());
        return result;
    }

    public String toString() {
        // A field that is unset prints as null.
        return "PipelineStageAckRequest(jobTaskId=" + this.getJobTaskId() + ", pipelineStage=" + this.getPipelineStage() + ")";
    }
}
