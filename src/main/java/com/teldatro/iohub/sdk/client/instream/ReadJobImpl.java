/*
 * Runs a read job in which a worker parses a file and the client waits for the rows. read() asks
 * the control transport to assign a worker, sends the file with job metadata to that worker to
 * parse, and returns a future at once. A ReadFutureTask then polls the worker's heartbeat every 5
 * seconds on a shared scheduler until the worker reports completion, error or cancellation, or
 * until failures pass a limit. A shared TTL store keyed by taskId fails the future with a
 * TimeoutException if it is still pending after 15 minutes. On completion, dataStream0 wraps the
 * returned segments in a DataRowStream that replays the non-empty rows to a listener.
 */
package com.teldatro.iohub.sdk.client.instream;

import com.teldatro.iohub.sdk.client.Client2ControlTransport;
import com.teldatro.iohub.sdk.client.Client2WorkRestClient;
import com.teldatro.iohub.sdk.client.Client2WorkTransport;
import com.teldatro.iohub.sdk.client.IOHubClientConfig;
import com.teldatro.iohub.sdk.client.outstream.RequestParamBody;
import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.instream.ImportPushDataRequest;
import com.teldatro.iohub.sdk.model.instream.ReadJobAssignWorkRequest;
import com.teldatro.iohub.sdk.model.instream.ReadJobAssignWorkResponse;
import com.teldatro.iohub.sdk.model.instream.ReadJobHeartbeatRequest;
import com.teldatro.iohub.sdk.model.instream.ReadJobHeartbeatResponse;
import com.teldatro.iohub.sdk.model.instream.ReadJobParseRequest;
import com.teldatro.iohub.sdk.model.instream.ReadJobParseResponse;
import com.teldatro.iohub.sdk.model.proto.DataExistStrategy;
import com.teldatro.iohub.sdk.model.proto.ImportPreDefConf;
import com.teldatro.iohub.sdk.model.proto.LimitLogger;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.iohub.sdk.model.proto.internal.ImportPreDefConfImpl;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.iohub.sdk.model.proto.internal.SegmentImpl;
import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.ListenerFuture;
import com.teldatro.kernel.shared.kv.KVEngine;
import com.teldatro.kernel.shared.stream.Stream;
import com.teldatro.kernel.shared.vclient.ClientNode;
import com.teldatro.module.shared.Session;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Each instance carries the fixed parameters of one task, while the scheduler, TTL store and
 * RestTemplate are static and shared by every instance.
 */
class ReadJobImpl implements ReadJob {
    private static final Logger log = LoggerFactory.getLogger(ReadJobImpl.class);

    /**
     * Forwarded as the test flag of the assign-work request.
     */
    final boolean readJobTest;
    private final String uri;
    private final boolean nfs;
    /**
     * Default job metadata and hint, used only when read() gets a null ReadDef.
     */
    final JobMeta jobMeta;
    final JobHint jobHint;
    private final IOHubClientConfig ioHubClientConfig;
    private final Client2ControlTransport client2ControlTransport;
    final ClientNode clientNode;
    final Long taskId;


    /**
     * Pool size is twice the CPU count capped at 8, unless IOHUB_READ_JOB_HEARTBEAT_IO sets a
     * larger value. With 2 CPUs and no setting this gives max(min(4, 8), 0) = 4 threads, and with
     * 16 CPUs it gives 8. AbortPolicy rejects a schedule call once the executor is shut down.
     */
    private static final ScheduledExecutorService jobHeartbeatExecutor = new ScheduledThreadPoolExecutor(

            Math.max(Math.min(Runtime.getRuntime().availableProcessors() * 2, 8),
                    Config.ConfigPriority.option().getInt("IOHUB_READ_JOB_HEARTBEAT_IO", 0)),

            Util.newThreadFactory("iohub_read_job_heartbeat_io"),
            new ThreadPoolExecutor.AbortPolicy()
    );


    private static final ExecutorService jobFutureExecutor = new ThreadPoolExecutor(
            Math.max(Math.min(Runtime.getRuntime().availableProcessors() * 2, 64),
                    Config.ConfigPriority.option().getInt("IOHUB_READ_JOB_FUTURE_IO", 0)),
            Math.max(Math.max(Runtime.getRuntime().availableProcessors() * 2, 64),
                    Config.ConfigPriority.option().getInt("IOHUB_READ_JOB_FUTURE_IO", 0)),

            600,
            TimeUnit.SECONDS,

            new LinkedBlockingQueue<>(Integer.MAX_VALUE),
            Util.newThreadFactory("iohub_read_job_future_io"),
            new ThreadPoolExecutor.AbortPolicy()
    );


    /**
     * Only stores the arguments and does no remote call, so nothing is contacted until read()
     * runs.
     */
    public ReadJobImpl(Long taskId,

                       String uri,
                       boolean nfs,
                       JobMeta jobMeta,
                       JobHint jobHint,
                       IOHubClientConfig ioHubClientConfig
            , Client2ControlTransport client2ControlTransport, ClientNode clientNode, boolean readJobTest) {
        this.taskId = taskId;
        this.uri = uri;
        this.nfs = nfs;
        this.jobMeta = jobMeta;
        this.jobHint = jobHint;
        this.ioHubClientConfig = ioHubClientConfig;
        this.client2ControlTransport = client2ControlTransport;
        this.clientNode = clientNode;
        this.readJobTest = readJobTest;
    }

    /**
     * Takes the same path as read(), with no Excel-specific handling here.
     */
    @Override
    public ReadFuture readExcel(String file, ReadDef readDef) {
        return read(file, readDef);
    }

    /**
     * Makes two blocking remote calls, assign and parse, before it returns. Any failure in either
     * is thrown to the caller instead of being delivered through the future.
     */
    @Override
    public ReadFuture read(String file, ReadDef readDef) {


        ReadJobAssignWorkRequest readJobAssignWorkRequest = new ReadJobAssignWorkRequest();
        readJobAssignWorkRequest.setTaskId(taskId);
        readJobAssignWorkRequest.setClientApp(clientNode.app());
        readJobAssignWorkRequest.setClientNode(clientNode.node());
        readJobAssignWorkRequest.setUri(uri);
        readJobAssignWorkRequest.setTest(readJobTest);

        // The control side picks the worker node that will parse this task's file.
        ReadJobAssignWorkResponse readJobAssignWorkResponse = client2ControlTransport.assignWorkReadJob(readJobAssignWorkRequest);

        log.info("readJobAssignWorkResponse: " + JSONAccessor.impl().format(readJobAssignWorkResponse));

        // A null response, a failed response or a missing worker all end the read here, before any
        // file is sent.
        if (readJobAssignWorkResponse == null ||
                !readJobAssignWorkResponse.isSuccess() ||
                readJobAssignWorkResponse.getWorker() == null) {
            throw new IllegalArgumentException("cannot assign work for read job: "
                    + JSONAccessor.impl().format(readJobAssignWorkResponse));
        }

        AppNode worker = readJobAssignWorkResponse.getWorker();
        // Uses the shared static restTemplate, so this call gets its 15 s connect and 45 s read
        // timeouts.
        Client2WorkTransport client2WorkTransport = new Client2WorkRestClient(worker, restTemplate);

        ReadJobParseRequest readJobParseRequest = new ReadJobParseRequest();
        readJobParseRequest.setUri(uri);
        // A caller-supplied ReadDef replaces the instance's metadata and is paired with an empty
        // JobHint, so the instance's jobHint is ignored in that case.
        if (readDef != null) {

            JobMeta jm = jobMeta0(readDef);

            readJobParseRequest.setJobMeta(jm);
            readJobParseRequest.setJobHint(new JobHint());
        } else {
            readJobParseRequest.setJobMeta(jobMeta);
            readJobParseRequest.setJobHint(jobHint);
        }
        readJobParseRequest.setClientNode(clientNode.node());
        readJobParseRequest.setClientApp(clientNode.app());
        readJobParseRequest.setWorkNode(worker.getNode());
        readJobParseRequest.setTaskId(taskId);

        // Sends the file together with the request to the assigned worker. After this succeeds,
        // the result is fetched only by heartbeat polling.
        ReadJobParseResponse readJobParseResponse = client2WorkTransport.parseReadJob(file, readJobParseRequest);
        log.info("response readJobParseResponse: " + JSONAccessor.impl().format(readJobParseResponse));

        if (readJobParseResponse == null || !readJobParseResponse.isSuccess()) {
            throw new IllegalStateException("cannot push file to worker:");
        }

        // The future keeps file and readDef because dataStream0 needs them again when the worker
        // reports completion.
        ReadFutureImpl readFuture = new ReadFutureImpl(file, readDef);
        ReadFutureTask readFutureTask = new ReadFutureTask(taskId, worker, clientNode, readFuture);

        // The first poll runs 5 seconds after the parse request is accepted. Later polls are
        // rescheduled by the task itself.
        jobHeartbeatExecutor.schedule(Util.catchRunnable(readFutureTask), 5, TimeUnit.SECONDS);
        // the expiry handler notifies the stored future with a timeout
        readFutureTtl.putIfAbsentAndGet(String.valueOf(taskId), k -> readFuture, 15L * 60, TimeUnit.SECONDS);
        return readFuture;
    }

    /**
     * Copies only header range, data start row, sheet list and per-sheet header column limits from
     * the ReadDef. No other metadata fields are set on the new JobMeta.
     */
    private static JobMeta jobMeta0(ReadDef readDef) {
        JobMeta jm = new JobMeta();
        jm.setHeaderFromIndex(readDef.headerFromIndex());
        jm.setHeaderToIndex(readDef.headerToIndex());
        jm.setDataStartRowIndex(readDef.dataStartRowIndex());
        jm.setSheetIndexList(readDef.sheetIndexList());
        jm.setHeaderMaxColumnIndexList(readDef.headerMaxColumnIndexList());
        return jm;
    }

    /**
     * Client-facing future over a ListenerFuture setter. The poller, the TTL expiry handler and
     * the client all settle it through these methods.
     */
    static class ReadFutureImpl implements ReadFuture {
        private final ListenerFuture.ListenerFutureSetter<JobInTaskFlow.DataRowStream<?>> futureSetter = ListenerFuture.newFuture();
        final String file;
        final ReadDef readDef;

        public ReadFutureImpl(String file, ReadDef readDef) {
            this.file = file;
            this.readDef = readDef;
        }

        /**
         * A null stream with a non-null Throwable marks failure. This is how the poller reports
         * worker errors and how the TTL handler reports timeouts.
         */
        void setDataRowStreamAndNotify(JobInTaskFlow.DataRowStream<?> dataRowStream, Throwable t) {
            futureSetter.setValueAndNotify(dataRowStream, t);
        }

        void cancelAndNotify() {
            futureSetter.cancelAndNotify();
        }


        @Override
        public JobInTaskFlow.DataRowStream<?> get() throws InterruptedException, ExecutionException {
            return futureSetter.get();
        }

        @Override
        public JobInTaskFlow.DataRowStream<?> get(long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException, ExecutionException {
            return futureSetter.get(timeout, timeUnit);
        }

        @Override
        public boolean cancelled() {
            return futureSetter.isCancelled();
        }

        @Override
        public void cancel() {
            // Only marks the local future cancelled. The next heartbeat run sees this and stops
            // polling without telling the worker.
            futureSetter.cancel(true);
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            // The listener is added to the underlying future, so onRead is driven by the same
            // notification that completes get().
            futureSetter.addListener(readListener::onRead);
        }
    }

    /**
     * Polls the worker every 5 seconds until the read job finishes, fails or is cancelled.
     */
    static class ReadFutureTask implements Util.CatchRunnable {

        final Long taskId;
        final AppNode worker;
        final ClientNode clientNode;
        final ReadFutureImpl readFuture;
        /**
         * Records the task's creation time. run() does not read it.
         */
        final long startMs = System.currentTimeMillis();
        final Client2WorkTransport client2WorkTransport;
        /**
         * Counts failed heartbeats over the whole task and is never reset by a successful one.
         * Because the check uses post-increment, the seventh failure (6 > 5) ends the task.
         */
        int failCount;

        /**
         * Builds its own RestTemplate with the same 15 s connect, 45 s read and UTF-8 settings as
         * the shared static one, bound to the assigned worker.
         */
        public ReadFutureTask(Long taskId, AppNode worker, ClientNode clientNode, ReadFutureImpl readFuture) {
            this.taskId = taskId;
            this.worker = worker;
            this.clientNode = clientNode;
            this.readFuture = readFuture;

            org.springframework.http.client.SimpleClientHttpRequestFactory factory = new org.springframework.http.client.SimpleClientHttpRequestFactory();
            factory.setReadTimeout(45 * 1000);
            factory.setConnectTimeout(15 * 1000);
            RestTemplate restTemplate = new RestTemplate(factory);

            // Putting the UTF-8 String converter at index 0 makes it win over the default
            // converters for String bodies.
            restTemplate.getMessageConverters().add(0,
                    new StringHttpMessageConverter(StandardCharsets.UTF_8));

            client2WorkTransport = new Client2WorkRestClient(worker, restTemplate);

        }


        /**
         * Each run makes one heartbeat call, then either reschedules itself for 5 seconds later or
         * settles the future. The order of the state checks sets precedence: still reading, then
         * cancelled, then error, then completed.
         */
        @Override
        public void run() throws Exception {


            // Checked before any request, so a future cancelled by the client stops the polling
            // chain without another call to the worker.
            if (readFuture.cancelled()) {
                log.info("cancel job render by client: " + taskId);
                return;
            }

            ReadJobHeartbeatRequest readJobHeartbeatRequest = new ReadJobHeartbeatRequest();
            readJobHeartbeatRequest.setTaskId(taskId);
            readJobHeartbeatRequest.setClientApp(clientNode.app());
            readJobHeartbeatRequest.setClientNode(clientNode.node());
            readJobHeartbeatRequest.setWorkNode(worker.getNode());

            ReadJobHeartbeatResponse readJobHeartbeatResponse = client2WorkTransport.heartbeatReadJob(readJobHeartbeatRequest);

            // Only failed responses are logged, so each regular 5-second poll adds no log line.
            if (readJobHeartbeatResponse == null || !readJobHeartbeatResponse.isSuccess())
                log.info("response job render heartbeat: "
                        + JSONAccessor.impl().format(readJobHeartbeatResponse));

            // A failed heartbeat retries until the failure limit is hit. It then drops the TTL
            // entry and fails the future with the worker's description, or an empty one if the
            // response was null.
            if (readJobHeartbeatResponse == null || !readJobHeartbeatResponse.isSuccess()) {
                if (failCount++ > 5) {
                    readFutureTtl.delete(String.valueOf(taskId));
                    readFuture.setDataRowStreamAndNotify(null,
                            new RuntimeException("render server error: "
                                    + (readJobHeartbeatResponse == null ?
                                    "" : readJobHeartbeatResponse.getDesc())));
                    return;
                }
                jobHeartbeatExecutor.schedule(Util.catchRunnable(this), 5, TimeUnit.SECONDS);
                return;
            }

            // The worker is still parsing, so it polls again after the same 5-second delay.
            if (readJobHeartbeatResponse.isReading()) {
                jobHeartbeatExecutor.schedule(Util.catchRunnable(this), 5, TimeUnit.SECONDS);
                return;
            }
            // A cancel reported by the worker is passed to the client as a cancelled future rather
            // than as an exception.
            if (readJobHeartbeatResponse.isReadCancelled()) {
                log.info("render job ( " + taskId + " ) was cancelled by work: "
                        + JSONAccessor.impl().format(readJobHeartbeatResponse));
                // Each branch that settles the future removes its TTL entry first, so the expiry
                // handler does not later report a timeout on a future that is already settled.
                readFutureTtl.delete(String.valueOf(taskId));
                readFuture.cancelAndNotify();
                return;
            }
            // The worker's read error text becomes the message of the RuntimeException that get()
            // surfaces.
            if (readJobHeartbeatResponse.isReadError()) {
                readFutureTtl.delete(String.valueOf(taskId));
                readFuture.setDataRowStreamAndNotify(null, new RuntimeException(readJobHeartbeatResponse.getReadErrorDesc()));
                return;
            }
            if (readJobHeartbeatResponse.isReadCompleted()) {
                readFutureTtl.delete(String.valueOf(taskId));

                // A completed status without a push-data payload is treated as a server error
                // instead of an empty result.
                ImportPushDataRequest importPushDataRequest = readJobHeartbeatResponse.getImportPushDataRequest();
                if (importPushDataRequest == null) {
                    readFuture.setDataRowStreamAndNotify(null, new RuntimeException("render server error"));
                    return;
                }
                // The stream is built from the original file, the original readDef and the
                // segments returned in this heartbeat.
                readFuture.setDataRowStreamAndNotify(dataStream0(readFuture.file, readFuture.readDef,
                        readJobHeartbeatResponse.getImportPushDataRequest()), null);
                return;
            }
            throw new RuntimeException("unreachable code , error???");
        }
    }


    /**
     * Keyed by String.valueOf(taskId). An entry lives from read() until a terminal heartbeat
     * deletes it or its 15-minute TTL expires.
     */
    static final KVEngine.TtlFunc<String> readFutureTtl = KVEngine.newTtl(ReadJob.class.getName());

    static {
        // The filter t -> true applies the handler to every key. On expiry it fails the stored
        // future with a TimeoutException giving the TTL in seconds, so 900000 ms reads "seconds:
        // 900".
        readFutureTtl.subscribeTtl(t -> true, (getResult, expireAt, ttlMillis) -> {
            String key = getResult.key();
            log.info("onExpired: " + key);
            ReadFutureImpl readFuture = (ReadFutureImpl) getResult.value();
            readFuture.setDataRowStreamAndNotify(null, new TimeoutException("seconds: " + TimeUnit.MILLISECONDS.toSeconds(ttlMillis)));
        });
    }


    /**
     * Shared by every read() call for the one-time parse request to the assigned worker. Polling
     * uses the per-task templates instead.
     */
    static final RestTemplate restTemplate;

    static {

        org.springframework.http.client.SimpleClientHttpRequestFactory factory = new org.springframework.http.client.SimpleClientHttpRequestFactory();
        factory.setReadTimeout(45 * 1000);
        factory.setConnectTimeout(15 * 1000);
        restTemplate = new RestTemplate(factory);


        restTemplate.getMessageConverters().add(0,
                new StringHttpMessageConverter(StandardCharsets.UTF_8));
    }


    @Data
    private static class RequestParamBodyImpl implements RequestParamBody {

        private String file;
        private ReadDef readDef;
    }

    /**
     * Turns the worker's completed payload into a DataRowStream whose importConf, context and
     * logger are fixed here. Cancel, reset and subscribe share the cancelled flag, so a cancel
     * issued through the context stops the current subscribe loop.
     */
    private static JobInTaskFlow.DataRowStream<RequestParamBody> dataStream0(String file, ReadDef readDef, ImportPushDataRequest importPushDataRequest) {

        RequestParamBodyImpl requestParamBody = new RequestParamBodyImpl();
        requestParamBody.setFile(file);
        // The ReadDef is stored only after conversion through jobMeta0, so consumers see the same
        // reduced field set that was sent to the worker, or null.
        requestParamBody.setReadDef(readDef == null ? null : jobMeta0(readDef));

        ImportPreDefConfImpl importPreDefConf = new ImportPreDefConfImpl();
        // The import configuration is fixed to DataExistStrategy.NONE for every read-job stream.
        importPreDefConf.setDataExistStrategy(DataExistStrategy.NONE);

        final AtomicBoolean cancelled = new AtomicBoolean(false);

        // cancel() only raises the shared flag, which the subscribe loop checks before each
        // segment and row. replyWithSegment does nothing, so segment results from listeners are
        // dropped.
        JobInTaskFlow.ImportContext importContext = new JobInTaskFlow.ImportContext() {
            @Override
            public void cancel() {
                cancelled.set(true);
            }

            @Override
            public synchronized void replyWithSegment(int segment, int fromRow, int toRow, String desc, JobInTaskFlow.Result result) {

            }
        };


        JobInTaskFlow.ImportConf<RequestParamBody> importConf = new JobInTaskFlow.ImportConf<RequestParamBody>() {
            @Override
            public RequestParamBody requestParam() {
                return requestParamBody;
            }

            @Override
            public ImportPreDefConf importPreDefConf() {
                return importPreDefConf;
            }
        };


        // The counts are worked out once and include rows that subscribe later skips as empty. For
        // example, segments of 3 and 2 rows give segmentCount 2 and rowCount 5, even if one row is
        // blank.
        List<SegmentImpl> segmentList = importPushDataRequest.getSegmentList();
        final int segmentCount = segmentList.size();
        int rowCount = 0;
        for (SegmentImpl segment : segmentList) {
            rowCount += segment.size();
        }
        final int finalRowCount = rowCount;


        // Passes every message straight to this class's logger at info level, with no limiting in
        // this code.
        LimitLogger limitLogger = new LimitLogger() {
            @Override
            public void log(String content) {
                log.info(content);
            }
        };

        return new JobInTaskFlow.DataRowStream<RequestParamBody>() {

            // Starts true, so the first subscribe works without calling reset(). It is cleared
            // only after a full pass over all segments, so a second subscribe must call reset()
            // first.
            final AtomicBoolean reset = new AtomicBoolean(true);
            final Long jobTaskId = importPushDataRequest.getTaskId();

            // Also clears cancelled. Without a reset, a stream cancelled mid-pass returns at once
            // from every later subscribe.
            @Override
            public JobInTaskFlow.DataRowStream<RequestParamBody> reset() {
                cancelled.set(false);
                reset.set(true);
                return this;
            }

            @Override
            public void mark(JobInTaskFlow.StreamProcessResult streamProcessResult, String msg) {

            }

            @Override
            public LimitLogger limitLogger() {
                return limitLogger;
            }

            @Override
            public Long jobTaskId() {
                return jobTaskId;
            }

            // Replays rows in segment order and, within each segment, in list order, synchronously
            // on the caller's thread. Each row goes to the listener together with the shared
            // importContext.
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

                    final SegmentImpl segment = segmentList.get(segmentIndex);

                    // The header is scanned top to bottom into a map by path and a list by visit
                    // position, so lookup(int) uses scan order. A repeated path keeps the last
                    // cell in the map but both cells in the list.
                    final Map<String, Segment.Header.Cell> headerCellMap = new HashMap<>();
                    final List<Segment.Header.Cell> headerCellList = new ArrayList<>();
                    segment.header().scanUp2Down(new Segment.Header.Scan() {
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


                    // Each row is a map of cell values, and the loop below expects every value to
                    // be a String, because of the cast.
                    List<Map<String, Object>> mapList = segment.rowList();
                    for (int rowIndex = 0; rowIndex < mapList.size(); rowIndex++) {
                        if (cancelled.get()) {
                            Stream.from("cancel the import flow, segment: " + segmentIndex)
                                    .subscribe(s -> log.info(s));
                            return;

                        }
                        Map<String, Object> data = mapList.get(rowIndex);
                        // A row with no values at all also counts as empty and is skipped.
                        boolean allEmpty = true;
                        for (Object v : data.values()) {
                            if (Util.isNotEmpty((String) v)) {
                                allEmpty = false;
                                break;
                            }
                        }
                        // rows whose cells are all empty are skipped
                        if (allEmpty) continue;
                        JobInTaskFlow.DataRowImpl dataRow = new JobInTaskFlow.DataRowImpl();
                        dataRow.setSegment(segmentIndex);
                        // rowNum is the index in the segment's full row list, so skipped empty
                        // rows leave gaps. With rows 0 and 2 filled and row 1 blank, the listener
                        // sees rowNum 0 and then 2.
                        dataRow.setRowNum(rowIndex);
                        dataRow.setData(data);
                        dataRow.setHeaderLookup(headerLookup);
                        // Every row gets a preview writer of the not-supported kind, so previews
                        // are not available from read-job rows.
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
                // Returns the raw list size of one segment, empty rows included. An index outside
                // the segment list throws from List.get.
                return segmentList.get(segment).size();
            }

            // A read job has no Session, so any consumer that asks for one gets an
            // UnsupportedOperationException.
            @Override
            public Session session() {
                throw new UnsupportedOperationException("read job does not contains session");
            }

            @Override
            public JobInTaskFlow.ImportConf<RequestParamBody> importConf() {
                return importConf;
            }
        };
    }
}
