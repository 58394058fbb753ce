/*
 * Builds a watermark task request. open() returns a fresh writer whose fluent calls fill both the
 * inherited request (session, group, user, uri) and a watermark model (files, config ref, export
 * name, extra params). build() copies the group and user ids into the model when they are unset,
 * then turns the model into the request's parameter map.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.ModuleUri;
import com.teldatro.iohub.sdk.model.proto.TaskCreatedRequest;
import com.teldatro.iohub.sdk.model.proto.Watermark;
import com.teldatro.kernel.shared.JSONAccessor;
import lombok.Data;

import java.util.Map;

@Data
public class WatermarkImpl implements Watermark {

    @Override
    public WatermarkWriter open() {
        return new WatermarkWriterImpl();
    }

    @Data
    public static class WatermarkWriterImpl extends TaskCreatedRequestWriterImpl<WatermarkWriter, TaskCreatedRequest>
            implements WatermarkWriter {

        private final WatermarkModelImpl watermarkModel = new WatermarkModelImpl();

        @Override
        public WatermarkWriter moduleUri(ModuleUri moduleUri) {
            // moduleUri is dereferenced here, so a null argument throws NullPointerException.
            this.taskCreatedRequest.setUri(moduleUri.getUri());
            return this;
        }

        @Override
        public WatermarkWriter file(String url, String fileType) {
            FileImpl file = new FileImpl();
            file.setUrl(url);
            file.setFileType(fileType);
            // Each call appends another file and keeps the earlier ones.
            watermarkModel.getFileList().add(file);
            return this;
        }

        @Override
        public WatermarkWriter waterConfigRef(String waterConfigRef) {
            watermarkModel.setWaterConfigRef(waterConfigRef);
            return this;
        }

        @Override
        public WatermarkWriter exportName(String exportName) {
            watermarkModel.setExportName(exportName);
            return this;
        }

        @Override
        public WatermarkWriter extParams(Map<String, Object> extParams) {
            watermarkModel.setExtParams(extParams);
            return this;
        }

        @Override
        public TaskCreatedRequest build() {
            // Ids already set on the model win, and the request's ids are used only as fallbacks.
            if (watermarkModel.getGroupId() == null) {
                watermarkModel.setGroupId(taskCreatedRequest.getGroupId());
            }

            if (watermarkModel.getUserId() == null) {
                watermarkModel.setUserId(taskCreatedRequest.getUserId());
            }
            // Serializes the model to JSON text and reads it back to produce the parameter map.
            taskCreatedRequest.setParamMap(JSONAccessor.impl()
                    .read(JSONAccessor.impl().format(watermarkModel)));
            return taskCreatedRequest;
        }
    }


}
