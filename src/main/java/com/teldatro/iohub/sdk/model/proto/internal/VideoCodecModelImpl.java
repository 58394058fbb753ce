package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Map;

/**
 * Parameters of a video codec task (one file); built by ConvertFileImpl and sent as the task's param map.
 */
@Data
public class VideoCodecModelImpl implements Model {
    private FileImpl file;
    private String callbackUrl;
    private Map<String, Object> extParams;
    private Integer groupId;
    private Integer userId;
    private boolean localStorage;
}
