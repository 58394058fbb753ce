package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * worker is the iohub-work node control assigned to the read job.
 */
@Data
public class ReadJobAssignWorkResponse implements Model {
    private boolean success;
    private AppNode worker;
}
