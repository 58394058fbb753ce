package com.teldatro.iohub.example;

import com.sun.net.httpserver.HttpServer;
import com.teldatro.iohub.sdk.client.IOHubClientConfig;
import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.TaskCancelResponse;
import com.teldatro.iohub.sdk.model.TaskCaptureResponse;
import com.teldatro.iohub.sdk.model.TaskStackGetResponse;
import com.teldatro.iohub.sdk.model.TaskSubmitRequest;
import com.teldatro.iohub.sdk.model.TaskSubmitResponse;
import com.teldatro.iohub.sdk.model.outstream.ExportPushCommitRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushDataRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushStartRequest;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The export job through the real endpoint, the example flow and both stores, against the stand-in worker;
 * cancel, getStack and capture on a running task; and the submit's refusals.
 */
class ExportJobTest extends StandInSupport {

    /**
     * Base path of the processing endpoint; post appends /submit, /cancel, /getStack or /capture
     * to it.
     */
    private static final String PROCESSING = "/feign/iohub-job/processing";

    /**
     * Client for the host's endpoint; only post uses it.
     */
    @Autowired
    private TestRestTemplate restTemplate;

    /**
     * Supplies nfsPath, the root under which the nfs case looks for the client's local export
     * files.
     */
    @Autowired
    private IOHubClientConfig ioHubClientConfig;

    @Test
    void submittedTaskEndsAsTheFlowsRowsInTheWorkersXlsx() throws Exception {
        // Runs the same export twice. With nfs off, segments are expected as ExportPushDataRequest
        // pushes; with nfs on, none are pushed and the files are compared instead.
        for (boolean nfs : new boolean[]{false, true}) {
            // Distinct task ids keep the two runs' task records and work directories apart: 5101
            // without nfs, 5102 with it.
            final long taskId = nfs ? 5102 : 5101;
            // The args ask the example flow for four rows with prefix item; the rows asserted
            // below follow (n, item-n, 10*n), e.g. row 3 is 3, item-3, 30.
            final TaskSubmitResponse response = submit(request(taskId, "/example/export", "{\"count\":4,\"prefix\":\"item\"}", nfs, port()));
            assertThat(response.isSubmitted()).as("submitted, nfs=" + nfs).isTrue();
            assertThat(response.getExportTaskId()).isNotNull();

            // The .xlsx is read only after the task record is marked finished.
            waitFor(() -> tasks().task(taskId).isFinished());
            assertThat(xlsxRows(taskId)).containsExactly(
                    List.of("no", "name", "qty"),
                    List.of("1", "item-1", "10"),
                    List.of("2", "item-2", "20"),
                    List.of("3", "item-3", "30"),
                    List.of("4", "item-4", "40"));
            // The logs are copied into a new list before streaming, so the check reads a snapshot;
            // the wait holds until some line contains completed.
            waitFor(() -> new ArrayList<>(tasks().task(taskId).getLogs()).stream().anyMatch(line -> line.contains("completed")));

            // Data pushes are expected exactly when nfs is off: true for 5101, false for 5102.
            final boolean pushedSegments = tasks().task(taskId).getReceived().stream().anyMatch(r -> r instanceof ExportPushDataRequest);
            assertThat(pushedSegments).isEqualTo(!nfs);
            if (nfs) {
                // Local copy path is nfsPath/client-<node UUID_STR>/export/<taskId>, e.g.
                // .../export/5102 for the nfs run.
                final Path local = Paths.get(ioHubClientConfig.nfsPath(), "client-" + ClientNode.UUID_STR, "export", String.valueOf(taskId));
                for (String file : List.of("segment-0.rows", "file-io.json")) {
                    final Path received = find(dataDir().resolve("work").resolve(String.valueOf(taskId)), file);
                    // Files.mismatch returns -1 only when both files have the same bytes, so each
                    // file must match the worker's copy exactly.
                    assertThat(Files.mismatch(local.resolve(file), received)).as(file).isEqualTo(-1L);
                }
            }
        }
    }

    @Test
    void runningTaskIsCapturedInspectedAndCancelled() throws Exception {
        final long taskId = 5111;
        // The slow export flow keeps the task running while capture, getStack and cancel are
        // posted.
        assertThat(submit(request(taskId, "/test/export/slow", "{}", false, port())).isSubmitted()).isTrue();

        // Capture is retried until the task is found and has data, since a row may not exist yet
        // when submit returns.
        waitFor(() -> {
            final TaskCaptureResponse capture = post("/capture", Map.of("taskId", taskId, "n", 5), TaskCaptureResponse.class);
            return capture.isFound() && capture.getData() != null && !capture.getData().isEmpty();
        });
        final TaskCaptureResponse capture = post("/capture", Map.of("taskId", taskId, "n", 5), TaskCaptureResponse.class);
        // Segment s0 of the capture is expected to hold just the row with no 0.
        assertThat(capture.getData().get("s0")).containsExactly(Map.of("no", 0));

        final TaskStackGetResponse stack = post("/getStack", Map.of("taskId", taskId), TaskStackGetResponse.class);
        assertThat(stack.isFound()).isTrue();
        // The task is expected on a thread whose name starts with iohub-export-io, with
        // SlowExportFlow in its stack.
        assertThat(stack.getThread()).startsWith("iohub-export-io");
        assertThat(stack.getStackList()).anyMatch(line -> line.contains("SlowExportFlow"));

        final TaskCancelResponse cancel = post("/cancel", Map.of("taskId", taskId), TaskCancelResponse.class);
        assertThat(cancel.isFound()).isTrue();
        assertThat(cancel.isSuccess()).isTrue();
        // Cancel is taken as finished once getStack answers cannot find task; only then is it
        // checked that no data push or commit reached the worker.
        waitFor(() -> "cannot find task".equals(post("/getStack", Map.of("taskId", taskId), TaskStackGetResponse.class).getDesc()));
        assertThat(tasks().task(taskId).getReceived())
                .noneMatch(r -> r instanceof ExportPushDataRequest || r instanceof ExportPushCommitRequest);

        // An id that no test submits shows the not-found answer of each of the three calls.
        final Map<String, Long> unknown = Map.of("taskId", 987654321L);
        assertThat(post("/cancel", unknown, TaskCancelResponse.class).getDesc()).isEqualTo("cannot find task");
        assertThat(post("/getStack", unknown, TaskStackGetResponse.class).getDesc()).isEqualTo("cannot find task");
        assertThat(post("/capture", unknown, TaskCaptureResponse.class).getDesc()).isEqualTo("cannot find task");
    }

    /**
     * Each refusal answers not submitted: a task control locked to another node, args the flow refuses, a worker
     * that refuses the start, a worker that gives no export record id. A refused task may be submitted again.
     */
    @Test
    void refusedLockArgsStartAndRecord() throws Exception {
        // The same valid args are used for each refusal case, so only the refused condition
        // differs.
        final String args = "{\"count\":1,\"prefix\":\"a\"}";
        // Locking task 5201 to another node makes its submit refuse, and no start request may
        // reach the worker.
        tasks().task(5201).setLockNode("another-node");
        assertThat(submit(request(5201, "/example/export", args, false, port())).isSubmitted()).isFalse();
        assertThat(tasks().task(5201).getReceived()).noneMatch(r -> r instanceof ExportPushStartRequest);

        // A count of 0 is refused by the flow with the message checked below. The same task id
        // then submits with valid args.
        final TaskSubmitResponse refusedArgs = submit(request(5202, "/example/export", "{\"count\":0}", false, port()));
        assertThat(refusedArgs.isSubmitted()).isFalse();
        assertThat(refusedArgs.getDesc()).contains("args need a count above 0");
        assertThat(submit(request(5202, "/example/export", args, false, port())).isSubmitted()).isTrue();

        // A worker that refuses the start of task 5203 and creates records without an id.
        final HttpServer worker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers every request under /iohub-work/export/. A start whose body contains
        // 5203 gets success false with desc busy; any other request gets only success true.
        worker.createContext("/iohub-work/export/", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String answer = exchange.getRequestURI().getPath().endsWith("/start") && body.contains("5203")
                    ? "{\"success\":false,\"desc\":\"busy\"}" : "{\"success\":true}";
            final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which must be sent before the body is
            // written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        worker.start();
        try {
            // Port 0 at create lets the system pick a free port, read back here after start.
            final int workerPort = worker.getAddress().getPort();
            final TaskSubmitResponse refusedStart = submit(request(5203, "/example/export", args, false, workerPort));
            assertThat(refusedStart.isSubmitted()).isFalse();
            // The refusal desc is expected as resource limit, a comma, then the worker's desc
            // busy.
            assertThat(refusedStart.getDesc()).isEqualTo("resource limit,busy");
            // Resubmitting 5203 to the worker at port() succeeds after the refusal.
            assertThat(submit(request(5203, "/example/export", args, false, port())).isSubmitted()).isTrue();

            // For 5204 this worker accepts the start, but its answers carry no id, so the submit
            // fails with cannot create exportRecord.
            final TaskSubmitResponse noRecordId = submit(request(5204, "/example/export", args, false, workerPort));
            assertThat(noRecordId.isSubmitted()).isFalse();
            assertThat(noRecordId.getDesc()).isEqualTo("cannot create exportRecord");
        } finally {
            // In finally, so the server is stopped even when an assertion fails; delay 0 stops it
            // at once.
            worker.stop(0);
        }
    }

    private static TaskSubmitRequest request(long taskId, String uri, String args, boolean nfs, int workerPort) {
        final JobMeta jobMeta = new JobMeta();
        jobMeta.setNfs(nfs);
        jobMeta.setSegmentCount(1);
        final AppNode worker = new AppNode();
        worker.setApp("iohub-work");
        worker.setNode("stand-in");
        worker.setIp("127.0.0.1");
        worker.setPort(workerPort);
        worker.setServletPath("iohub-work");
        final TaskSubmitRequest request = new TaskSubmitRequest();
        request.setTaskId(taskId);
        request.setUri(uri);
        request.setArgs(args);
        request.setJobMeta(jobMeta);
        request.setWorker(worker);
        return request;
    }

    TaskSubmitResponse submit(TaskSubmitRequest request) {
        return post("/submit", request, TaskSubmitResponse.class);
    }

    <T> T post(String path, Object body, Class<T> type) {
        // The body is serialized by JSONAccessor and the answer is taken as a String and parsed by
        // it too, so both directions use the same JSON mapping.
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        final String answer = restTemplate.postForObject(PROCESSING + path,
                new HttpEntity<>(JSONAccessor.impl().format(body), headers), String.class);
        return JSONAccessor.impl().read(answer, type);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times with 100 ms sleeps, about 30 s.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // Checks the condition once more after the loop, so a condition that never held fails with
        // this message.
        assertThat(condition.getAsBoolean()).as("condition reached in 30 s").isTrue();
    }

    /**
     * The first sheet of the task's .xlsx at the stand-in, as text.
     */
    static List<List<String>> xlsxRows(long taskId) throws Exception {
        // Looks the file up by name, export-<taskId>.xlsx, anywhere below dataDir()/work/<taskId>.
        return xlsxRows(find(dataDir().resolve("work").resolve(String.valueOf(taskId)), "export-" + taskId + ".xlsx"));
    }

    static Path find(Path dir, String fileName) throws Exception {
        // Files.walk searches dir recursively and its stream is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(dir)) {
            // Returns the first path whose file name matches; orElseThrow throws
            // NoSuchElementException when none does.
            return files.filter(p -> p.getFileName().toString().equals(fileName)).findFirst().orElseThrow();
        }
    }
}
