// Stand-in for the only-test side of iohub-work, the worker (not rebuilt here): the calls the SDK's local-test
// endpoints make (start a test task, parse an upload, render data or replies, read a sign-in token).
package com.teldatro.iohub.standin;

import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.instream.ImportPushDataRequest;
import com.teldatro.iohub.sdk.model.instream.ImportReplyRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushCommitRequest;
import com.teldatro.iohub.sdk.model.outstream.RenderJobHeartbeatResponse;
import com.teldatro.iohub.sdk.model.proto.internal.ReplyModel;
import com.teldatro.iohub.sdk.model.proto.internal.ReplyRowModel;
import com.teldatro.iohub.sdk.model.test.ExportRenderResponse;
import com.teldatro.iohub.sdk.model.test.ExportStartResponse;
import com.teldatro.iohub.sdk.model.test.ImportStartResponse;
import com.teldatro.iohub.sdk.model.test.ReplyRenderResponse;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.module.shared.spring.rbac.SessionImpl;
import com.teldatro.module.shared.spring.rbac.UserInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The worker's only-test calls, under {@code /iohub-work/test}. A test task's work path is
 * {@code <data-dir>/work/<taskId>/nfs}; renders are written to {@code <data-dir>/work/<taskId>/} and answered by
 * their absolute path as the url.
 */
@RestController
@RequestMapping(value = "/iohub-work/test", produces = MediaType.APPLICATION_JSON_VALUE)
public class StandInWorkTest {

    private static final Logger log = LoggerFactory.getLogger(StandInWorkTest.class);

    private final StandInTasks tasks;

    private final StandInWork work;

    private final AtomicLong testTaskIds = new AtomicLong(System.currentTimeMillis());

    /**
     * The job meta of a uri's test tasks, as set through {@link #jobMeta}.
     */
    private final Map<String, JobMeta> jobMetas = new ConcurrentHashMap<>();

    public StandInWorkTest(StandInTasks tasks, StandInWork work) {
        this.tasks = tasks;
        this.work = work;
    }

    /**
     * Sets the job meta the uri's test tasks start with (stand-in only: the real worker has it configured), for
     * example {@code preview: true}. Without it a task starts with a default job meta of the uri.
     */
    @PostMapping("/jobMeta")
    public String jobMeta(@RequestParam("uri") String uri, @RequestBody String body) {
        final JobMeta jobMeta = JSONAccessor.impl().read(body, JobMeta.class);
        jobMeta.setUri(uri);
        jobMetas.put(uri, jobMeta);
        return JSONAccessor.impl().format(jobMeta);
    }

    @PostMapping("/export/start")
    public String exportStart(@RequestBody String body) throws IOException {
        final Map<String, Object> request = JSONAccessor.impl().read(body);
        final String uri = (String) request.get("uri");
        final long taskId = testTaskIds.incrementAndGet();
        final StandInTasks.Task task = work.received(taskId, request, "test-export-start.json");
        task.setExport(true);
        task.setJobMeta(jobMeta(uri));
        final ExportStartResponse response = new ExportStartResponse();
        response.setSuccess(true);
        response.setTaskId(taskId);
        response.setJobMeta(task.getJobMeta());
        response.setWorkPath(workPath(taskId));
        return JSONAccessor.impl().format(response);
    }

    /**
     * Renders the pushed data or the NFS files the commit names into an .xlsx; its path as the url (a render that
     * fails is answered 500 with its message).
     */
    @PostMapping("/export/render")
    public ResponseEntity<String> exportRender(@RequestBody String body) throws IOException {
        final ExportPushCommitRequest request = JSONAccessor.impl().read(body, ExportPushCommitRequest.class);
        final RenderJobHeartbeatResponse rendered = work.commit(request);
        if (rendered.isRenderError()) {
            return ResponseEntity.internalServerError().body(rendered.getRenderErrorDesc());
        }
        final ExportRenderResponse response = new ExportRenderResponse();
        response.setUrl(rendered.getOutFileUrl());
        return ResponseEntity.ok(JSONAccessor.impl().format(response));
    }

    @PostMapping("/import/start")
    public String importStart(@RequestBody String body) throws IOException {
        final Map<String, Object> request = JSONAccessor.impl().read(body);
        final String uri = (String) request.get("uri");
        final long taskId = testTaskIds.incrementAndGet();
        final StandInTasks.Task task = work.received(taskId, request, "test-import-start.json");
        task.setJobMeta(jobMeta(uri));
        final ImportStartResponse response = new ImportStartResponse();
        response.setSuccess(true);
        response.setTaskId(taskId);
        response.setJobMeta(task.getJobMeta());
        response.setWorkPath(workPath(taskId));
        return JSONAccessor.impl().format(response);
    }

    /**
     * Keeps the upload as {@code work/<taskId>/import-upload.xlsx} and parses it (first row header, later rows
     * data) into the push request of the task; a file it cannot parse is answered 400.
     */
    @PostMapping("/import/parse")
    public ResponseEntity<String> importParse(@RequestParam("taskId") long taskId,
                                              @RequestParam("uri") String uri,
                                              @RequestParam(value = "params", required = false) String params,
                                              @RequestParam("file") MultipartFile file) throws IOException {
        final Path upload = work.taskDir(taskId).resolve("import-upload.xlsx");
        file.transferTo(upload.toAbsolutePath());
        final ImportPushDataRequest request = new ImportPushDataRequest();
        request.setTaskId(taskId);
        request.setUri(uri);
        request.setArgs(params);
        request.setJobMeta(tasks.task(taskId).getJobMeta());
        try {
            request.setSegmentList(StandInExcel.read(upload));
        } catch (Exception e) {
            log.error("cannot parse " + upload + ": " + e.getMessage(), e);
            return ResponseEntity.badRequest().body("cannot parse " + file.getOriginalFilename() + ": " + e.getMessage());
        }
        work.received(taskId, request, "import-parse.json");
        return ResponseEntity.ok(JSONAccessor.impl().format(request));
    }

    /**
     * Renders the replies into {@code work/<taskId>/import-reply.xlsx}: one row per reply (segment, rows, result,
     * descriptions); its path as the url.
     */
    @PostMapping("/import/reply/render")
    public String importReplyRender(@RequestBody String body) throws IOException {
        final ImportReplyRequest request = JSONAccessor.impl().read(body, ImportReplyRequest.class);
        work.received(request.getTaskId(), request, "import-reply.json").setFinished(true);
        final List<List<Object>> rows = new ArrayList<>();
        final ReplyModel replyModel = request.getReplyModel();
        if (replyModel != null && replyModel.getReplyMap() != null) {
            replyModel.getReplyMap().values().forEach(replyRows -> {
                for (ReplyRowModel row : replyRows) {
                    rows.add(List.of(row.getSegment(), row.getFromRow(), row.getToRow(),
                            String.valueOf(row.getResult()),
                            row.getDescList() == null ? "" : String.join("\r\n", row.getDescList())));
                }
            });
        }
        final Path xlsx = work.taskDir(request.getTaskId()).resolve("import-reply.xlsx");
        StandInExcel.write(xlsx, List.of(new StandInExcel.SheetData("reply",
                List.of("segment", "fromRow", "toRow", "result", "desc"), rows)));
        final ReplyRenderResponse response = new ReplyRenderResponse();
        response.setUrl(url(xlsx));
        return JSONAccessor.impl().format(response);
    }

    /**
     * The session of a sign-in token (stand-in for the sign-in service): the token is the user's name.
     */
    @PostMapping("/session/parse")
    public String sessionParse(@RequestBody String body) {
        final String token = (String) JSONAccessor.impl().read(body).get("token");
        final UserInfo userInfo = new UserInfo();
        userInfo.setUserName(token);
        final SessionImpl session = new SessionImpl();
        session.setUserInfo(userInfo);
        return JSONAccessor.impl().format(session);
    }

    private JobMeta jobMeta(String uri) {
        final JobMeta jobMeta = jobMetas.get(uri);
        if (jobMeta != null) {
            return jobMeta;
        }
        final JobMeta defaults = new JobMeta();
        defaults.setUri(uri);
        return defaults;
    }

    private String workPath(long taskId) throws IOException {
        return url(work.taskDir(taskId).resolve("nfs"));
    }

    private static String url(Path path) {
        return path.toAbsolutePath().normalize().toString().replace('\\', '/');
    }
}
