/*
 * Holds a success flag with its description, four read-state flags, an error description and an
 * ImportPushDataRequest as a mutable bean. Setters store values without checks. equals, hashCode
 * and toString each cover every field, and the booleans are compared before the reference fields.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.kernel.shared.Model;

/**
 * No constructor is declared, so a new response starts with every flag false and every reference
 * null.
 */
public class ReadJobHeartbeatResponse implements Model {
    private boolean success;
    private String desc;
    /**
     * The read-state flags are independent booleans; any combination, including several true at
     * once or all false, can be set and is compared exactly as stored.
     */
    private boolean reading;
    private boolean readCompleted;
    private boolean readCancelled;
    private boolean readError;
    private String readErrorDesc;
    /**
     * Compared, hashed and printed through its own equals, hashCode and toString, so changes made
     * to that object after it is stored show up here.
     */
    private ImportPushDataRequest importPushDataRequest;

    public boolean isSuccess() {
        return this.success;
    }

    public String getDesc() {
        return this.desc;
    }

    public boolean isReading() {
        return this.reading;
    }

    public boolean isReadCompleted() {
        return this.readCompleted;
    }

    public boolean isReadCancelled() {
        return this.readCancelled;
    }

    public boolean isReadError() {
        return this.readError;
    }

    public String getReadErrorDesc() {
        return this.readErrorDesc;
    }

    public ImportPushDataRequest getImportPushDataRequest() {
        return this.importPushDataRequest;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public void setDesc(final String desc) {
        this.desc = desc;
    }

    public void setReading(final boolean reading) {
        this.reading = reading;
    }

    public void setReadCompleted(final boolean readCompleted) {
        this.readCompleted = readCompleted;
    }

    public void setReadCancelled(final boolean readCancelled) {
        this.readCancelled = readCancelled;
    }

    public void setReadError(final boolean readError) {
        this.readError = readError;
    }

    public void setReadErrorDesc(final String readErrorDesc) {
        this.readErrorDesc = readErrorDesc;
    }

    public void setImportPushDataRequest(final ImportPushDataRequest importPushDataRequest) {
        this.importPushDataRequest = importPushDataRequest;
    }

    /**
     * Short-circuits in a fixed order: identity, type, the other side's canEqual, the five
     * booleans, then desc, readErrorDesc and importPushDataRequest, each checked null-safe with
     * two nulls counting as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReadJobHeartbeatResponse)) {
            return false;
        }
        final ReadJobHeartbeatResponse other = (ReadJobHeartbeatResponse) o;
        // Delegating to the other object's canEqual keeps equality symmetric if a subclass narrows
        // it.
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.isSuccess() != other.isSuccess()) {
            return false;
        }
        if (this.isReading() != other.isReading()) {
            return false;
        }
        if (this.isReadCompleted() != other.isReadCompleted()) {
            return false;
        }
        if (this.isReadCancelled() != other.isReadCancelled()) {
            return false;
        }
        if (this.isReadError() != other.isReadError()) {
            return false;
        }
        final Object this$desc = this.getDesc();
        final Object other$desc = other.getDesc();
        if (this$desc == null) {
            if (other$desc != null) {
                return false;
            }
        } else if (!this$desc.equals(other$desc)) {
            return false;
        }
        final Object this$readErrorDesc = this.getReadErrorDesc();
        final Object other$readErrorDesc = other.getReadErrorDesc();
        if (this$readErrorDesc == null) {
            if (other$readErrorDesc != null) {
                return false;
            }
        } else if (!this$readErrorDesc.equals(other$readErrorDesc)) {
            return false;
        }
        final Object this$importPushDataRequest = this.getImportPushDataRequest();
        final Object other$importPushDataRequest = other.getImportPushDataRequest();
        if (this$importPushDataRequest == null) {
            if (other$importPushDataRequest != null) {
                return false;
            }
        } else if (!this$importPushDataRequest.equals(other$importPushDataRequest)) {
            return false;
        }
        return true;
    }

    /**
     * Accepts any ReadJobHeartbeatResponse, including subclasses; a subclass that adds fields can
     * override it to require its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ReadJobHeartbeatResponse;
    }

    /**
     * Each boolean adds 79 when true and 97 when false after the running total is multiplied by
     * 59; with success true the first step gives 1 * 59 + 79 = 138, and with success false it
     * gives 1 * 59 + 97 = 156. Null references add 43.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isSuccess() ? 79 : 97);
        result = result * PRIME + (this.isReading() ? 79 : 97);
        result = result * PRIME + (this.isReadCompleted() ? 79 : 97);
        result = result * PRIME + (this.isReadCancelled() ? 79 : 97);
        result = result * PRIME + (this.isReadError() ? 79 : 97);
        final Object $desc = this.getDesc();
        result = result * PRIME + (($desc == null) ? 43 : $desc.hashCode());
        final Object $readErrorDesc = this.getReadErrorDesc();
        result = result * PRIME + (($readErrorDesc == null) ? 43 : $readErrorDesc.hashCode());
        final Object $importPushDataRequest = this.getImportPushDataRequest();
        result = result * PRIME + (($importPushDataRequest == null) ? 43 : $importPushDataRequest.hashCode());
        return result;
    }

    /**
     * Overrides Object.toString even without the annotation, printing every field in declaration
     * order, with a null description shown as null.
     */
    public String toString() {
        return "ReadJobHeartbeatResponse(success=" + this.isSuccess() + ", desc=" + this.getDesc() + ", reading="
                + this.isReading() + ", readCompleted=" + this.isReadCompleted() + ", readCancelled="
                + this.isReadCancelled() + ", readError=" + this.isReadError() + ", readErrorDesc="
                + this.getReadErrorDesc() + ", importPushDataRequest=" + this.getImportPushDataRequest() + ")";
    }
}
