package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a thumbnail task; built by ConvertFileImpl and sent as the task's param map.
 */
@Data
public class ThumbnailModelImpl implements Model {
    private List<FileImpl> fileList = new ArrayList<>();
    private String callbackUrl;
    private Map<String, Object> extParams;
    private Integer groupId;
    private Integer userId;
    private boolean localStorage;
}
