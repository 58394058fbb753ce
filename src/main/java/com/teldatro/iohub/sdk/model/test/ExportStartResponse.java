package com.teldatro.iohub.sdk.model.test;

import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * The worker's answer to a local test export start: the task it opened and where it works.
 */
@Data
public class ExportStartResponse implements Model {

    private boolean success;

    private long taskId;

    private JobMeta jobMeta;

    private String workPath;

}
