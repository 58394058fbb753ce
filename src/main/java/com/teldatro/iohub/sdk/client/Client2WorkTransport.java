/*
 * Declares the calls a client node makes to a worker node. For exports these are start, record
 * creation, data push, commit, file push and heartbeat; for imports they are heartbeat, preview
 * blocks, replies and commit. Read jobs have parse and heartbeat, and render jobs a heartbeat.
 * Client2WorkRestClient implements each as an HTTP post to the worker and answers null when the
 * call fails or the answer body is empty, so callers have to treat null as a refusal.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterRequest;
import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterResponse;
import com.teldatro.iohub.sdk.model.CreateExportRecordRequest;
import com.teldatro.iohub.sdk.model.CreateExportRecordResponse;
import com.teldatro.iohub.sdk.model.PreviewBlockGetRequest;
import com.teldatro.iohub.sdk.model.PreviewBlockGetResponse;
import com.teldatro.iohub.sdk.model.PreviewBlockPutRequest;
import com.teldatro.iohub.sdk.model.PreviewBlockPutResponse;
import com.teldatro.iohub.sdk.model.PreviewReplyRequest;
import com.teldatro.iohub.sdk.model.PreviewReplyResponse;
import com.teldatro.iohub.sdk.model.instream.ImportCommitRequest;
import com.teldatro.iohub.sdk.model.instream.ImportCommitResponse;
import com.teldatro.iohub.sdk.model.instream.ImportReplyRequest;
import com.teldatro.iohub.sdk.model.instream.ImportReplyResponse;
import com.teldatro.iohub.sdk.model.instream.ReadJobHeartbeatRequest;
import com.teldatro.iohub.sdk.model.instream.ReadJobHeartbeatResponse;
import com.teldatro.iohub.sdk.model.instream.ReadJobParseRequest;
import com.teldatro.iohub.sdk.model.instream.ReadJobParseResponse;
import com.teldatro.iohub.sdk.model.outstream.ExportPushCommitRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushDataRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushDataResponse;
import com.teldatro.iohub.sdk.model.outstream.ExportPushStartRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushStartResponse;
import com.teldatro.iohub.sdk.model.outstream.RenderJobHeartbeatRequest;
import com.teldatro.iohub.sdk.model.outstream.RenderJobHeartbeatResponse;

import java.io.File;

/**
 * The calls this client makes to an iohub-work node.
 */
public interface Client2WorkTransport {

    /**
     * Opens an export push at the worker, posted to /export/start by the REST implementation.
     */
    ExportPushStartResponse start(ExportPushStartRequest exportPushStartRequest);

    CreateExportRecordResponse createExportRecord(CreateExportRecordRequest createExportRecordRequest);

    /**
     * Sends one batch of the export's segments for the memory store; pushCommit later renders what
     * was pushed.
     */
    ExportPushDataResponse pushData(ExportPushDataRequest exportPushDataRequest);

    /**
     * Has the worker render what it received, either pushed segments or the NFS segment files
     * named in the request; the answer reuses the push answer's form of success and desc.
     */
    ExportPushDataResponse pushCommit(ExportPushCommitRequest exportPushCommitRequest);

    /**
     * Pushes a file to the worker, to be stored under targetPath there; false when the worker refused it.
     */
    boolean pushFileWithoutNfs(File file, String targetPath, long taskId);

    /**
     * Export and import heartbeats share one register request and answer type, sent to different
     * paths.
     */
    ClientNodeTaskRegisterResponse exportHeartbeat(ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest);

    ClientNodeTaskRegisterResponse importHeartbeat(ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest);

    PreviewBlockGetResponse previewBlockGet(PreviewBlockGetRequest previewBlockGetRequest);

    PreviewBlockPutResponse previewBlockPut(PreviewBlockPutRequest previewBlockPutRequest);

    PreviewReplyResponse importPreviewReply(PreviewReplyRequest previewReplyRequest);

    ImportReplyResponse importReply(ImportReplyRequest importReplyRequest);

    ImportCommitResponse importCommit(ImportCommitRequest importCommitRequest);

    /**
     * Sends the file at the local path as a multipart upload together with the request as JSON;
     * the worker parses it and reports through heartbeatReadJob.
     */
    ReadJobParseResponse parseReadJob(String file, ReadJobParseRequest readJobParseRequest);

    ReadJobHeartbeatResponse heartbeatReadJob(ReadJobHeartbeatRequest readJobHeartbeatRequest);

    RenderJobHeartbeatResponse heartbeatRenderJob(RenderJobHeartbeatRequest renderJobHeartbeatRequest);
}
