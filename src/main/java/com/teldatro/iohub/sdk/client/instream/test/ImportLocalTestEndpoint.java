/*
 * Runs an import end to end for local testing. The uploaded workbook is saved to disk, a work
 * service parses it into segments of rows, and the import flow chosen by URI reads those rows
 * through a DataRowStream built here. submit resolves the flow and session and starts the task
 * remotely. It then either executes the flow directly and sends the collected reply model back for
 * rendering, or hands off to doPreview0. doPreview0 runs the flow twice: a preview pass writes
 * rows into an in-memory store, and an execute pass imports the stored rows and merges its per-row
 * replies into a sheet that is rendered to Excel.
 */
package com.teldatro.iohub.sdk.client.instream.test;

import com.teldatro.iohub.sdk.client.Client2ControlTransport;
import com.teldatro.iohub.sdk.client.Client2WorkRestClient;
import com.teldatro.iohub.sdk.client.ClientNodeProvider;
import com.teldatro.iohub.sdk.client.IOHubClientActive;
import com.teldatro.iohub.sdk.client.IOHubClientConfig;
import com.teldatro.iohub.sdk.client.instream.ImportEndpoint;
import com.teldatro.iohub.sdk.client.instream.JobInTaskFlow;
import com.teldatro.iohub.sdk.client.instream.JobInTaskFlowProvider;
import com.teldatro.iohub.sdk.client.outstream.RenderJob;
import com.teldatro.iohub.sdk.client.outstream.RenderJobManager;
import com.teldatro.iohub.sdk.client.outstream.RequestParamBody;
import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.instream.ImportPushDataRequest;
import com.teldatro.iohub.sdk.model.instream.ImportReplyRequest;
import com.teldatro.iohub.sdk.model.proto.DataExistStrategy;
import com.teldatro.iohub.sdk.model.proto.ImportPreDefConf;
import com.teldatro.iohub.sdk.model.proto.LimitLogger;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.iohub.sdk.model.proto.internal.ImportPreDefConfImpl;
import com.teldatro.iohub.sdk.model.proto.internal.InMemoryOutStore;
import com.teldatro.iohub.sdk.model.proto.internal.ReplyModel;
import com.teldatro.iohub.sdk.model.proto.internal.ReplyRowModel;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.iohub.sdk.model.test.ImportStartResponse;
import com.teldatro.iohub.sdk.model.test.ReplyRenderResponse;
import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.stream.Stream;
import com.teldatro.module.shared.BaseResult;
import com.teldatro.module.shared.Session;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * Beans are injected by Spring. Each request builds its own REST client, streams and reply state,
 * so no request data is kept on the controller instance.
 */
@IOHubClientActive
@RestController(value = "com.teldatro.iohub.sdk.client.instream.test.ImportLocalTestEndpoint")
@RequestMapping(value = "/feign/iohub-job/processing/only-test/import")
public class ImportLocalTestEndpoint {

    private static final Logger log = LoggerFactory.getLogger(ImportLocalTestEndpoint.class);

    /**
     * Work service host and port, read from configuration once when the controller is created; the
     * second argument of each call is the fallback used when the key is unset.
     */
    final String workIp = Config.ConfigPriority.option()
            .getString("iohub.client.io.work.ip", "203.0.113.10");
    final int workPort = Config.ConfigPriority.option()
            .getInt("iohub.client.io.work.port", 13950);

    @Autowired
    private Client2ControlTransport client2ControlTransport;

    /**
     * Supplies the base directory that write2LocalFile saves uploads under.
     */
    @Autowired
    private IOHubClientConfig ioHubClientConfig;


    /**
     * Maps an import URI to its flow implementation; submit falls back to a fixed test flow URI
     * when the requested one has no match.
     */
    @Autowired
    private JobInTaskFlowProvider jobInTaskFlowProvider;

    @Autowired
    private ClientNodeProvider clientNodeProvider;

    /**
     * Expects a form bound to ImportTaskVo with the flow URI, optional params, a DataExistStrategy
     * constant name and the uploaded file. The token header is used only when no session is bound
     * to the current request. Most problems before the flow runs come back as BaseResult.error
     * with a message. A failed file save and an unknown strategy name are thrown instead.
     */
    @RequestMapping(value = "/submit")
    @SuppressWarnings("all")
    public BaseResult<?> submit(ImportTaskVo importTaskVo
            , @RequestHeader(value = "ovo-authorization", required = false)
                                String token) {
        String uri = importTaskVo.getUri();
        String args = importTaskVo.getParams();
        // The file is saved before any task id exists, so every upload lands in a directory named
        // 0 under the timestamped folder.
        long jobTaskId = 0L;
        String localFile =
                write2LocalFile(jobTaskId, importTaskVo);
        // Per-request client for the work service: reads time out after 45 seconds and connects
        // after 15 seconds. Putting a UTF-8 string converter at index 0 makes it win over the
        // default converters for String bodies.
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setReadTimeout(45000);
        factory.setConnectTimeout(15000);
        RestTemplate restTemplate = new RestTemplate(factory);
        restTemplate.getMessageConverters()
                .add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
        // Target node for the REST client: the configured host and port, with the iohub-work
        // servlet path.
        AppNode appNode = new AppNode();
        appNode.setIp(workIp);
        appNode.setPort(workPort);
        appNode.setServletPath("iohub-work");

        Client2WorkRestClient client2WorkRestClient = new Client2WorkRestClient(appNode, restTemplate);

        // An unknown URI falls back to the generic test flow, so any URI can be tried; the request
        // fails only when that fallback is also missing.
        JobInTaskFlow<RequestParamBody> jobInTaskFlow = jobInTaskFlowProvider.find(uri);
        if (jobInTaskFlow == null) {
            jobInTaskFlow = jobInTaskFlowProvider.find("/iohub-test/import/testAnyImport");
            if (jobInTaskFlow == null) {
                return BaseResult.error(null, "cannot find spring bean: " + uri);
            } else {
                log.info("found flow impl: " + jobInTaskFlow.getClass()
                        .getName());
            }
        }
        // prepared() runs before the session and request parameters are resolved, so it gets
        // neither of them.
        jobInTaskFlow.prepared();
        // A session already bound to the current thread wins. The token is sent to the work
        // service for parsing only when no session is bound and a non-empty token arrived.
        Session si = Session.getOrCreate()
                .get();
        if (si == null && Util.isNotEmpty(token)) {
            si = client2WorkRestClient.parseSessionOnlyForTest(token);
        }
        if (si == null) {
            log.error("cannot parse session , invalid token ???");
            return BaseResult.error(null, "cannot parse session , invalid token ???: " + token);
        }
        // Empty params skip parsing, so the flow then sees a null request body both here and
        // through ImportConf.requestParam().
        RequestParamBody requestParamBody =
                Util.isEmpty(args) ? null : jobInTaskFlow.requestParamBody(args, si);


        jobInTaskFlow.importTaskInfoProvider(requestParamBody, si);

        // The work service creates the task and returns its id and job metadata. A null or
        // unsuccessful response ends the request with the response printed as JSON.
        ImportStartResponse importStartResponse = client2WorkRestClient.startImportForTest(uri);
        if (importStartResponse == null || !importStartResponse.isSuccess()) {
            log.error("cannot start import task: " + JSONAccessor.impl()
                    .format(importStartResponse));
            return BaseResult.error(null, "cannot start import task: " + JSONAccessor.impl()
                    .format(importStartResponse));
        }
        // taskId ties the parse call below to the task just started; jobMeta decides the preview
        // branch.
        long taskId = importStartResponse.getTaskId();
        JobMeta jobMeta = importStartResponse.getJobMeta();
        String workPath = importStartResponse.getWorkPath();

        // Parses the saved workbook into segments of row maps, using the same URI and params. A
        // null result means the file could not be parsed, and the request fails with the local
        // path in the message.
        ImportPushDataRequest importPushDataRequest =
                client2WorkRestClient.parseOnlyForTest(localFile, uri, importTaskVo.getParams(), taskId);

        if (importPushDataRequest == null) {
            log.error("cannot parse excel , invalid excel ???, local file: " + localFile);
            return BaseResult.error(null, "cannot parse excel , invalid excel ???, local file: " + localFile);
        }

        log.info("ok, successfully parsed excel , task id : " + importPushDataRequest.getTaskId());

        // Forwards the flow's limited log lines to this class's logger at info level; both
        // branches hand the same instance to their streams.
        LimitLogger limitLogger = new LimitLogger() {
            @Override
            public void log(String string) {
                log.info(string);
            }
        };

        ImportPreDefConfImpl importPreDefConf = new ImportPreDefConfImpl();
        // valueOf needs the exact enum constant name; a misspelled name throws
        // IllegalArgumentException and a null one throws NullPointerException, both before the
        // flow starts.
        importPreDefConf.setDataExistStrategy(DataExistStrategy.valueOf(importTaskVo.getDataExistStrategy()));

        // Shared by both branches: exposes the parsed request body, possibly null, and the
        // predefined config to the flow.
        JobInTaskFlow.ImportConf<RequestParamBody> importConf =
                new JobInTaskFlow.ImportConf<RequestParamBody>() {
                    @Override
                    public RequestParamBody requestParam() {
                        return requestParamBody;
                    }

                    @Override
                    public ImportPreDefConf importPreDefConf() {
                        return importPreDefConf;
                    }
                };

        // Preview tasks take the two-pass route in doPreview0 and never reach the reply call at
        // the end of this method.
        boolean preview = jobMeta.isPreview();
        if (preview) {
            log.info("to do preview flow: " + taskId);
            return doPreview0(si, importPushDataRequest, limitLogger, importConf, jobInTaskFlow);
        }

        // Reply state written by importContext. The counters live on replyModel, with one row
        // model per distinct segment:fromRow:toRow key, so repeat reports for the same range
        // update a single entry.
        ReplyModel replyModel = new ReplyModel();
        Map<String, ReplyRowModel> replyModelIndex = new HashMap<>();
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        JobInTaskFlow.ImportContext importContext = new JobInTaskFlow.ImportContext() {

            @Override
            public void cancel() {
                cancelled.set(true);
            }

            // Synchronized so concurrent reports cannot corrupt the HashMap index or lose counter
            // increments. Counters rise on every call, including repeats. For example, two FAIL
            // reports for segment 0, rows 3 to 3, give errorCount 2 but only one row entry, whose
            // result is the last one reported.
            @Override
            public synchronized void replyWithSegment(int segment, int fromRow, int toRow, String desc
                    , JobInTaskFlow.Result result) {
                if (result == JobInTaskFlow.Result.EXISTS) {
                    replyModel.setRepeatCount(replyModel.getRepeatCount() + 1);
                } else if (result == JobInTaskFlow.Result.SUCCESS) {
                    replyModel.setSuccessCount(replyModel.getSuccessCount() + 1);
                } else if (result == JobInTaskFlow.Result.FAIL) {
                    replyModel.setErrorCount(replyModel.getErrorCount() + 1);
                }
                String key = segment + ":" + fromRow + ":" + toRow;
                ReplyRowModel rrm = replyModelIndex.get(key);
                if (rrm == null) {
                    ReplyRowModel replyRowModel = ReplyRowModel.replyWithSegment(segment, fromRow, toRow, desc, result);
                    replyModel.add(replyRowModel);
                    replyModelIndex.put(key, replyRowModel);
                } else {
                    // A repeat report overwrites the result even when the description list is
                    // full. Descriptions are appended until the list already holds more than 100
                    // entries: at exactly 100 one more is added, at 101 nothing is.
                    rrm.setResult(result.name());
                    if (rrm.getDescList()
                            .size() > 100) {
                        return;
                    }
                    rrm.getDescList()
                            .add(desc);
                }
            }
        };

        // Totals are fixed here from the parsed segments. rowCount includes blank rows that
        // subscribe later skips; for example, segments of 5 and 3 rows give 8 even if two of them
        // are blank.
        List<SegmentImpl> segmentList = importPushDataRequest.getSegmentList();
        int segmentCount = segmentList.size();
        int rowCount = 0;
        for (SegmentImpl segment : segmentList) {
            rowCount += segment.size();
        }
        // Copies that can be captured by the anonymous stream, since rowCount and si are
        // reassigned above.
        final int finalRowCount = rowCount;
        final Session finalSi = si;
        JobInTaskFlow.DataRowStream<RequestParamBody> dataRowStream =
                new JobInTaskFlow.DataRowStream<RequestParamBody>() {

                    final Long jobTaskId = taskId;
                    // Guards subscribe: it starts true and is set false only after a pass over all
                    // segments completes. reset() in this stream clears the cancel flag and leaves
                    // this guard as it is.
                    final AtomicBoolean reset = new AtomicBoolean(true);

                    // Returns this same instance after clearing the cancel flag that
                    // importContext.cancel() sets.
                    @Override
                    public JobInTaskFlow.DataRowStream<RequestParamBody> reset() {
                        cancelled.set(false);
                        return this;
                    }

                    // Records the flow's overall outcome on the reply model: status 1 for success,
                    // or -1 plus the message for failure. Any other value leaves the status
                    // unchanged.
                    @Override
                    public void mark(JobInTaskFlow.StreamProcessResult streamProcessResult, String msg) {
                        if (streamProcessResult == JobInTaskFlow.StreamProcessResult.SUCCESS) {
                            replyModel.setStatus(1);
                        } else if (streamProcessResult == JobInTaskFlow.StreamProcessResult.FAIL) {
                            replyModel.setStatus(-1);
                            replyModel.setFailMsg(msg);
                        }
                    }

                    @Override
                    public LimitLogger limitLogger() {
                        return limitLogger;
                    }

                    @Override
                    public Long jobTaskId() {
                        return jobTaskId;
                    }


                    // Pushes rows to the listener segment by segment, in list order, on the
                    // calling thread. Cancellation is checked before each segment and before each
                    // row. A cancel issued inside onRow therefore stops the walk at the next row,
                    // and the method returns without clearing the guard.
                    @Override
                    public void subscribe(JobInTaskFlow.DataRowListener dataRowListener) {
                        if (!reset.get()) {
                            throw new IllegalStateException("need reset stream before subscribe it.");
                        }
                        for (int segmentIndex = 0; segmentIndex < segmentList.size(); segmentIndex++) {
                            if (cancelled.get()) {
                                Stream.from("cancel the import flow, segment: " + segmentIndex)
                                        .subscribe(s -> log.info(s));
                                return;
                            }
                            Segment segment = segmentList.get(segmentIndex);
                            // Header cells are indexed by a top-down scan in two ways. By path, a
                            // later cell with the same path replaces an earlier one. By position,
                            // cells are kept in scan order.
                            Map<String, Segment.Header.Cell> headerCellMap = new HashMap<>();
                            List<Segment.Header.Cell> headerCellList = new ArrayList<>();
                            segment.header()
                                    .scanUp2Down(new Segment.Header.Scan() {
                                        @Override
                                        public void scan(Segment.Header.Cell cell) {
                                            headerCellMap.put(cell.path(), cell);
                                            headerCellList.add(cell);
                                        }
                                    });

                            JobInTaskFlow.HeaderLookup headerLookup = new JobInTaskFlow.HeaderLookup() {
                                @Override
                                public Segment.Header.Cell lookup(String path) {
                                    return headerCellMap.get(path);
                                }

                                @Override
                                public Segment.Header header() {
                                    return segment.header();
                                }

                                @Override
                                public Segment.Header.Cell lookup(int index) {
                                    // Position follows the scan order above; an index outside it
                                    // throws IndexOutOfBoundsException.
                                    return headerCellList.get(index);
                                }
                            };

                            // Row maps are handed to the listener as they are, not copied here.
                            List<Map<String, Object>> mapList = segment.rowList();

                            for (int rowIndex = 0; rowIndex < mapList.size(); rowIndex++) {
                                if (cancelled.get()) {
                                    Stream.from("cancel the import flow, segment: " + segmentIndex)
                                            .subscribe(s -> log.info(s));
                                    return;
                                }
                                Map<String, Object> data = mapList.get(rowIndex);
                                // Values are cast to String, so a row must hold only strings or
                                // nulls. A row whose every value fails Util.isNotEmpty is skipped,
                                // and so is an empty map. Skipped rows still use up their index:
                                // after a blank row 0, the next row is still reported as rowNum 1.
                                boolean allEmpty = true;
                                for (Object v : data.values()) {
                                    if (Util.isNotEmpty((String) v)) {
                                        allEmpty = false;
                                        break;
                                    }
                                }
                                if (allEmpty) {
                                    continue;
                                }
                                // Each row carries its segment index, its position in that
                                // segment's row list, the data map and the header lookup built for
                                // its segment.
                                JobInTaskFlow.DataRowImpl dataRow = new JobInTaskFlow.DataRowImpl();
                                dataRow.setSegment(segmentIndex);
                                dataRow.setRowNum(rowIndex);
                                dataRow.setData(data);
                                dataRow.setHeaderLookup(headerLookup);
                                // The direct import path gives rows a writer that does not support
                                // previews, unlike the preview pass in doPreview0.
                                dataRow.setPreviewWriter(new ImportEndpoint.NotSupportedPreviewWriterImpl());
                                dataRowListener.onRow(dataRow, importContext);
                            }
                        }
                        reset.set(false);
                    }

                    @Override
                    public int segmentCount() {
                        return segmentCount;
                    }

                    @Override
                    public long rowCount() {
                        return finalRowCount;
                    }

                    // Counts the raw rows of one segment, blanks included; an index outside the
                    // list throws.
                    @Override
                    public long rowCount(int segment) {
                        return segmentList.get(segment)
                                .size();
                    }

                    @Override
                    public Session session() {
                        return finalSi;
                    }

                    @Override
                    public JobInTaskFlow.ImportConf<RequestParamBody> importConf() {
                        return importConf;
                    }
                };

        // execute drives the whole import through dataRowStream, and replyModel holds the
        // collected results once it returns.
        jobInTaskFlow.execute(dataRowStream);
        log.info("replyModel size: " + replyModel.getReplyMap()
                .size());

        // The reply carries only the task id from the parse result and the collected model; the
        // app and node fields are left null.
        ImportReplyRequest importReplyRequest = new ImportReplyRequest();
        importReplyRequest.setTaskId(importPushDataRequest.getTaskId());
        importReplyRequest.setApp(null);
        importReplyRequest.setNode(null);
        importReplyRequest.setWorkApp(null);
        importReplyRequest.setWorkNode(null);
        importReplyRequest.setReplyModel(replyModel);

        // The work service renders the reply model and returns where the result file can be
        // fetched; that URL is the success payload.
        ReplyRenderResponse importReplyResponse = client2WorkRestClient.renderReplyOnlyForTest(importReplyRequest);

        log.info("reply result: " + JSONAccessor.impl()
                .format(importReplyResponse));
        log.info("reply url: " + importReplyResponse.getUrl());
        return BaseResult.success(importReplyResponse.getUrl());
    }

    /**
     * Runs two passes over the same flow. preparePreview gets a stream whose rows carry
     * PreviewWriterImpl writers that fill an in-memory store. execute then gets a stream built
     * from that store's segments. Replies from the second pass for segment 0 are merged into an
     * error column beside the stored rows, and the sheet is rendered. The URL is returned, or null
     * when rendering does not finish within 60 seconds.
     */
    private BaseResult<String> doPreview0(Session finalSi, ImportPushDataRequest importPushDataRequest
            , LimitLogger limitLogger, JobInTaskFlow.ImportConf<RequestParamBody> importConf
            , JobInTaskFlow<RequestParamBody> jobInTaskFlow
    ) {
        // Shared by the contexts and streams of both passes; every reset() of either stream clears
        // it.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // Holds the store made by the most recent reset() of the preview stream. The second pass
        // reads whichever store is current after preparePreview returns.
        final AtomicReference<InMemoryOutStore> memoryRef = new AtomicReference<>();
        JobInTaskFlow.DataRowStream<RequestParamBody> previewDataRowStream =
                new JobInTaskFlow.DataRowStream<RequestParamBody>() {

                    final Long jobTaskId = importPushDataRequest.getTaskId();
                    // The preview pass keeps its own reply model, and only mark writes to it;
                    // nothing recorded here reaches the result.
                    final ReplyModel replyModel = new ReplyModel();
                    final List<SegmentImpl> segmentList = importPushDataRequest.getSegmentList();
                    final int segmentCount = segmentList.size();
                    final int finalRowCount;
                    final AtomicBoolean reset;

                    ImportEndpoint.PreviewContext previewContext;
                    {
                        // Runs when the stream is constructed, in textual order with the field
                        // declarations. Calling reset() at its end means the store, previewContext
                        // and importContext exist before preparePreview receives the stream.
                        int rowCount = 0;
                        for (SegmentImpl segment : segmentList) {
                            rowCount += segment.size();
                        }
                        finalRowCount = rowCount;
                        reset = new AtomicBoolean(true);
                        reset();
                    }

                    @Override
                    public JobInTaskFlow.DataRowStream<RequestParamBody> reset() {
                        cancelled.set(false);
                        // Every reset replaces the store, so rows written during an earlier pass
                        // are dropped and memoryRef points at the fresh store.
                        memoryRef.set(new InMemoryOutStore(10));
                        InMemoryOutStore memoryOutStore = memoryRef.get();
                        memoryOutStore.setLimitLogger(limitLogger);
                        this.previewContext = new ImportEndpoint.PreviewContext() {
                            // One writer per segment index, created lazily by createHeader and
                            // named test- followed by the index. A ConcurrentHashMap makes
                            // computeIfAbsent create at most one writer per index.
                            final Map<Integer, OutStore.SegmentWriter> segmentMap = new ConcurrentHashMap<>();

                            @Override
                            public void preview(int segment, int rowIndex, Segment.Header header
                                    , Map<String, Object> data) {
                                // preview expects createHeader to have made a writer for this
                                // segment already. Otherwise get returns null and the call fails.
                                // commitSegment skips a segment without one (no row previewed).
                                segmentMap.get(segment)
                                        .append(data);
                            }

                            @Override
                            public void commitSegment(int segment) {
                                OutStore.SegmentWriter segmentWriter = segmentMap.get(segment);
                                if (segmentWriter != null) {
                                    segmentWriter.commit();
                                }
                            }

                            // Returns null until createHeader has run for that segment.
                            @Override
                            public Segment.Header header(int segment) {
                                OutStore.SegmentWriter segmentWriter = segmentMap.get(segment);
                                return segmentWriter == null
                                        ? null
                                        : segmentWriter.header();
                            }

                            // Repeated calls for the same segment reuse the first writer and its
                            // header.
                            @Override
                            public Segment.Header createHeader(int segment) {
                                OutStore.SegmentWriter segmentWriter = segmentMap.computeIfAbsent(segment
                                        , integer -> memoryOutStore.createSegment("test-" + integer));
                                return segmentWriter.header();
                            }
                        };
                        // Preview replies are discarded; cancel() still stops the pass through the
                        // shared flag.
                        this.importContext = new JobInTaskFlow.ImportContext() {

                            @Override
                            public void cancel() {
                                cancelled.set(true);
                            }

                            @Override
                            public void replyWithSegment(int segment, int fromRow, int toRow, String desc
                                    , JobInTaskFlow.Result result) {
                            }
                        };
                        return this;
                    }

                    // Has no initializer, so the value assigned by reset() in the instance block
                    // above survives construction. An initializer here would run after that block
                    // and replace it.
                    JobInTaskFlow.ImportContext importContext;

                    @Override
                    public void mark(JobInTaskFlow.StreamProcessResult streamProcessResult, String msg) {
                        if (streamProcessResult == JobInTaskFlow.StreamProcessResult.SUCCESS) {
                            this.replyModel.setStatus(1);
                        } else if (streamProcessResult == JobInTaskFlow.StreamProcessResult.FAIL) {
                            this.replyModel.setStatus(-1);
                            this.replyModel.setFailMsg(msg);
                        }
                    }

                    @Override
                    public LimitLogger limitLogger() {
                        return limitLogger;
                    }

                    @Override
                    public Long jobTaskId() {
                        return jobTaskId;
                    }


                    // Walks the rows like the direct path, but each non-blank row gets a
                    // PreviewWriterImpl bound to previewContext. Rows reach the store only after
                    // onRow has returned.
                    @Override
                    public void subscribe(JobInTaskFlow.DataRowListener dataRowListener) {
                        if (!reset.get()) {
                            throw new IllegalStateException("need reset stream before subscribe it.");
                        }
                        for (int segmentIndex = 0; segmentIndex < segmentList.size(); segmentIndex++) {
                            if (cancelled.get()) {
                                Util.logLink("cancel the import flow, segment: " + segmentIndex)
                                        .log(log::info);
                                return;
                            }
                            Segment segment = segmentList.get(segmentIndex);
                            Map<String, Segment.Header.Cell> headerCellMap = new HashMap<>();
                            List<Segment.Header.Cell> headerCellList = new ArrayList<>();
                            segment.header()
                                    .scanUp2Down(new Segment.Header.Scan() {
                                        @Override
                                        public void scan(Segment.Header.Cell cell) {
                                            headerCellMap.put(cell.path(), cell);
                                            headerCellList.add(cell);
                                        }
                                    });

                            JobInTaskFlow.HeaderLookup headerLookup = new JobInTaskFlow.HeaderLookup() {
                                @Override
                                public Segment.Header.Cell lookup(String path) {
                                    return headerCellMap.get(path);
                                }

                                @Override
                                public Segment.Header header() {
                                    return segment.header();
                                }

                                @Override
                                public Segment.Header.Cell lookup(int index) {
                                    return headerCellList.get(index);
                                }
                            };

                            List<Map<String, Object>> mapList = segment.rowList();

                            for (int rowIndex = 0; rowIndex < mapList.size(); rowIndex++) {
                                if (cancelled.get()) {
                                    Util.logLink("cancel the import flow, segment: " + segmentIndex)
                                            .log(log::info);
                                    return;
                                }
                                Map<String, Object> data = mapList.get(rowIndex);
                                boolean allEmpty = true;
                                for (Object v : data.values()) {
                                    if (Util.isNotEmpty((String) v)) {
                                        allEmpty = false;
                                        break;
                                    }
                                }
                                if (allEmpty) {
                                    continue;
                                }
                                JobInTaskFlow.DataRowImpl dataRow = new JobInTaskFlow.DataRowImpl();
                                dataRow.setSegment(segmentIndex);
                                dataRow.setRowNum(rowIndex);
                                dataRow.setData(data);
                                dataRow.setHeaderLookup(headerLookup);
                                ImportEndpoint.PreviewWriterImpl pw = new ImportEndpoint.PreviewWriterImpl(previewContext, dataRow);
                                dataRow.setPreviewWriter(pw);
                                dataRowListener.onRow(dataRow, importContext);
                                // Appends the writer's header and data as they stand after the
                                // listener has handled the row.
                                previewContext.preview(segmentIndex, rowIndex, pw.header(), pw.getData());
                            }
                            // A cancel returns before this line, leaving the segment in progress
                            // uncommitted in the store.
                            previewContext.commitSegment(segmentIndex);
                        }
                        reset.set(false);
                    }

                    @Override
                    public int segmentCount() {
                        return segmentCount;
                    }

                    @Override
                    public long rowCount() {
                        return finalRowCount;
                    }

                    @Override
                    public long rowCount(int segment) {
                        return segmentList.get(segment)
                                .size();
                    }

                    @Override
                    public Session session() {
                        return finalSi;
                    }

                    @Override
                    public JobInTaskFlow.ImportConf<RequestParamBody> importConf() {
                        return importConf;
                    }
                };

        // When this returns, memoryRef holds the store that the preview stream's last reset
        // created and its passes filled.
        jobInTaskFlow.preparePreview(previewDataRowStream);

        log.info(" preparePreview ok , process preview data later");

        // the rows written by the preview pass are imported in a second pass
        InMemoryOutStore memoryOutStore = memoryRef.get();

        ReplyModel replyModel = new ReplyModel();
        // Second-pass reply collector. Unlike the one in submit, its counters and replyCallCount
        // rise only on the first report for a segment:fromRow:toRow key. For example, SUCCESS then
        // FAIL for segment 0, rows 2 to 2, leaves successCount 1, errorCount 0 and the row's
        // result set to FAIL.
        JobInTaskFlow.ImportContext importContext = new JobInTaskFlow.ImportContext() {

            final Map<String, ReplyRowModel> replyModelIndex = new HashMap<>();

            @Override
            public void cancel() {
                cancelled.set(true);
            }

            @Override
            public synchronized void replyWithSegment(int segment, int fromRow, int toRow
                    , String desc, JobInTaskFlow.Result result) {
                String key = segment + ":" + fromRow + ":" + toRow;
                ReplyRowModel rrm = replyModelIndex.get(key);
                if (rrm == null) {
                    replyModel.setReplyCallCount(replyModel.getReplyCallCount() + 1);

                    if (result == JobInTaskFlow.Result.EXISTS) {
                        replyModel.setRepeatCount(replyModel.getRepeatCount() + 1);
                    } else if (result == JobInTaskFlow.Result.SUCCESS) {
                        replyModel.setSuccessCount(replyModel.getSuccessCount() + 1);
                    } else if (result == JobInTaskFlow.Result.FAIL) {
                        replyModel.setErrorCount(replyModel.getErrorCount() + 1);
                    }

                    ReplyRowModel replyRowModel = ReplyRowModel.replyWithSegment(segment, fromRow, toRow, desc, result);
                    replyModel.add(replyRowModel);
                    replyModelIndex.put(key, replyRowModel);
                } else {
                    // The result is overwritten before the cap check, and descriptions stop being
                    // added once the list holds more than 100.
                    rrm.setResult(result.name());
                    if (rrm.getDescList()
                            .size() > 100) {
                        return;
                    }
                    rrm.getDescList()
                            .add(desc);
                }
            }
        };

        JobInTaskFlow.DataRowStream<RequestParamBody> dataRowStream =
                new JobInTaskFlow.DataRowStream<RequestParamBody>() {

                    final Long jobTaskId = importPushDataRequest.getTaskId();
                    // Built from the preview store, so segment indexes here are positions in
                    // sdList(). Row indexes are positions among the stored rows, not in the
                    // uploaded file.
                    final List<SegmentImpl> segmentList;
                    final int segmentCount;
                    final int finalRowCount;
                    final AtomicBoolean reset;

                    {
                        // Each stored segment is cast to SegmentImpl, so the store must hand back
                        // that type; an empty meta is replaced with a new empty map.
                        segmentList = new ArrayList<>();
                        for (Segment.SD sd : memoryOutStore.sdList()) {
                            Segment segment = memoryOutStore.segment(sd);
                            segmentList.add((SegmentImpl) segment);
                            if (Util.isEmpty(segment.meta())) {
                                ((SegmentImpl) segment).setMeta(new HashMap<>());
                            }
                        }
                        segmentCount = segmentList.size();
                        int rowCount = 0;
                        for (SegmentImpl segment : segmentList) {
                            rowCount += segment.size();
                        }
                        finalRowCount = rowCount;
                        reset = new AtomicBoolean(true);
                    }

                    // Only clears the cancel flag; the segment list and counts stay fixed from
                    // construction.
                    @Override
                    public JobInTaskFlow.DataRowStream<RequestParamBody> reset() {
                        cancelled.set(false);
                        return this;
                    }

                    @Override
                    public void mark(JobInTaskFlow.StreamProcessResult streamProcessResult, String msg) {
                        if (streamProcessResult == JobInTaskFlow.StreamProcessResult.SUCCESS) {
                            replyModel.setStatus(1);
                        } else if (streamProcessResult == JobInTaskFlow.StreamProcessResult.FAIL) {
                            replyModel.setStatus(-1);
                            replyModel.setFailMsg(msg);
                        }
                    }

                    @Override
                    public LimitLogger limitLogger() {
                        return limitLogger;
                    }

                    @Override
                    public Long jobTaskId() {
                        return jobTaskId;
                    }


                    // Same walk as the direct path, over the stored rows, with writers that do not
                    // support previews; replies go to the collector above.
                    @Override
                    public void subscribe(JobInTaskFlow.DataRowListener dataRowListener) {
                        if (!reset.get()) {
                            throw new IllegalStateException("need reset stream before subscribe it.");
                        }
                        for (int segmentIndex = 0; segmentIndex < segmentList.size(); segmentIndex++) {
                            if (cancelled.get()) {
                                Util.logLink("cancel the import flow, segment: " + segmentIndex)
                                        .log(log::info);
                                return;
                            }
                            Segment segment = segmentList.get(segmentIndex);
                            Map<String, Segment.Header.Cell> headerCellMap = new HashMap<>();
                            List<Segment.Header.Cell> headerCellList = new ArrayList<>();
                            segment.header()
                                    .scanUp2Down(new Segment.Header.Scan() {
                                        @Override
                                        public void scan(Segment.Header.Cell cell) {
                                            headerCellMap.put(cell.path(), cell);
                                            headerCellList.add(cell);
                                        }
                                    });

                            JobInTaskFlow.HeaderLookup headerLookup = new JobInTaskFlow.HeaderLookup() {
                                @Override
                                public Segment.Header.Cell lookup(String path) {
                                    return headerCellMap.get(path);
                                }

                                @Override
                                public Segment.Header header() {
                                    return segment.header();
                                }

                                @Override
                                public Segment.Header.Cell lookup(int index) {
                                    return headerCellList.get(index);
                                }
                            };

                            List<Map<String, Object>> mapList = segment.rowList();

                            for (int rowIndex = 0; rowIndex < mapList.size(); rowIndex++) {
                                if (cancelled.get()) {
                                    Util.logLink("cancel the import flow, segment: " + segmentIndex)
                                            .log(log::info);
                                    return;
                                }
                                Map<String, Object> data = mapList.get(rowIndex);
                                boolean allEmpty = true;
                                for (Object v : data.values()) {
                                    if (Util.isNotEmpty((String) v)) {
                                        allEmpty = false;
                                        break;
                                    }
                                }
                                if (allEmpty) {
                                    continue;
                                }
                                JobInTaskFlow.DataRowImpl dataRow = new JobInTaskFlow.DataRowImpl();
                                dataRow.setSegment(segmentIndex);
                                dataRow.setRowNum(rowIndex);
                                dataRow.setData(data);
                                dataRow.setHeaderLookup(headerLookup);
                                dataRow.setPreviewWriter(new ImportEndpoint.NotSupportedPreviewWriterImpl());
                                dataRowListener.onRow(dataRow, importContext);
                            }
                        }
                        reset.set(false);
                    }

                    @Override
                    public int segmentCount() {
                        return segmentCount;
                    }

                    @Override
                    public long rowCount() {
                        return finalRowCount;
                    }

                    @Override
                    public long rowCount(int segment) {
                        return segmentList.get(segment)
                                .size();
                    }

                    @Override
                    public Session session() {
                        return finalSi;
                    }

                    @Override
                    public JobInTaskFlow.ImportConf<RequestParamBody> importConf() {
                        return importConf;
                    }
                };

        // Runs the real import over the previewed rows and fills replyModel.
        jobInTaskFlow.execute(dataRowStream);

        log.info(" execute ok , process reply data later");

        // Rows of the first stored segment are what the sheet shows; the store needs at least one
        // segment, or get(0) throws.
        Segment previewDataSegment = memoryOutStore.segment(memoryOutStore.sdList()
                .get(0));

        // A separate render job with its own store. Its single sheet gets an error column marked
        // for wrapped text before the preview header is copied in.
        RenderJob renderJob = RenderJobManager.newJob(false);
        OutStore outStore = renderJob.outStore();
        OutStore.SegmentWriter segment = outStore.createSegment("sheet1");
        segment.header()
                .upset(null, "error", p -> 30, p -> "error")
                .textWrapped(true);

        segment.header()
                .cloneFrom(previewDataSegment.header());
        // Only replies recorded under 0 are merged into the sheet; there may be none.
        List<ReplyRowModel> replyRowModelList = replyModel.getReplyMap()
                .getOrDefault(0, new ArrayList<>());
        // Each stored row takes the descriptions of the first segment-0 reply whose fromRow equals
        // its position. For example, a reply for rows 2 to 2 with descriptions a and b puts both,
        // on separate lines, in row 2's error column. A reply spanning several rows is matched
        // only on its fromRow.
        for (int i = 0; i < previewDataSegment.rowList()
                .size(); i++) {
            Map<String, Object> rowMap = previewDataSegment.rowList()
                    .get(i);
            for (ReplyRowModel replyRowModel : replyRowModelList) {
                if (i != replyRowModel.getFromRow()) {
                    continue;
                }
                if (Util.isNotEmpty(replyRowModel.getDescList())) {
                    // Writes into the row map from the preview store itself before that map is
                    // appended to the render sheet.
                    rowMap.put("error", String.join("\r\n", replyRowModel.getDescList()));
                }
                // Stops at the first reply for this row, even when its description list is empty.
                break;
            }
            segment.append(rowMap);
        }
        segment.commit();
        // The file name is test- followed by the current time as formatted by Util.formatTime.
        String fileName = "test-" + Util.formatTime(LocalDateTime.now());
        outStore.fileName(fileName);

        log.info("write2ExcelThenSubscribe , to render excel");
        // render2Excel returns a future; the wait below is capped at 60 seconds.
        RenderJob.RenderFuture renderFuture = renderJob.render2Excel();
        log.info("already send to remote render server ,  wait result???");
        String url = null;
        try {
            url = renderFuture.get(60L, TimeUnit.SECONDS);
        } catch (Exception e) {
            if (!renderFuture.cancelled()) {
                renderFuture.setRenderListener(new RenderJob.RenderListener() {
                    @Override
                    public void onRender(String outFileUrl, Throwable t) {
                        if (renderFuture.cancelled()) {
                            log.info("cancelled");
                        }
                        log.info("error( " + (t != null) + " ), get url???: " + outFileUrl, t);
                    }
                });
            }
        }
        log.info("reply result: " + url);
        log.info("reply url: " + url);
        // Success is returned even when url is null.
        return BaseResult.success(url);
    }

    /**
     * Saves the upload under the base path, then test-client, a yyyyMMddHHmmss timestamp folder
     * and the jobTaskId, as import- plus Util.uniqueFirstPart() plus .xlsx, and returns that path.
     * For example, with base /data and task id 0, the file lands in /data/test-client/, then the
     * timestamp, then 0.
     */
    private String write2LocalFile(long jobTaskId, ImportTaskVo importTaskVo) {
        String basePath = ioHubClientConfig.nfsPath();
        String osName = System.getProperty("os.name")
                .toLowerCase();
        // On Windows a base starting with a slash is replaced by a fixed drive path; on other
        // systems the configured base is used as is.
        if (osName.contains("win")) {
            log.info("This is a Windows operating system.");
            if (basePath.startsWith("/")) {
                basePath = "d:/iohub";
            }
        } else {
            log.info("This is not a Windows operating system.");
            log.warn("you must config: 'iohub.client.io.nfsPath=/xxx' in environment");
        }
        log.warn(basePath + " , directory exists????");
        String jobTaskFilePath = basePath + "/test-client/" + Util.formatTime(LocalDateTime.now()
                        , "yyyyMMddHHmmss")
                + "/" + jobTaskId;

        // mkdirs also creates any missing parent directories.
        File file = new File(jobTaskFilePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String filePath = jobTaskFilePath + "/import-" + Util.uniqueFirstPart() + ".xlsx";
        log.info("to write data to disk: " + filePath);
        // An IOException from transferTo is rethrown unchecked, so a failed save aborts submit
        // with an exception rather than a BaseResult error.
        try {
            importTaskVo.getFile()
                    .transferTo(new File(filePath));
        } catch (IOException e) {
            throw Util.convert2RuntimeException(e);
        }
        log.info("write data to disk (" + filePath + "), cost time ");
        return filePath;
    }
}
