package com.teldatro.iohub.sdk.model.proto;

/**
 * The file-processing modules a task can be created for; the uri is the task's uri.
 */
public enum ModuleUri {
    OFFICE2PDF("office2pdf"),
    THUMBNAIL("thumbnail"),
    VIDEO_CODEC("videoCodec"),
    WATERMARK("watermark");

    private final String uri;

    ModuleUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
