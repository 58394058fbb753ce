package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * cancelled tells that the preview task was cancelled on the worker.
 */
@Data
public class PreviewBlockPutResponse implements Model {
    private boolean success;
    private boolean cancelled;
}
