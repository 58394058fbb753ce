package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * A source file of a convert or watermark task.
 */
@Data
public class FileImpl implements Model {
    private String url;
    private String fileType;
}
