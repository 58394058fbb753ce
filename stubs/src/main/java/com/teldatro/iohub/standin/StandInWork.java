// Stand-in for iohub-work, the worker (not rebuilt here): answers the SDK's calls of Client2WorkRestClient for export,
// import, preview, read and render jobs, keeps what it receives per task and writes results under the data folder.
package com.teldatro.iohub.standin;

import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterRequest;
import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterResponse;
import com.teldatro.iohub.sdk.model.CreateExportRecordRequest;
import com.teldatro.iohub.sdk.model.CreateExportRecordResponse;
import com.teldatro.iohub.sdk.model.FileTransferResponse;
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
import com.teldatro.iohub.sdk.model.proto.PreviewBlock;
import com.teldatro.iohub.sdk.model.proto.PreviewRow;
import com.teldatro.iohub.sdk.model.proto.PreviewSegment;
import com.teldatro.iohub.sdk.model.proto.internal.NFSSegmentModel;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The worker's side, under {@code /iohub-work}. Requests and answers are JSON through JSONAccessor, as the client
 * sends them. Per task it writes under {@code <data-dir>/work/<taskId>/}: the requests it received (JSON files),
 * the uploaded files, pushed files whose target lies outside the data folder (under {@code files/}), and the
 * rendered {@code .xlsx}.
 */
@RestController
@RequestMapping(value = "/iohub-work", produces = MediaType.APPLICATION_JSON_VALUE)
public class StandInWork {

    private static final Logger log = LoggerFactory.getLogger(StandInWork.class);

    private final StandInTasks tasks;

    private final AtomicInteger exportRecordIds = new AtomicInteger();

    /**
     * Segments pushed per export task, in the order received.
     */
    private final Map<Long, List<SegmentImpl>> pushed = new ConcurrentHashMap<>();

    /**
     * Replies received per import task (preview replies under their own key).
     */
    private final Map<String, List<Object>> replies = new ConcurrentHashMap<>();

    /**
     * Preview blocks of the sessions given to the worker, by {@link PreviewBlock#path()}.
     */
    private final Map<String, PreviewBlock> previewBlocks = new ConcurrentHashMap<>();

    /**
     * The outcome of each task's render, by task id.
     */
    private final Map<Long, RenderJobHeartbeatResponse> renders = new ConcurrentHashMap<>();

    /**
     * Read jobs by task id: the parse running or done.
     */
    private final Map<Long, CompletableFuture<ImportPushDataRequest>> readJobs = new ConcurrentHashMap<>();

    public StandInWork(StandInTasks tasks) {
        this.tasks = tasks;
    }

    // ---------------------------------------------------------------- export

    @PostMapping("/export/start")
    public String exportStart(@RequestBody String body) throws IOException {
        final ExportPushStartRequest request = JSONAccessor.impl().read(body, ExportPushStartRequest.class);
        final StandInTasks.Task task = received(request.getTaskId(), request, "export-start.json");
        task.setExport(true);
        task.setJobMeta(request.getJobMeta());
        final ExportPushStartResponse response = new ExportPushStartResponse();
        response.setSuccess(true);
        return JSONAccessor.impl().format(response);
    }

    @PostMapping("/export/record")
    public String exportRecord(@RequestBody String body) throws IOException {
        final CreateExportRecordRequest request = JSONAccessor.impl().read(body, CreateExportRecordRequest.class);
        final StandInTasks.Task task = received(request.getTaskId(), request, "export-record.json");
        task.setExport(true);
        task.setExportTaskId(exportRecordIds.incrementAndGet());
        final CreateExportRecordResponse response = new CreateExportRecordResponse();
        response.setSuccess(true);
        response.setExportTaskId(task.getExportTaskId());
        return JSONAccessor.impl().format(response);
    }

    @PostMapping("/export/heartbeat")
    public String exportHeartbeat(@RequestBody String body) throws IOException {
        return heartbeat(body, "export-heartbeat.json");
    }

    @PostMapping({"/export/data", "/test/export/data"})
    public String exportData(@RequestBody String body) throws IOException {
        final ExportPushDataRequest request = JSONAccessor.impl().read(body, ExportPushDataRequest.class);
        final List<SegmentImpl> segments = pushed.computeIfAbsent(request.getTaskId(), k -> Collections.synchronizedList(new ArrayList<>()));
        received(request.getTaskId(), request, "export-data-" + segments.size() + ".json");
        if (request.getSegmentList() != null) {
            segments.addAll(request.getSegmentList());
        }
        final ExportPushDataResponse response = new ExportPushDataResponse();
        response.setSuccess(true);
        return JSONAccessor.impl().format(response);
    }

    /**
     * Renders what the task received into its .xlsx and marks the task finished; a render that fails is refused
     * with its message. Either outcome is what {@link #renderHeartbeat} reports.
     */
    @PostMapping("/export/commit")
    public String exportCommit(@RequestBody String body) throws IOException {
        final ExportPushCommitRequest request = JSONAccessor.impl().read(body, ExportPushCommitRequest.class);
        final RenderJobHeartbeatResponse rendered = commit(request);
        final ExportPushDataResponse response = new ExportPushDataResponse();
        response.setSuccess(!rendered.isRenderError());
        return JSONAccessor.impl().format(response);
    }

    /**
     * The render of a task's commit: completed with the file's path as the url, or error with its message; none
     * before the commit.
     */
    @PostMapping("/render/heartbeat")
    public String renderHeartbeat(@RequestBody String body) {
        final RenderJobHeartbeatRequest request = JSONAccessor.impl().read(body, RenderJobHeartbeatRequest.class);
        RenderJobHeartbeatResponse response = renders.get(request.getTaskId());
        if (response == null) {
            response = new RenderJobHeartbeatResponse();
            response.setDesc("cannot find render job: " + request.getTaskId());
        }
        return JSONAccessor.impl().format(response);
    }

    /**
     * Records the commit with the task, renders it (see {@link #render}) and keeps the outcome for the render
     * heartbeat.
     */
    RenderJobHeartbeatResponse commit(ExportPushCommitRequest request) throws IOException {
        final StandInTasks.Task task = received(request.getTaskId(), request, "export-commit.json");
        final RenderJobHeartbeatResponse rendered = new RenderJobHeartbeatResponse();
        rendered.setSuccess(true);
        try {
            final Path xlsx = render(request);
            log.info("export task {} rendered: {}", request.getTaskId(), xlsx);
            rendered.setRenderCompleted(true);
            rendered.setOutFileUrl(xlsx.toString().replace('\\', '/'));
        } catch (Exception e) {
            log.error("cannot render task " + request.getTaskId() + ": " + e.getMessage(), e);
            rendered.setRenderError(true);
            rendered.setRenderErrorDesc("cannot render: " + e.getMessage());
        }
        renders.put(request.getTaskId(), rendered);
        task.setFinished(true);
        return rendered;
    }

    /**
     * A file pushed by JDK8FileTransfer: kept at X-Filepath (see {@link #resolve}); answers its SHA-256.
     */
    @PostMapping("/file/push")
    public String filePush(@RequestParam("taskId") long taskId,
                           @RequestHeader(value = "X-Filename", required = false) String fileName,
                           @RequestHeader(value = "X-Filepath", required = false) String filePath,
                           HttpServletRequest http) throws IOException, NoSuchAlgorithmException {
        final Path target = filePath == null || filePath.isEmpty()
                ? taskDir(taskId).resolve("files").resolve(fileName)
                : resolve(taskId, filePath);
        Files.createDirectories(target.getParent());
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new DigestInputStream(http.getInputStream(), digest)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        log.info("task {} file received: {}", taskId, target);
        final FileTransferResponse response = new FileTransferResponse();
        response.setSuccess(true);
        response.setSha256(Util.toHex(digest.digest()));
        return JSONAccessor.impl().format(response);
    }

    /**
     * Renders the commit's data into {@code work/<taskId>/<fileName>.xlsx}: the NFS segment files it names, else
     * the segments pushed for the task.
     */
    Path render(ExportPushCommitRequest request) throws IOException {
        final long taskId = request.getTaskId();
        final List<StandInExcel.SheetData> sheets = new ArrayList<>();
        if (request.getNfsSegmentModelList() != null && !request.getNfsSegmentModelList().isEmpty()) {
            for (NFSSegmentModel model : request.getNfsSegmentModelList()) {
                final List<Map<String, Object>> rows = StandInExcel.readJsonRows(resolve(taskId, model.getUrl()));
                sheets.add(StandInExcel.sheet(model.getName(), model.getHeader(), rows));
            }
        } else {
            for (SegmentImpl segment : pushed.getOrDefault(taskId, List.of())) {
                sheets.add(StandInExcel.sheet(segment));
            }
        }
        String name = request.getFileName() == null || request.getFileName().isEmpty()
                ? "export-" + taskId : request.getFileName();
        if (name.toLowerCase().endsWith(".xlsx")) {
            name = name.substring(0, name.length() - 5);
        }
        final Path xlsx = taskDir(taskId).resolve(name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".xlsx");
        StandInExcel.write(xlsx, sheets);
        return xlsx;
    }

    // ---------------------------------------------------------------- import and preview

    @PostMapping("/import/heartbeat")
    public String importHeartbeat(@RequestBody String body) throws IOException {
        return heartbeat(body, "import-heartbeat.json");
    }

    /**
     * Keeps the reply with the task's earlier ones, all of them in {@code import-reply.json}.
     */
    @PostMapping("/import/reply")
    public String importReply(@RequestBody String body) throws IOException {
        final ImportReplyRequest request = JSONAccessor.impl().read(body, ImportReplyRequest.class);
        reply(request.getTaskId(), request, "import-reply.json");
        final ImportReplyResponse response = new ImportReplyResponse();
        response.setSuccess(true);
        return JSONAccessor.impl().format(response);
    }

    @PostMapping("/import/commit")
    public String importCommit(@RequestBody String body) throws IOException {
        final ImportCommitRequest request = JSONAccessor.impl().read(body, ImportCommitRequest.class);
        received(request.getTaskId(), request, "import-commit.json").setFinished(true);
        final ImportCommitResponse response = new ImportCommitResponse();
        response.setSuccess(true);
        return JSONAccessor.impl().format(response);
    }

    /**
     * Keeps the preview reply with the task's earlier ones, all of them in {@code preview-reply.json}.
     */
    @PostMapping("/preview/reply")
    public String previewReply(@RequestBody String body) throws IOException {
        final PreviewReplyRequest request = JSONAccessor.impl().read(body, PreviewReplyRequest.class);
        reply(request.getTaskId(), request, "preview-reply.json");
        final PreviewReplyResponse response = new PreviewReplyResponse();
        response.setSuccess(true);
        return JSONAccessor.impl().format(response);
    }

    /**
     * Serves a block of a session given through {@link #previewSession}; none when the worker holds no such block.
     */
    @PostMapping("/preview/block/get")
    public String previewBlockGet(@RequestBody String body) {
        final PreviewBlockGetRequest request = JSONAccessor.impl().read(body, PreviewBlockGetRequest.class);
        final PreviewBlockGetResponse response = new PreviewBlockGetResponse();
        final PreviewBlock asked = request.getPreviewBlock();
        if (asked != null) {
            final PreviewBlock meta = asked.cloneOnlyMeta();
            meta.setSessionId(request.getSessionId());
            final PreviewBlock held = previewBlocks.get(meta.path());
            response.setSuccess(held != null);
            response.setPreviewBlock(held);
        }
        return JSONAccessor.impl().format(response);
    }

    /**
     * Keeps a finished preview block in {@code work/<taskId>/preview-block-<segment>-<block>.json}.
     */
    @PostMapping("/preview/block/put")
    public String previewBlockPut(@RequestBody String body) throws IOException {
        final PreviewBlockPutRequest request = JSONAccessor.impl().read(body, PreviewBlockPutRequest.class);
        final PreviewBlock block = request.getPreviewBlock();
        received(request.getJobTaskId(), request,
                "preview-block-" + block.getSegment() + "-" + block.getBlockIndex() + ".json");
        final PreviewBlockPutResponse response = new PreviewBlockPutResponse();
        response.setSuccess(true);
        return JSONAccessor.impl().format(response);
    }

    /**
     * Gives the worker a session to serve preview blocks of (stand-in only: the real worker holds sessions of the
     * files users upload to it): the uploaded .xlsx, each sheet a segment cut into blocks of blockRowCount rows.
     * Answers the segments with their header and the blocks' meta, as an ImportPreviewDataRequest carries them.
     */
    @PostMapping("/preview/session")
    public String previewSession(@RequestParam("sessionId") String sessionId,
                                 @RequestParam(value = "blockRowCount", defaultValue = "100") int blockRowCount,
                                 @RequestParam("file") MultipartFile file) throws IOException {
        final Path upload = tasks.dataDir().resolve("preview").resolve(safe(sessionId)).resolve("session.xlsx");
        Files.createDirectories(upload.getParent());
        file.transferTo(upload.toAbsolutePath());
        final List<PreviewSegment> previewSegments = new ArrayList<>();
        final List<SegmentImpl> segments = StandInExcel.read(upload);
        for (int s = 0; s < segments.size(); s++) {
            final SegmentImpl segment = segments.get(s);
            final PreviewSegment previewSegment = new PreviewSegment();
            previewSegment.setName(segment.getName());
            previewSegment.setHeader(segment.getHeader());
            previewSegment.setPreviewBlockList(new ArrayList<>());
            final List<Map<String, Object>> rows = segment.getRowList();
            for (int from = 0, blockIndex = 0; from < rows.size(); from += blockRowCount, blockIndex++) {
                final PreviewBlock block = new PreviewBlock();
                block.setSessionId(sessionId);
                block.setSegment(s);
                block.setBlockIndex(blockIndex);
                block.setFromRow(from);
                block.setToRow(Math.min(from + blockRowCount, rows.size()) - 1);
                block.setRowList(new ArrayList<>());
                for (int r = block.getFromRow(); r <= block.getToRow(); r++) {
                    final PreviewRow row = new PreviewRow();
                    row.setRowId(String.valueOf(r));
                    row.setData(rows.get(r));
                    block.getRowList().add(row);
                }
                previewBlocks.put(block.path(), block);
                previewSegment.getPreviewBlockList().add(block.cloneOnlyMeta());
            }
            previewSegments.add(previewSegment);
        }
        return JSONAccessor.impl().format(previewSegments);
    }

    // ---------------------------------------------------------------- read job

    /**
     * Keeps the upload as {@code work/<taskId>/read-<name>} and parses it (first row header, later rows data) while
     * the client polls {@link #readHeartbeat}.
     */
    @PostMapping("/read/parse")
    public String readParse(@RequestParam("request") String requestJson,
                            @RequestParam("file") MultipartFile file) throws IOException {
        final ReadJobParseRequest request = JSONAccessor.impl().read(requestJson, ReadJobParseRequest.class);
        final long taskId = request.getTaskId();
        received(taskId, request, "read-parse.json").setJobMeta(request.getJobMeta());
        final Path upload = taskDir(taskId).resolve("read-" + safe(file.getOriginalFilename()));
        file.transferTo(upload.toAbsolutePath());
        readJobs.put(taskId, CompletableFuture.supplyAsync(() -> {
            try {
                final ImportPushDataRequest parsed = new ImportPushDataRequest();
                parsed.setTaskId(taskId);
                parsed.setUri(request.getUri());
                parsed.setJobMeta(request.getJobMeta());
                parsed.setJobHint(request.getJobHint());
                parsed.setSegmentList(StandInExcel.read(upload));
                return parsed;
            } catch (Exception e) {
                throw new IllegalStateException("cannot parse " + file.getOriginalFilename() + ": " + e.getMessage(), e);
            }
        }));
        final ReadJobParseResponse response = new ReadJobParseResponse();
        response.setSuccess(true);
        return JSONAccessor.impl().format(response);
    }

    /**
     * Reading while the parse runs, then completed with the parsed rows or error with its message.
     */
    @PostMapping("/read/heartbeat")
    public String readHeartbeat(@RequestBody String body) {
        final ReadJobHeartbeatRequest request = JSONAccessor.impl().read(body, ReadJobHeartbeatRequest.class);
        final ReadJobHeartbeatResponse response = new ReadJobHeartbeatResponse();
        final CompletableFuture<ImportPushDataRequest> readJob = readJobs.get(request.getTaskId());
        if (readJob == null) {
            response.setDesc("cannot find read job: " + request.getTaskId());
            return JSONAccessor.impl().format(response);
        }
        response.setSuccess(true);
        if (!readJob.isDone()) {
            response.setReading(true);
        } else if (readJob.isCompletedExceptionally()) {
            response.setReadError(true);
            try {
                readJob.join();
            } catch (Exception e) {
                final Throwable cause = e.getCause() == null ? e : e.getCause();
                response.setReadErrorDesc(cause.getMessage());
            }
        } else {
            response.setReadCompleted(true);
            response.setImportPushDataRequest(readJob.join());
        }
        return JSONAccessor.impl().format(response);
    }

    // ---------------------------------------------------------------- shared

    private String heartbeat(String body, String fileName) throws IOException {
        final ClientNodeTaskRegisterRequest request = JSONAccessor.impl().read(body, ClientNodeTaskRegisterRequest.class);
        write(request.getTaskId(), fileName, request);
        final ClientNodeTaskRegisterResponse response = new ClientNodeTaskRegisterResponse();
        response.setSuccess(true);
        return JSONAccessor.impl().format(response);
    }

    private void reply(long taskId, Object request, String fileName) throws IOException {
        final List<Object> list = replies.computeIfAbsent(taskId + "/" + fileName, k -> Collections.synchronizedList(new ArrayList<>()));
        list.add(request);
        received(taskId, request, null);
        synchronized (list) {
            write(taskId, fileName, list);
        }
    }

    /**
     * Records the request with the task (and in fileName under the task's folder when given); the task.
     */
    StandInTasks.Task received(long taskId, Object request, String fileName) throws IOException {
        final StandInTasks.Task task = tasks.task(taskId);
        task.getReceived().add(request);
        if (fileName != null) {
            write(taskId, fileName, request);
        }
        return task;
    }

    void write(long taskId, String fileName, Object content) throws IOException {
        final Path file = taskDir(taskId).resolve(fileName);
        Files.write(file, JSONAccessor.impl().format(content).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * {@code <data-dir>/work/<taskId>}, created.
     */
    Path taskDir(long taskId) throws IOException {
        return Files.createDirectories(tasks.dataDir().resolve("work").resolve(String.valueOf(taskId)).toAbsolutePath().normalize());
    }

    /**
     * Where the worker keeps a file the client names by path: the path itself when it lies in the data folder
     * (the work paths the worker hands out), else the same path under {@code work/<taskId>/files/}.
     */
    Path resolve(long taskId, String path) throws IOException {
        final Path dataDir = tasks.dataDir().toAbsolutePath().normalize();
        final Path asGiven = Paths.get(path).toAbsolutePath().normalize();
        if (asGiven.startsWith(dataDir)) {
            return asGiven;
        }
        String relative = path.replace('\\', '/').replace(":", "");
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        final Path filesDir = taskDir(taskId).resolve("files");
        final Path target = filesDir.resolve(relative).normalize();
        if (!target.startsWith(filesDir)) {
            throw new IllegalArgumentException("path outside the task's folder: " + path);
        }
        return target;
    }

    static String safe(String name) {
        return name == null || name.isEmpty() ? "upload" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
