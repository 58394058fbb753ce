/*
 * Carries one push-data call as plain fields: the target app and node, the task id, the calling
 * client app and node, a source uri with its predefined parameters and args, and the session, job
 * description, worker and segment batch. Lombok @Data generates getters, setters, equals, hashCode
 * and toString from all these fields.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.proto.internal.ImportPreDefParam;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

/**
 * equals and hashCode cover every field, segmentList included, so two requests are equal only when
 * their segment lists are equal too.
 */
@Data
public class ImportPushDataRequest implements Model {

    private String            app;

    private String            node;

    /**
     * Primitive long, so a request built without setting it reads taskId as 0, not null.
     */
    private long              taskId;

    private String            clientApp;

    private String            clientNode;

    private String            uri;

    private ImportPreDefParam preDefParam;

    private String            args;

    private String            session; // 关联的session

    private JobMeta           jobMeta; // 作业的相关描述信息

    private AppNode           worker; // 发出push data请求的worker

    private List<SegmentImpl> segmentList; // 本批次push的分片信息

    private JobHint           jobHint;

}
