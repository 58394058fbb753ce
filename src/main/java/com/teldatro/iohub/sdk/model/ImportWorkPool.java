/*
 * Mutable value object holding twelve primitive counters, six with a read prefix and six with a
 * reply prefix. The no-argument constructor leaves every counter at zero, and callers fill them
 * through the setters. No field is synchronized or checked, so any value is stored as given.
 * equals, hashCode and toString read the fields through the getters and all cover the same twelve
 * fields, which keeps equal instances hashing alike; a new field has to be added to all three
 * together.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;

public class ImportWorkPool implements Model{
    private int readIoSize;
    private int readQueueSize;
    private int readQueueUsedSize;
    /**
     * The two task counts on each side are long, while the sizes and active counts are int, so
     * hashCode folds these longs into an int before mixing them in.
     */
    private long readCompletedTaskCount;
    private long readTaskCount;
    private int readActiveCount;
    private int replyIoScalaSize;
    private int replyQueueSize;
    private int replyQueueUsedSize;
    private long replyCompletedTaskCount;
    private long replyTaskCount;
    private int replyActiveCount;

    /**
     * Every counter starts at its Java default of zero, and there is no constructor that takes
     * values.
     */
    public ImportWorkPool() {
    }

    /**
     * The getters return the stored primitives directly. equals, hashCode and toString call them
     * rather than reading the fields, so a subclass that overrides a getter changes those results
     * too.
     */
    public int getReadIoSize() {
        return this.readIoSize;
    }

    public int getReadQueueSize() {
        return this.readQueueSize;
    }

    public int getReadQueueUsedSize() {
        return this.readQueueUsedSize;
    }

    public long getReadCompletedTaskCount() {
        return this.readCompletedTaskCount;
    }

    public long getReadTaskCount() {
        return this.readTaskCount;
    }

    public int getReadActiveCount() {
        return this.readActiveCount;
    }

    public int getReplyIoScalaSize() {
        return this.replyIoScalaSize;
    }

    public int getReplyQueueSize() {
        return this.replyQueueSize;
    }

    public int getReplyQueueUsedSize() {
        return this.replyQueueUsedSize;
    }

    public long getReplyCompletedTaskCount() {
        return this.replyCompletedTaskCount;
    }

    public long getReplyTaskCount() {
        return this.replyTaskCount;
    }

    public int getReplyActiveCount() {
        return this.replyActiveCount;
    }

    /**
     * The setters store values unchanged, with no range or consistency check, so a negative count
     * or a used size larger than its queue size is accepted.
     */
    public void setReadIoSize(final int readIoSize) {
        this.readIoSize = readIoSize;
    }

    public void setReadQueueSize(final int readQueueSize) {
        this.readQueueSize = readQueueSize;
    }

    public void setReadQueueUsedSize(final int readQueueUsedSize) {
        this.readQueueUsedSize = readQueueUsedSize;
    }

    public void setReadCompletedTaskCount(final long readCompletedTaskCount) {
        this.readCompletedTaskCount = readCompletedTaskCount;
    }

    public void setReadTaskCount(final long readTaskCount) {
        this.readTaskCount = readTaskCount;
    }

    public void setReadActiveCount(final int readActiveCount) {
        this.readActiveCount = readActiveCount;
    }

    public void setReplyIoScalaSize(final int replyIoScalaSize) {
        this.replyIoScalaSize = replyIoScalaSize;
    }

    public void setReplyQueueSize(final int replyQueueSize) {
        this.replyQueueSize = replyQueueSize;
    }

    public void setReplyQueueUsedSize(final int replyQueueUsedSize) {
        this.replyQueueUsedSize = replyQueueUsedSize;
    }

    public void setReplyCompletedTaskCount(final long replyCompletedTaskCount) {
        this.replyCompletedTaskCount = replyCompletedTaskCount;
    }

    public void setReplyTaskCount(final long replyTaskCount) {
        this.replyTaskCount = replyTaskCount;
    }

    public void setReplyActiveCount(final int replyActiveCount) {
        this.replyActiveCount = replyActiveCount;
    }

    /**
     * Compares field by field in declaration order and returns false at the first mismatch, so
     * equality needs all twelve primitive values to match exactly.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ImportWorkPool)) {
            return false;
        } else {
            ImportWorkPool other = (ImportWorkPool)o;
            // Asking the other object's canEqual, not only checking instanceof, lets a subclass
            // that overrides canEqual refuse equality with a plain ImportWorkPool, so equals gives
            // the same answer in both directions.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.getReadIoSize() != other.getReadIoSize()) {
                return false;
            } else if (this.getReadQueueSize() != other.getReadQueueSize()) {
                return false;
            } else if (this.getReadQueueUsedSize() != other.getReadQueueUsedSize()) {
                return false;
            } else if (this.getReadCompletedTaskCount() != other.getReadCompletedTaskCount()) {
                return false;
            } else if (this.getReadTaskCount() != other.getReadTaskCount()) {
                return false;
            } else if (this.getReadActiveCount() != other.getReadActiveCount()) {
                return false;
            } else if (this.getReplyIoScalaSize() != other.getReplyIoScalaSize()) {
                return false;
            } else if (this.getReplyQueueSize() != other.getReplyQueueSize()) {
                return false;
            } else if (this.getReplyQueueUsedSize() != other.getReplyQueueUsedSize()) {
                return false;
            } else if (this.getReplyCompletedTaskCount() != other.getReplyCompletedTaskCount()) {
                return false;
            } else if (this.getReplyTaskCount() != other.getReplyTaskCount()) {
                return false;
            } else {
                return this.getReplyActiveCount() == other.getReplyActiveCount();
            }
        }
    }

    /**
     * A subclass that adds fields can override this to accept only its own type, which makes
     * equals return false between it and a base instance.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ImportWorkPool;
    }

    public int hashCode() {
        // Rolling hash in which each step multiplies the running result by 59 and adds one field,
        // so field order matters and int overflow simply wraps. With every field at zero, the
        // result is 59 to the twelfth power wrapped into an int.
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getReadIoSize();
        result = result * PRIME + this.getReadQueueSize();
        result = result * PRIME + this.getReadQueueUsedSize();
        long readCompletedTaskCount = this.getReadCompletedTaskCount();
        // Folds a long into an int by XOR-ing its high 32 bits into its low 32 bits (the shift
        // binds tighter than XOR), the same value Long.hashCode gives. For 0x100000005 the high
        // part 1 XOR the low part 5 gives 4.
        result = result * PRIME + (int)(readCompletedTaskCount >>> 32 ^ readCompletedTaskCount);
        long readTaskCount = this.getReadTaskCount();
        result = result * PRIME + (int)(readTaskCount >>> 32 ^ readTaskCount);
        result = result * PRIME + this.getReadActiveCount();
        result = result * PRIME + this.getReplyIoScalaSize();
        result = result * PRIME + this.getReplyQueueSize();
        result = result * PRIME + this.getReplyQueueUsedSize();
        long replyCompletedTaskCount = this.getReplyCompletedTaskCount();
        result = result * PRIME + (int)(replyCompletedTaskCount >>> 32 ^ replyCompletedTaskCount);
        long replyTaskCount = this.getReplyTaskCount();
        result = result * PRIME + (int)(replyTaskCount >>> 32 ^ replyTaskCount);
        result = result * PRIME + this.getReplyActiveCount();
        return result;
    }

    /**
     * Builds the text from the getters in declaration order; every field is a primitive, so no
     * value prints as null.
     */
    public String toString() {
        return "ImportWorkPool(readIoSize=" + this.getReadIoSize() + ", readQueueSize=" + this.getReadQueueSize() + ", readQueueUsedSize=" + this.getReadQueueUsedSize() + ", readCompletedTaskCount=" + this.getReadCompletedTaskCount() + ", readTaskCount=" + this.getReadTaskCount() + ", readActiveCount=" + this.getReadActiveCount() + ", replyIoScalaSize=" + this.getReplyIoScalaSize() + ", replyQueueSize=" + this.getReplyQueueSize() + ", replyQueueUsedSize=" + this.getReplyQueueUsedSize() + ", replyCompletedTaskCount=" + this.getReplyCompletedTaskCount() + ", replyTaskCount=" + this.getReplyTaskCount() + ", replyActiveCount=" + this.getReplyActiveCount() + ")";
    }
}
