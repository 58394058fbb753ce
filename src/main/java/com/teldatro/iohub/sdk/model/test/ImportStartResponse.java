/*
 * Pairs a success flag and description with a long task id, a JobMeta and a work path; reference
 * fields stay null until set.
 */
package com.teldatro.iohub.sdk.model.test;

import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ImportStartResponse implements Model {

    private boolean success;

    private String desc;

    private long taskId;

    private JobMeta jobMeta;

    private String workPath;

}
