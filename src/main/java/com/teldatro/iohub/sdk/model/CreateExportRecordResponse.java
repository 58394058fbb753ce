package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class CreateExportRecordResponse implements Model {
    private boolean success;
    /**
     * Id of the created export record; null when none was created.
     */
    private Integer exportTaskId;
}
