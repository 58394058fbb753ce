/*
 * Carries the parameters of an export commit as a Lombok data bean implementing Model: the client
 * and worker app/node pairs, the task id, a list of NFS segments, the output file name, a group
 * map and the feature. It also holds optional PDF, watermark, Office-to-PDF and thumbnail
 * settings.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.iohub.sdk.model.proto.OnlyTest;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.iohub.sdk.model.proto.internal.NFSSegmentModel;
import com.teldatro.iohub.sdk.model.proto.internal.Office2PdfModelImpl;
import com.teldatro.iohub.sdk.model.proto.internal.ThumbnailModelImpl;
import com.teldatro.iohub.sdk.model.proto.internal.WatermarkModelImpl;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class ExportPushCommitRequest implements Model {
    private String app;
    private String node;
    private long taskId;
    private String workApp;
    private String workNode;
    private List<NFSSegmentModel> nfsSegmentModelList;
    private String fileName;
    private Map<String, OutStore.Group> groupMap;
    private String fileIOUrl;
    private OutStore.Feature feature;
    @OnlyTest
    private JobHint jobHint;
    private PdfData pdfData;

    private WatermarkModelImpl watermarkModel;

    private Office2PdfModelImpl office2PdfModel;

    private ThumbnailModelImpl thumbnailModel;


    /**
     * Initialised to true, so it reads true unless the setter is called with false; the other
     * primitive fields start at Java defaults.
     */
    private boolean submit2Queue = true;
}
