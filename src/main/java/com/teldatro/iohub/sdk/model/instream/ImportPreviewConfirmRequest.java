/*
 * Pairs a long job task id with a list of selected row ids as a mutable bean. Both fields drive
 * equals, hashCode and toString, so two requests are equal only when they carry the same id and
 * equal lists.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.kernel.shared.Model;

import java.util.List;

public class ImportPreviewConfirmRequest implements Model {

    private long jobTaskId;

    /**
     * The setter stores the caller's list reference and the getter returns that same reference, so
     * later edits to the list change this object's equals and hashCode results.
     */
    private List<String> selectedRowIdList;

    public long getJobTaskId() {
        return jobTaskId;
    }

    public List<String> getSelectedRowIdList() {
        return selectedRowIdList;
    }

    public void setJobTaskId(long jobTaskId) {
        this.jobTaskId = jobTaskId;
    }

    public void setSelectedRowIdList(List<String> selectedRowIdList) {
        this.selectedRowIdList = selectedRowIdList;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ImportPreviewConfirmRequest)) return false;
        final ImportPreviewConfirmRequest other = (ImportPreviewConfirmRequest) o;
        if (!other.canEqual(this)) return false;
        if (this.getJobTaskId() != other.getJobTaskId()) return false;
        final Object this$selectedRowIdList = this.getSelectedRowIdList();
        final Object other$selectedRowIdList = other.getSelectedRowIdList();
        // List equality is element by element in order, so the same ids in a different order make
        // the requests unequal.
        if (this$selectedRowIdList == null ? other$selectedRowIdList != null : !this$selectedRowIdList.equals(other$selectedRowIdList))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ImportPreviewConfirmRequest;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $jobTaskId = this.getJobTaskId();
        result = result * PRIME + (int) ($jobTaskId >>> 32 ^ $jobTaskId);
        final Object $selectedRowIdList = this.getSelectedRowIdList();
        // A null list adds 43, whereas an empty list adds its own list hash, so null and empty
        // lists hash and compare differently.
        result = result * PRIME + ($selectedRowIdList == null ? 43 : $selectedRowIdList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ImportPreviewConfirmRequest(jobTaskId=" + this.getJobTaskId() + ", selectedRowIdList=" + this.getSelectedRowIdList() + ")";
    }
}
