/*
 * Holds the six inputs of an import pre-check request: a long task id, a workApp name, a nullable
 * Integer user id, a uri, and the original file's name and size. Each field is read and written
 * only through its own accessor, with no checks. equals, hashCode and toString all draw on the
 * full set of six fields. Two requests built with the same values are therefore interchangeable as
 * map keys or set members.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.kernel.shared.Model;

public class ImportPreCheckRequest implements Model {

    private long taskId;

    private String workApp;

    /**
     * A boxed Integer, unlike the two long fields, so it can be null; equals and hashCode then
     * treat it the same way as the null string fields.
     */
    private Integer userId;

    private String uri;

    private String originalFilename;

    /**
     * Defaults to 0 until setOriginalFileSize is called, and like taskId it is compared by value
     * rather than by reference.
     */
    private long originalFileSize;

    public long getTaskId() {
        return taskId;
    }

    public String getWorkApp() {
        return workApp;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getUri() {
        return uri;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public long getOriginalFileSize() {
        return originalFileSize;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setWorkApp(String workApp) {
        this.workApp = workApp;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public void setOriginalFileSize(long originalFileSize) {
        this.originalFileSize = originalFileSize;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ImportPreCheckRequest)) return false;
        final ImportPreCheckRequest other = (ImportPreCheckRequest) o;
        if (!other.canEqual(this)) return false;
        if (this.getTaskId() != other.getTaskId()) return false;
        // The two long fields are compared first with !=; the reference fields follow, and the
        // first mismatch returns false.
        if (this.getOriginalFileSize() != other.getOriginalFileSize()) return false;
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        // Integer.equals compares values, so two separately boxed ids of the same number match
        // here even where == on the boxes would not.
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
        final Object this$workApp = this.getWorkApp();
        final Object other$workApp = other.getWorkApp();
        if (this$workApp == null ? other$workApp != null : !this$workApp.equals(other$workApp)) return false;
        final Object this$uri = this.getUri();
        final Object other$uri = other.getUri();
        if (this$uri == null ? other$uri != null : !this$uri.equals(other$uri)) return false;
        final Object this$originalFilename = this.getOriginalFilename();
        final Object other$originalFilename = other.getOriginalFilename();
        if (this$originalFilename == null ? other$originalFilename != null : !this$originalFilename.equals(other$originalFilename))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ImportPreCheckRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $taskId = this.getTaskId();
        result = result * PRIME + (int) ($taskId >>> 32 ^ $taskId);
        final long $originalFileSize = this.getOriginalFileSize();
        // Same 32-bit fold as taskId; with taskId 5 the first step gives 1 * 59 + 5 = 64, and a
        // file size of 0 then gives 64 * 59 + 0 = 3776.
        result = result * PRIME + (int) ($originalFileSize >>> 32 ^ $originalFileSize);
        final Object $userId = this.getUserId();
        // A null userId adds the constant 43 instead of calling hashCode on it.
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $workApp = this.getWorkApp();
        result = result * PRIME + ($workApp == null ? 43 : $workApp.hashCode());
        final Object $uri = this.getUri();
        result = result * PRIME + ($uri == null ? 43 : $uri.hashCode());
        final Object $originalFilename = this.getOriginalFilename();
        result = result * PRIME + ($originalFilename == null ? 43 : $originalFilename.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Every field is printed, and null fields appear as the word null.
        return "ImportPreCheckRequest(taskId=" + this.getTaskId() + ", workApp=" + this.getWorkApp() + ", userId=" + this.getUserId() + ", uri=" + this.getUri() + ", originalFilename=" + this.getOriginalFilename() + ", originalFileSize=" + this.getOriginalFileSize() + ")";
    }
}
