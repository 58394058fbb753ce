/*
 * Entry point for building a watermark task: get returns a new WatermarkImpl, and open yields a
 * fluent writer. Each writer setter returns the writer so calls can be chained, and GenericWriter,
 * typed with TaskCreatedRequest, supplies the remaining operations.
 */
package com.teldatro.iohub.sdk.model.proto;

import com.teldatro.iohub.sdk.model.proto.internal.WatermarkImpl;
import com.teldatro.kernel.shared.Model;

public interface Watermark {
    static Watermark get() {
        return new WatermarkImpl();
    }

    WatermarkWriter open();

    interface WatermarkModel extends Model {

    }

    interface WatermarkWriter extends GenericWriter<WatermarkWriter, TaskCreatedRequest> {
        WatermarkWriter moduleUri(ModuleUri moduleUri);

        WatermarkWriter file(String url, String fileType);

        WatermarkWriter waterConfigRef(String waterConfigRef);

        WatermarkWriter exportName(String exportName);
    }
}
