package com.teldatro.iohub.sdk.model.proto;

import com.teldatro.iohub.sdk.model.proto.internal.HeaderImpl;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

/**
 * A segment kept by the worker for preview: its header and its blocks, in ascending row order.
 */
@Data
public class PreviewSegment implements Model {
    private String name;
    private HeaderImpl header;
    private List<PreviewBlock> previewBlockList;
}
