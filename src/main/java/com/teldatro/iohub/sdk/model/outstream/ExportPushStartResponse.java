package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * success is false when the worker has no resource for the task; desc then says why.
 */
@Data
public class ExportPushStartResponse implements Model {
    private boolean success;
    private String desc;
}
