/*
 * Three factories hand out file-conversion writers: office2Pdf takes no module, while thumbnail
 * and videoCodec each take the ModuleUri the task is created for.
 */
package com.teldatro.iohub.sdk.model.proto;

/**
 * Builders of file-conversion tasks; build() gives the request to create the task with.
 */
public interface ConvertFile {

    Office2PdfWriter office2Pdf();

    ThumbnailWriter thumbnail(ModuleUri moduleUri);

    VideoCodecWriter videoCodec(ModuleUri moduleUri);

    /**
     * Each writer passes itself as T, so file and callbackUrl chain freely with GenericWriter's
     * session, group, user and extParams setters before build.
     */
    interface Office2PdfWriter extends GenericWriter<Office2PdfWriter, TaskCreatedRequest> {
        Office2PdfWriter file(String url, String fileType);

        Office2PdfWriter callbackUrl(String callbackUrl);
    }

    interface ThumbnailWriter extends GenericWriter<ThumbnailWriter, TaskCreatedRequest> {
        ThumbnailWriter file(String url, String fileType);

        ThumbnailWriter callbackUrl(String callbackUrl);
    }

    interface VideoCodecWriter extends GenericWriter<VideoCodecWriter, TaskCreatedRequest> {
        VideoCodecWriter file(String url, String fileType);

        VideoCodecWriter callbackUrl(String callbackUrl);
    }
}
