/*
 * Builds task-creation requests for three file conversion jobs: office documents to PDF,
 * thumbnails and video codec changes. ConvertFile hands out a new writer on each call. The caller
 * chains file, callbackUrl and extParams into that writer's own model, then calls build. build
 * copies the group and user ids from the inherited request where the model has none, sets the
 * request URI and the local storage flag, and turns the model into the request's parameter map.
 * Office-to-PDF always uses the OFFICE2PDF URI, while the other two use the ModuleUri passed in.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.ConvertFile;
import com.teldatro.iohub.sdk.model.proto.ModuleUri;
import com.teldatro.iohub.sdk.model.proto.TaskCreatedRequest;
import com.teldatro.kernel.shared.JSONAccessor;
import lombok.Data;

import java.util.Map;

public class ConvertFileImpl implements ConvertFile {
    @Override
    public Office2PdfWriter office2Pdf() {
        // A new writer per call, so models built for separate tasks never share files or settings.
        return new Office2PdfWriterImpl();
    }

    @Override
    public ThumbnailWriter thumbnail(ModuleUri moduleUri) {
        return new ThumbnailWriterImpl(moduleUri);
    }

    @Override
    public VideoCodecWriter videoCodec(ModuleUri moduleUri) {
        return new VideoCodecWriterImpl(moduleUri);
    }

    @Data
    public static class Office2PdfWriterImpl extends TaskCreatedRequestWriterImpl<Office2PdfWriter, TaskCreatedRequest> implements Office2PdfWriter {
        /**
         * Collects everything set through this writer; being final, every call adds to or
         * overwrites this one model.
         */
        private final Office2PdfModelImpl office2PdfModel = new Office2PdfModelImpl();

        @Override
        public Office2PdfWriter file(String url,String fileType) {
            FileImpl file = new FileImpl();
            file.setUrl(url);
            file.setFileType(fileType);
            // Appends rather than replaces, so calling file twice queues two files for one
            // conversion task.
            office2PdfModel.getFileList().add(file);
            return this;
        }

        @Override
        public Office2PdfWriter callbackUrl(String callbackUrl) {
            office2PdfModel.setCallbackUrl(callbackUrl);
            return this;
        }

        @Override
        public Office2PdfWriter extParams(Map<String, Object> extParams) {
            office2PdfModel.setExtParams(extParams);
            return this;
        }


        @Override
        public TaskCreatedRequest build() {
            // Ids on the inherited request are only a fallback; an id already present in the model
            // wins.
            if(office2PdfModel.getGroupId() == null){
                office2PdfModel.setGroupId(taskCreatedRequest.getGroupId());
            }
            if(office2PdfModel.getUserId() == null){
                office2PdfModel.setUserId(taskCreatedRequest.getUserId());
            }
            taskCreatedRequest.setUri(ModuleUri.OFFICE2PDF.getUri());
            office2PdfModel.setLocalStorage(true);

            // Formats the model to JSON and reads it back, turning its properties into the
            // request's parameter map; this must run after the id defaults and the local storage
            // flag or the map would miss them.
            taskCreatedRequest.setParamMap(JSONAccessor.impl().read(JSONAccessor.impl().format(office2PdfModel)));
            // Returns the inherited request object itself, now filled in.
            return taskCreatedRequest;
        }
    }

    @Data
    public static class ThumbnailWriterImpl extends TaskCreatedRequestWriterImpl<ThumbnailWriter, TaskCreatedRequest> implements ThumbnailWriter {
        private final ThumbnailModelImpl thumbnailModel = new ThumbnailModelImpl();
        /**
         * Supplied by ConvertFile.thumbnail and used unchanged as the request URI in build.
         */
        final ModuleUri moduleUri;

        public ThumbnailWriterImpl(ModuleUri moduleUri) {
            this.moduleUri = moduleUri;
        }

        @Override
        public ThumbnailWriter file(String url, String fileType) {
            FileImpl file = new FileImpl();
            file.setUrl(url);
            file.setFileType(fileType);
            thumbnailModel.getFileList().add(file);
            return this;
        }

        @Override
        public ThumbnailWriter callbackUrl(String callbackUrl) {
            thumbnailModel.setCallbackUrl(callbackUrl);
            return this;
        }

        @Override
        public ThumbnailWriter extParams(Map<String, Object> extParams) {
            thumbnailModel.setExtParams(extParams);
            return this;
        }


        @Override
        public TaskCreatedRequest build() {
            if(thumbnailModel.getGroupId() == null){
                thumbnailModel.setGroupId(taskCreatedRequest.getGroupId());
            }
            if(thumbnailModel.getUserId() == null){
                thumbnailModel.setUserId(taskCreatedRequest.getUserId());
            }
            taskCreatedRequest.setUri(moduleUri.getUri());
            thumbnailModel.setLocalStorage(true);

            taskCreatedRequest.setParamMap(JSONAccessor.impl().read(JSONAccessor.impl().format(thumbnailModel)));
            return taskCreatedRequest;
        }
    }

    @Data
    public static class VideoCodecWriterImpl extends TaskCreatedRequestWriterImpl<VideoCodecWriter, TaskCreatedRequest> implements VideoCodecWriter {
        private final VideoCodecModelImpl videoCodecModel = new VideoCodecModelImpl();
        final ModuleUri moduleUri;

        public VideoCodecWriterImpl(ModuleUri moduleUri) {
            this.moduleUri = moduleUri;
        }

        @Override
        public VideoCodecWriter file(String url, String fileType) {
            FileImpl file = new FileImpl();
            file.setUrl(url);
            file.setFileType(fileType);
            // Unlike the other writers, the video model holds a single file, so a second call
            // replaces the first.
            videoCodecModel.setFile(file);
            return this;
        }

        @Override
        public VideoCodecWriter callbackUrl(String callbackUrl) {
            videoCodecModel.setCallbackUrl(callbackUrl);
            return this;
        }

        @Override
        public VideoCodecWriter extParams(Map<String, Object> extParams) {
            videoCodecModel.setExtParams(extParams);
            return this;
        }


        @Override
        public TaskCreatedRequest build() {
            if(videoCodecModel.getGroupId() == null){
                videoCodecModel.setGroupId(taskCreatedRequest.getGroupId());
            }
            if(videoCodecModel.getUserId() == null){
                videoCodecModel.setUserId(taskCreatedRequest.getUserId());
            }
            // The URI comes from the constructor argument, not a fixed module constant as in the
            // office-to-PDF writer.
            taskCreatedRequest.setUri(moduleUri.getUri());
            videoCodecModel.setLocalStorage(true);

            taskCreatedRequest.setParamMap(JSONAccessor.impl().read(JSONAccessor.impl().format(videoCodecModel)));
            return taskCreatedRequest;
        }
    }
}
