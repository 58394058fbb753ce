/*
 * Mutable response object with two boolean flags and an optional PreviewBlock. The setters are
 * independent, so nothing here stops success and cancelled from both being true. equals and
 * hashCode cover all three fields, with null allowed for the block.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.iohub.sdk.model.proto.PreviewBlock;
import com.teldatro.kernel.shared.Model;

public class PreviewBlockGetResponse implements Model{
    private boolean success;
    private PreviewBlock previewBlock;
    private boolean cancelled;

    public PreviewBlockGetResponse() {
    }

    public boolean isSuccess() {
        return this.success;
    }

    public PreviewBlock getPreviewBlock() {
        return this.previewBlock;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public void setPreviewBlock(final PreviewBlock previewBlock) {
        this.previewBlock = previewBlock;
    }

    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof PreviewBlockGetResponse)) {
            return false;
        } else {
            PreviewBlockGetResponse other = (PreviewBlockGetResponse)o;
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isSuccess() != other.isSuccess()) {
                return false;
            } else if (this.isCancelled() != other.isCancelled()) {
                return false;
            } else {
                Object this$previewBlock = this.getPreviewBlock();
                Object other$previewBlock = other.getPreviewBlock();
                if (this$previewBlock == null) {
                    if (other$previewBlock != null) {
                        return false;
                    }
                } else if (!this$previewBlock.equals(other$previewBlock)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * equals calls this on the other object, so a subclass overriding it can refuse equality with
     * this type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof PreviewBlockGetResponse;
    }

    public int hashCode() {
        int PRIME = 59;

        int result = 1;
        // Booleans add 79 for true and 97 for false. With success true, cancelled false and no
        // block, the result is 1*59+79=138, then 138*59+97=8239, then 8239*59+43=486144.
        result = result * PRIME + (this.isSuccess() ? 79 : 97);
        result = result * PRIME + (this.isCancelled() ? 79 : 97);
        Object $previewBlock = this.getPreviewBlock();
        result = result * PRIME + ($previewBlock == null ? 43 : $previewBlock.hashCode());
        return result;
    }

    public String toString() {
        return "PreviewBlockGetResponse(success=" + this.isSuccess() + ", previewBlock=" + this.getPreviewBlock() + ", cancelled=" + this.isCancelled() + ")";
    }
}
