package com.teldatro.iohub.sdk.model.test;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * url of the file the worker rendered.
 */
@Data
public class ReplyRenderResponse implements Model {
    private String url;
}
