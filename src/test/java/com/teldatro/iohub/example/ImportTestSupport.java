package com.teldatro.iohub.example;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.instream.ImportPreviewDataRequest;
import com.teldatro.iohub.sdk.model.instream.ImportPushDataRequest;
import com.teldatro.iohub.sdk.model.proto.DataExistStrategy;
import com.teldatro.iohub.sdk.model.proto.PreviewSegment;
import com.teldatro.iohub.sdk.model.proto.internal.ImportPreDefParam;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.kernel.shared.JSONAccessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Import tests' part: builds the requests control posts to the host's import endpoint (JSON through JSONAccessor,
 * the worker being the stand-in), and reads what the stand-in received for a task.
 */
abstract class ImportTestSupport extends StandInSupport {

    /**
     * Fixed session JSON sent with every request: user id 7 in group 3.
     */
    static final String SESSION = "{\"userInfo\":{\"userId\":7,\"userName\":\"alice\",\"groupId\":3}}";

    @Autowired
    private TestRestTemplate restTemplate;

    /**
     * Posts body to /feign/iohub-job/processing/import + path; the answer read as type.
     */
    <T> T post(String path, Object body, Class<T> type) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        final String answer = restTemplate.postForObject("/feign/iohub-job/processing/import" + path,
                new HttpEntity<>(JSONAccessor.impl().format(body), headers), String.class);
        return JSONAccessor.impl().read(answer, type);
    }

    /**
     * LinkedHashMap keeps name before qty, the order the segment header declares; either value may
     * be null.
     */
    static Map<String, Object> row(Object name, Object qty) {
        final Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("qty", qty);
        return row;
    }

    /**
     * A parsed segment with the columns name and qty.
     */
    @SafeVarargs
    static SegmentImpl segment(String name, Map<String, Object>... rows) {
        final SegmentImpl segment = new SegmentImpl();
        segment.setName(name);
        // The header gets name, then qty, each with the values its two lambdas return, and is
        // committed before the rows are appended.
        segment.getHeader().upset(null, "name", path -> 20, path -> "Name");
        segment.getHeader().upset(null, "qty", path -> 10, path -> "Qty");
        segment.commit();
        segment.getRowList().addAll(Arrays.asList(rows));
        return segment;
    }

    /**
     * args may be null, as for the slow flow; the job meta carries the same uri as the request.
     */
    static ImportPushDataRequest push(long taskId, String uri, String args, SegmentImpl... segments) {
        final ImportPushDataRequest request = new ImportPushDataRequest();
        request.setTaskId(taskId);
        request.setUri(uri);
        request.setArgs(args);
        request.setSession(SESSION);
        request.setPreDefParam(preDefParam());
        request.setJobMeta(jobMeta(uri));
        request.setWorker(worker());
        request.setSegmentList(Arrays.asList(segments));
        return request;
    }

    /**
     * The uri is always /example/import with qtyColumn qty and data snapshot 1; the preview
     * snapshot is the caller's, and the endpoint refuses 0.
     */
    static ImportPreviewDataRequest preview(long taskId, String sessionId, long previewSnapshot,
                                            List<PreviewSegment> segments) {
        final ImportPreviewDataRequest request = new ImportPreviewDataRequest();
        request.setTaskId(taskId);
        request.setUri("/example/import");
        request.setArgs("{\"qtyColumn\":\"qty\"}");
        request.setSession(SESSION);
        request.setPreDefParam(preDefParam());
        request.setJobMeta(jobMeta("/example/import"));
        request.setWorker(worker());
        request.setSessionId(sessionId);
        request.setDataSnapshot(1);
        request.setPreviewSnapshot(previewSnapshot);
        request.setPreviewSegmentList(segments);
        return request;
    }

    /**
     * Gives the stand-in worker a session of one sheet (name, qty) with these rows, cut into blocks of
     * blockRowCount rows; its segments as a preview request lists them.
     */
    @SafeVarargs
    static List<PreviewSegment> previewSession(String sessionId, int blockRowCount, Map<String, Object>... rows)
            throws IOException {
        final ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            final Sheet sheet = workbook.createSheet("fruits");
            final Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("name");
            header.createCell(1).setCellValue("qty");
            // Data row i goes to sheet row i+1 below the header. Values pass through
            // String.valueOf, so numbers become text and a null becomes the text null.
            for (int i = 0; i < rows.length; i++) {
                final Row row = sheet.createRow(i + 1);
                row.createCell(0).setCellValue(String.valueOf(rows[i].get("name")));
                row.createCell(1).setCellValue(String.valueOf(rows[i].get("qty")));
            }
            workbook.write(xlsx);
        }
        final MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("sessionId", sessionId);
        parts.add("blockRowCount", String.valueOf(blockRowCount));
        // The getFilename override gives the part a file name, which ByteArrayResource does not
        // supply by itself.
        parts.add("file", new ByteArrayResource(xlsx.toByteArray()) {
            @Override
            public String getFilename() {
                return "fruits.xlsx";
            }
        });
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // A plain RestTemplate with an absolute URL posts to the worker's
        // /iohub-work/preview/session on port(). The answer is parsed as a PreviewSegment array
        // and wrapped by Arrays.asList, so the list has a fixed size.
        final String answer = new RestTemplate().postForObject("http://127.0.0.1:" + port() + "/iohub-work/preview/session",
                new HttpEntity<>(parts, headers), String.class);
        return Arrays.asList(JSONAccessor.impl().read(answer, PreviewSegment[].class));
    }

    /**
     * The requests of that type the stand-in received for the task, in order.
     */
    static <T> List<T> received(long taskId, Class<T> type) {
        // Streams the received list while holding its monitor. toList returns a copy that cannot
        // be changed.
        synchronized (tasks().task(taskId).getReceived()) {
            return tasks().task(taskId).getReceived().stream().filter(type::isInstance).map(type::cast).toList();
        }
    }

    /**
     * The first request of that type the stand-in receives for the task, waiting up to 15 seconds.
     */
    static <T> T await(long taskId, Class<T> type) {
        // Gives null while no request of that type has arrived, which keeps awaitThat polling.
        return awaitThat(() -> received(taskId, type).stream().findFirst().orElse(null));
    }

    /**
     * The first non-null value of what, asked every 100 ms for up to 15 seconds.
     */
    static <T> T awaitThat(Supplier<T> what) {
        // Deadline loop that asks every 100 ms. An interrupt restores the thread's flag and stops
        // waiting; a timeout and an interrupt both end in the AssertionError.
        final long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            final T value = what.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("not seen within 15 seconds");
    }

    private static ImportPreDefParam preDefParam() {
        final ImportPreDefParam preDefParam = new ImportPreDefParam();
        // DataExistStrategy NONE is used for every request built here.
        preDefParam.setDataExistStrategy(DataExistStrategy.NONE);
        return preDefParam;
    }

    private static JobMeta jobMeta(String uri) {
        final JobMeta jobMeta = new JobMeta();
        jobMeta.setUri(uri);
        return jobMeta;
    }

    private static AppNode worker() {
        final AppNode worker = new AppNode();
        worker.setApp("iohub-work");
        worker.setNode("standin");
        worker.setIp("127.0.0.1");
        worker.setPort(port());
        worker.setServletPath("iohub-work");
        return worker;
    }
}
