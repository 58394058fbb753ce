package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Map;

/**
 * A committed segment whose rows lie in a file (url) rather than in the request; sent to the worker
 * with the export commit.
 */
@Data
public class NFSSegmentModel implements Model {
    private String name;
    private String url;
    private Map<String, Object> meta;
    private int rowCount;
    private RemarkImpl remark;
    private TitleImpl title;
    private HeaderImpl header;
    private String group;
    private Segment.Feature feature;
}
