package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.AppNode;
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
import com.teldatro.iohub.sdk.model.instream.ImportPushDataRequest;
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
import com.teldatro.iohub.sdk.model.test.ExportRenderResponse;
import com.teldatro.iohub.sdk.model.test.ExportStartResponse;
import com.teldatro.iohub.sdk.model.test.ImportStartResponse;
import com.teldatro.iohub.sdk.model.test.ReplyRenderResponse;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.spring.rbac.SessionImpl;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Calls an iohub-work node over HTTP: each request is posted as JSON to
 * {@code http://<ip>:<port>/<servletPath>/...} of the worker and the JSON answer is read into the response model.
 * Files go as multipart uploads, or raw through {@link JDK8FileTransfer} to {@link #filePushUrl(long)}.
 * A call that fails on the network or with an error status answers null (false for the file push), which the
 * callers take as a refusal.
 */
public class Client2WorkRestClient implements Client2WorkTransport {

    private static final Logger log = LoggerFactory.getLogger(Client2WorkRestClient.class);

    private final AppNode worker;

    private final RestTemplate restTemplate;

    public Client2WorkRestClient(AppNode worker, RestTemplate restTemplate) {
        this.worker = worker;
        this.restTemplate = restTemplate;
    }

    @Override
    public ExportPushStartResponse start(ExportPushStartRequest exportPushStartRequest) {
        return post("/export/start", exportPushStartRequest, ExportPushStartResponse.class);
    }

    @Override
    public CreateExportRecordResponse createExportRecord(CreateExportRecordRequest createExportRecordRequest) {
        return post("/export/record", createExportRecordRequest, CreateExportRecordResponse.class);
    }

    @Override
    public ClientNodeTaskRegisterResponse exportHeartbeat(ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest) {
        return post("/export/heartbeat", clientNodeTaskRegisterRequest, ClientNodeTaskRegisterResponse.class);
    }

    /**
     * Pushes a batch of the export's segments (memory store).
     */
    @Override
    public ExportPushDataResponse pushData(ExportPushDataRequest exportPushDataRequest) {
        return post("/export/data", exportPushDataRequest, ExportPushDataResponse.class);
    }

    /**
     * Commits the export: the worker renders what it received (pushed segments, or the NFS segment files named in
     * the request). The answer has the push answer's form (success, desc).
     */
    @Override
    public ExportPushDataResponse pushCommit(ExportPushCommitRequest exportPushCommitRequest) {
        return post("/export/commit", exportPushCommitRequest, ExportPushDataResponse.class);
    }

    @Override
    public ClientNodeTaskRegisterResponse importHeartbeat(ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest) {
        return post("/import/heartbeat", clientNodeTaskRegisterRequest, ClientNodeTaskRegisterResponse.class);
    }

    @Override
    public PreviewBlockGetResponse previewBlockGet(PreviewBlockGetRequest previewBlockGetRequest) {
        return post("/preview/block/get", previewBlockGetRequest, PreviewBlockGetResponse.class);
    }

    @Override
    public PreviewBlockPutResponse previewBlockPut(PreviewBlockPutRequest previewBlockPutRequest) {
        return post("/preview/block/put", previewBlockPutRequest, PreviewBlockPutResponse.class);
    }

    @Override
    public PreviewReplyResponse importPreviewReply(PreviewReplyRequest previewReplyRequest) {
        return post("/preview/reply", previewReplyRequest, PreviewReplyResponse.class);
    }

    @Override
    public ImportReplyResponse importReply(ImportReplyRequest importReplyRequest) {
        return post("/import/reply", importReplyRequest, ImportReplyResponse.class);
    }

    @Override
    public ImportCommitResponse importCommit(ImportCommitRequest importCommitRequest) {
        return post("/import/commit", importCommitRequest, ImportCommitResponse.class);
    }

    /**
     * Uploads the file with the request; the worker parses it and reports through {@link #heartbeatReadJob}.
     */
    @Override
    public ReadJobParseResponse parseReadJob(String file, ReadJobParseRequest readJobParseRequest) {
        final MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("file", new FileSystemResource(file));
        parts.add("request", JSONAccessor.impl().format(readJobParseRequest));
        return upload("/read/parse", parts, ReadJobParseResponse.class);
    }

    @Override
    public ReadJobHeartbeatResponse heartbeatReadJob(ReadJobHeartbeatRequest readJobHeartbeatRequest) {
        return post("/read/heartbeat", readJobHeartbeatRequest, ReadJobHeartbeatResponse.class);
    }

    @Override
    public RenderJobHeartbeatResponse heartbeatRenderJob(RenderJobHeartbeatRequest renderJobHeartbeatRequest) {
        return post("/render/heartbeat", renderJobHeartbeatRequest, RenderJobHeartbeatResponse.class);
    }

    /**
     * The url the worker takes pushed files at (raw body, see {@link JDK8FileTransfer}).
     */
    private String filePushUrl(long taskId) {
        final int port = worker.getFileChannelPort() > 0 ? worker.getFileChannelPort() : worker.getPort();
        return "http://" + worker.getIp() + ":" + port + servletPath() + "/file/push?taskId=" + taskId;
    }

    /**
     * Starts a test export task of the uri at the worker: its task id, job meta and work path.
     */
    public ExportStartResponse startOnlyForTest(String uri) {
        return post("/test/export/start", Map.of("uri", uri), ExportStartResponse.class);
    }

    public ExportPushDataResponse pushOnlyForTest(ExportPushDataRequest exportPushDataRequest) {
        return post("/test/export/data", exportPushDataRequest, ExportPushDataResponse.class);
    }

    /**
     * Pushes a file to the worker, to be kept at targetPath; false when the push failed.
     */
    @Override
    public boolean pushFileWithoutNfs(File file, String targetPath, long taskId) {
        try {
            new JDK8FileTransfer().transferTo(filePushUrl(taskId), file, targetPath);
            return true;
        } catch (Exception e) {
            log.error("cannot push file " + file + " to " + targetPath + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Has the worker render the test export's data (pushed segments or NFS files) into an Excel file; its url.
     */
    public ExportRenderResponse renderOnlyForTest(ExportPushCommitRequest exportPushCommitRequest) {
        return post("/test/export/render", exportPushCommitRequest, ExportRenderResponse.class);
    }

    public ImportStartResponse startImportForTest(String uri) {
        return post("/test/import/start", Map.of("uri", uri), ImportStartResponse.class);
    }

    /**
     * Uploads the local Excel file; the worker parses it into the segments of a push request for the task.
     */
    public ImportPushDataRequest parseOnlyForTest(String file, String uri, String params, long taskId) {
        final MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("file", new FileSystemResource(file));
        parts.add("uri", uri);
        if (params != null) {
            parts.add("params", params);
        }
        parts.add("taskId", String.valueOf(taskId));
        return upload("/test/import/parse", parts, ImportPushDataRequest.class);
    }

    /**
     * Has the worker render the import's replies into an Excel file; its url.
     */
    public ReplyRenderResponse renderReplyOnlyForTest(ImportReplyRequest importReplyRequest) {
        return post("/test/import/reply/render", importReplyRequest, ReplyRenderResponse.class);
    }

    /**
     * The session of a sign-in token, as the worker reads it; null when it reads none.
     */
    public Session parseSessionOnlyForTest(String token) {
        return post("/test/session/parse", Map.of("token", token), SessionImpl.class);
    }

    private <T> T post(String path, Object request, Class<T> responseType) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return exchange(path, new HttpEntity<>(JSONAccessor.impl().format(request), headers), responseType);
    }

    private <T> T upload(String path, MultiValueMap<String, Object> parts, Class<T> responseType) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return exchange(path, new HttpEntity<>(parts, headers), responseType);
    }

    private <T> T exchange(String path, HttpEntity<?> entity, Class<T> responseType) {
        final String url = "http://" + worker.getIp() + ":" + worker.getPort() + servletPath() + path;
        final String body;
        try {
            body = restTemplate.postForObject(url, entity, String.class);
        } catch (RestClientException e) {
            log.error("worker call failed: " + url + ": " + e.getMessage(), e);
            return null;
        }
        if (body == null || body.isEmpty()) {
            return null;
        }
        return JSONAccessor.impl().read(body, responseType);
    }

    /**
     * The worker's servlet path as "/path", empty when it has none.
     */
    private String servletPath() {
        final String servletPath = worker.getServletPath();
        if (servletPath == null || servletPath.isEmpty()) {
            return "";
        }
        return servletPath.startsWith("/") ? servletPath : "/" + servletPath;
    }
}
