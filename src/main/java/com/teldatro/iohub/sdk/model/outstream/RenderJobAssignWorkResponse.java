package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * worker is the iohub-work node control assigned to the render job.
 */
@Data
public class RenderJobAssignWorkResponse implements Model {
    private boolean success;
    private AppNode worker;
}
