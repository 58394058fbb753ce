package com.teldatro.iohub.sdk.model.proto.response;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * Thumbnail 生成的回调对象
 */
@Data
public class ThumbnailCallbackModel implements Model {

    /**
     * 文件id
     */
    private long id;

    /**
     * 生成状态
     */
    private int status;

    /**
     * 首页 pdf 文件的下载 url
     */
    private String firstPdfUrl;

    /**
     * 首页 png 文件的下载 url
     */
    private String firstPngUrl;
}
