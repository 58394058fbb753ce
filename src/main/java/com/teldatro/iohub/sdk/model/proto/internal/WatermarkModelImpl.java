package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.Watermark;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a watermark task; built by WatermarkImpl and sent as the task's param map.
 */
@Data
public class WatermarkModelImpl implements Watermark.WatermarkModel {
    private List<FileImpl> fileList = new ArrayList<>();
    private String waterConfigRef;
    private String exportName;
    private Map<String, Object> extParams;
    private Integer groupId;
    private Integer userId;
}
