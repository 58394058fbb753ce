package com.teldatro.iohub.sdk.model.proto.response;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * Video Transcode 生成的回调对象
 */
@Data
public class VideoCodecCallbackModel implements Model {

    /**
     * 文件id
     */
    private long id;

    /**
     * 转码状态
     */
    private int status;

    /**
     * 媒体类型
     */
    private String type;

    /**
     * 转码后 480 分辨率的下载 url
     */
    private String url480;

    /**
     * 转码后 720 分辨率的下载 url
     */
    private String url720;

    /**
     * 转码后 1080 分辨率的下载 url
     */
    private String url1080;

    /**
     * 转换后的 mp3 地址
     */
    private String urlMp3;
}
