/*
 * Receives import tasks for this client node over REST and runs them on a shared io thread pool:
 * preparePreview builds preview blocks for a worker, while submit imports rows and then sends the
 * worker a reply and a commit. Each handler takes a control-side lock for the task, records its id
 * in executingJobTaskIdSet and its SubmitTask in submitTaskMap, then hands an io runnable to
 * jobExecutor. The io thread's finally removes both entries again. Rows reach the JobInTaskFlow
 * bean found by URI through the DataRowStream built in dataRowStream0, while doTask sends the
 * worker a heartbeat with progress stats every 5 seconds. cancel, getStack, capture and the static
 * JobTaskManager instance look tasks up in those same two collections to kill, inspect or list
 * them.
 */
package com.teldatro.iohub.sdk.client.instream;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.teldatro.iohub.sdk.client.Client2ControlTransport;
import com.teldatro.iohub.sdk.client.Client2WorkRestClient;
import com.teldatro.iohub.sdk.client.Client2WorkTransport;
import com.teldatro.iohub.sdk.client.ClientNodeProvider;
import com.teldatro.iohub.sdk.client.IOHubClientActive;
import com.teldatro.iohub.sdk.client.IOHubClientConfig;
import com.teldatro.iohub.sdk.client.JobLog;
import com.teldatro.iohub.sdk.client.JobLogImpl;
import com.teldatro.iohub.sdk.client.outstream.RequestParamBody;
import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterRequest;
import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterResponse;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.PreviewBlockPutRequest;
import com.teldatro.iohub.sdk.model.PreviewBlockPutResponse;
import com.teldatro.iohub.sdk.model.PreviewReplyRequest;
import com.teldatro.iohub.sdk.model.PreviewReplyResponse;
import com.teldatro.iohub.sdk.model.TaskCancelRequest;
import com.teldatro.iohub.sdk.model.TaskCancelResponse;
import com.teldatro.iohub.sdk.model.TaskCaptureRequest;
import com.teldatro.iohub.sdk.model.TaskCaptureResponse;
import com.teldatro.iohub.sdk.model.TaskLockRequest;
import com.teldatro.iohub.sdk.model.TaskLockResponse;
import com.teldatro.iohub.sdk.model.TaskModel;
import com.teldatro.iohub.sdk.model.TaskStackGetRequest;
import com.teldatro.iohub.sdk.model.TaskStackGetResponse;
import com.teldatro.iohub.sdk.model.TransientFunc;
import com.teldatro.iohub.sdk.model.instream.ImportCommitRequest;
import com.teldatro.iohub.sdk.model.instream.ImportCommitResponse;
import com.teldatro.iohub.sdk.model.instream.ImportPreviewDataRequest;
import com.teldatro.iohub.sdk.model.instream.ImportPreviewDataResponse;
import com.teldatro.iohub.sdk.model.instream.ImportPushDataRequest;
import com.teldatro.iohub.sdk.model.instream.ImportPushDataResponse;
import com.teldatro.iohub.sdk.model.instream.ImportReplyRequest;
import com.teldatro.iohub.sdk.model.instream.ImportReplyResponse;
import com.teldatro.iohub.sdk.model.proto.DataExistStrategy;
import com.teldatro.iohub.sdk.model.proto.ImportPreDefConf;
import com.teldatro.iohub.sdk.model.proto.LimitLogger;
import com.teldatro.iohub.sdk.model.proto.NoPrivilegeException;
import com.teldatro.iohub.sdk.model.proto.PreviewBlock;
import com.teldatro.iohub.sdk.model.proto.PreviewDef;
import com.teldatro.iohub.sdk.model.proto.PreviewRow;
import com.teldatro.iohub.sdk.model.proto.PreviewSegment;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.iohub.sdk.model.proto.internal.HeaderImpl;
import com.teldatro.iohub.sdk.model.proto.internal.ImportPreDefConfImpl;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.iohub.sdk.model.proto.internal.ReadableSegment;
import com.teldatro.iohub.sdk.model.proto.internal.ReplyModel;
import com.teldatro.iohub.sdk.model.proto.internal.ReplyRowModel;
import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.stream.Stream;
import com.teldatro.kernel.shared.vclient.ClientNode;
import com.teldatro.module.shared.Session;
import com.teldatro.module.shared.spring.rbac.SessionImpl;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.slf4j.MDC;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * One bean instance serves every request. Its set, map and counter are shared by request threads,
 * io threads and heartbeat threads, which is why they are concurrent types. afterPropertiesSet
 * publishes its task manager as the static instance.
 */
@IOHubClientActive
@RestController("com.teldatro.iohub.sdk.client.instream.ImportEndpoint")
@RequestMapping(path = "/feign/iohub-job/processing/import")
@Slf4j
public class ImportEndpoint implements InitializingBean {

    @Autowired
    private Client2ControlTransport client2ControlTransport;
    /**
     * Core size is max(min(cpu*2, 64), IOHUB_IMPORT_IO) and max size is max(max(cpu*2, 1024),
     * IOHUB_IMPORT_IO). With 8 cpus and the option at 0 this gives 16 core and 1024 max threads.
     * The queue holds one task, so once the core threads are busy, extra tasks get new threads up
     * to the max, and AbortPolicy then rejects. Threads above core end after 600 s idle.
     */
    private final static ExecutorService jobExecutor = new ThreadPoolExecutor(
            Math.max(Math.min(Runtime.getRuntime().availableProcessors() * 2, 64), Config.ConfigPriority.option().getInt("IOHUB_IMPORT_IO", 0)),
            Math.max(Math.max(Runtime.getRuntime().availableProcessors() * 2, 1024), Config.ConfigPriority.option().getInt("IOHUB_IMPORT_IO", 0)),
            600L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(1),
            Util.newThreadFactory("iohub-import-io"), new ThreadPoolExecutor.AbortPolicy());

    /**
     * Ids of tasks that are admitted and not yet finished. An id is added after the control lock
     * succeeds. It is removed by the io thread's finally, or by admission code when the task never
     * reaches the pool. A second request for the same id is refused while the id is present.
     */
    private final Set<Long> executingJobTaskIdSet = ConcurrentHashMap.newKeySet();

    /**
     * Running tasks keyed by "task_" + task id, so task 42 is stored under "task_42". Every lookup
     * in this class builds the key the same way.
     */
    final Map<String, SubmitTask> submitTaskMap = new ConcurrentHashMap<>();

    /**
     * Counts tasks that won the control-side lock, including those later refused by bean lookup or
     * by the pool. It is never decremented, and it is read through
     * JobTaskManager.receivedTaskCount.
     */
    final AtomicInteger receivedTaskCount = new AtomicInteger(0);

    @Autowired
    private IOHubClientConfig ioHubClientConfig;
    @Autowired
    private JobInTaskFlowProvider jobInTaskFlowProvider;
    @Autowired
    private ClientNodeProvider clientNodeProvider;


    /**
     * Admits a preview task and returns at once. success true means only that the io runnable was
     * accepted by jobExecutor; the preview itself runs later on the io thread. Any failure during
     * admission ends in the outer catch, which returns success false.
     */
    @RequestMapping(path = "/preparePreview")
    @ResponseBody
    public ImportPreviewDataResponse preparePreview(@RequestBody ImportPreviewDataRequest importPreviewDataRequest) {
        String taskKey = "task_" + importPreviewDataRequest.getTaskId();
        MDC.put("traceId", taskKey);
        MDC.put("requestId", taskKey);
        log.info("receive a new task, can we do preview ???: " + JSONAccessor.impl().format(importPreviewDataRequest));
        ImportPreviewDataResponse importPreviewDataResponse = new ImportPreviewDataResponse();
        // A preview snapshot of 0 or less is refused before any lock or log is taken. This is the
        // one refusal whose desc reaches the caller unchanged, because it returns directly.
        if (importPreviewDataRequest.getPreviewSnapshot() <= 0) {
            importPreviewDataResponse.setSuccess(false);
            importPreviewDataResponse.setDesc("preview snapshot must be larger than 0: " + importPreviewDataRequest.getPreviewSnapshot());
            return importPreviewDataResponse;
        }
        // The response starts as failure; only the last step of a successful admission sets it to
        // true.
        importPreviewDataResponse.setSuccess(false);
        // Log buffer that forwards lines to the control side for this request thread, closed in
        // the outer finally. The io thread opens its own JobLogImpl.
        JobLog client2ControlLog = new JobLogImpl(client2ControlTransport, taskKey, importPreviewDataRequest.getTaskId());
        try {
            // Admission runs inside Util.lock for taskKey with a 10 second limit. Anything that
            // escapes it is caught below and reported as failure.
            Util.lock(taskKey, () -> {
                // A repeated request for a task still running here is refused. The desc set here
                // is later replaced by the outer catch with the exception's message.
                if (executingJobTaskIdSet.contains(importPreviewDataRequest.getTaskId())) {
                    importPreviewDataResponse.setSuccess(false);
                    importPreviewDataResponse.setDesc("Rejected,the previous task is executing");
                    throw new IllegalStateException("the previous task is executing, reject the task: " + JSONAccessor.impl().format(importPreviewDataRequest));
                }
                TaskLockRequest taskLockRequest = new TaskLockRequest();
                taskLockRequest.setTaskId(importPreviewDataRequest.getTaskId());
                taskLockRequest.setNode(ClientNode.UUID_STR);
                // The control side must grant this node the task lock. A null or unsuccessful
                // response refuses the task before its id is recorded, so there is nothing to
                // undo.
                TaskLockResponse taskLockResponse = client2ControlTransport.lockClient(taskLockRequest);
                if (taskLockResponse == null || !taskLockResponse.isSuccess()) {
                    importPreviewDataResponse.setSuccess(false);
                    throw new IllegalStateException("cannot get lock: " + JSONAccessor.impl().format(taskLockRequest));
                }
                // From here on the id is recorded, and every exit path below must remove it again.
                receivedTaskCount.incrementAndGet();
                executingJobTaskIdSet.add(importPreviewDataRequest.getTaskId());

                final long taskId = importPreviewDataRequest.getTaskId();
                final String uri = importPreviewDataRequest.getJobMeta().getUri();
                final String args = importPreviewDataRequest.getArgs();
                importPreviewDataRequest.getPreDefParam();
                final String session = importPreviewDataRequest.getSession();
                final JobMeta jobMeta = importPreviewDataRequest.getJobMeta();
                final AppNode worker = importPreviewDataRequest.getWorker();
                final JobHint jobHint = importPreviewDataRequest.getJobHint();

                // Per-task manager handed to doTask, whose heartbeat calls cancel after too many
                // failed beats. cancel sets killed, which the row loops check, and cancels the
                // Future, which interrupts the io thread.
                JobTaskManager jobTaskManager = new JobTaskManager() {
                    @Override
                    public void cancel(long taskId) {
                        SubmitTask submitTask = submitTaskMap.get("task_" + taskId);
                        submitTask.setKilled(true);
                        submitTask.future.cancel(true);
                        Util.logLink("cancel the task")
                                .log(log::info)
                                .log(client2ControlLog::log);
                    }
                };
                ClientNode clientNode = clientNodeProvider.clientNode();
                // An empty session string gives a null session. Later steps then pass si as null
                // and leave the task model's user fields null.
                SessionImpl si = Util.isEmpty(session) ? null : JSONAccessor.impl().read(session, SessionImpl.class);
                // Each task gets its own RestTemplate to the worker, with 15 s to connect and 45 s
                // to read a response.
                SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
                factory.setReadTimeout(45 * 1000);
                factory.setConnectTimeout(15 * 1000);
                RestTemplate restTemplate = new RestTemplate(factory);
                // Placed first in the converter list so that String bodies are read and written as
                // UTF-8 before the default String converter is tried.
                restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
                Client2WorkTransport client2WorkTransport = new Client2WorkRestClient(worker, restTemplate);
                Util.logLink("accepted , to import data??? : ")
                        .log(log::info)
                        .log(client2ControlLog::log);
                // A non-empty redirect URI in the job hint picks the bean in place of the job's
                // own URI.
                String beanUri = jobHint != null && Util.isNotEmpty(jobHint.getRedirectUri()) ? jobHint.getRedirectUri() : uri;
                JobInTaskFlow<RequestParamBody> jobInTaskFlow = jobInTaskFlowProvider.find(beanUri);
                if (jobInTaskFlow == null) {
                    Util.logLink("cannot find bean: " + beanUri)
                            .log(log::info)
                            .log(client2ControlLog::log);
                    // This exit comes before the try whose finally clears the id, so the id has to
                    // be removed here.
                    executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                    throw new IllegalArgumentException("cannot find bean: " + beanUri);
                }
                // Set to true once jobExecutor accepts the runnable. From then on the io thread's
                // finally owns cleanup of the id and the bean, and the finally below skips it.
                boolean taskSubmit = false;
                try {
                    Util.logLink("find class: " + jobInTaskFlow.getClass().getName())
                            .log(log::info)
                            .log(client2ControlLog::log);
                    // prepared() runs before args are parsed or any stream is built. A failure
                    // here goes to the catch below, which, with taskSubmit still false, leads to
                    // the bean being closed.
                    jobInTaskFlow.prepared();
                    Util.logLink("prepare bean : ")
                            .log(log::info)
                            .log(client2ControlLog::log);
                    RequestParamBody requestParamBody;
                    try {
                        Util.logLink(" to parse args: " + args)
                                .log(log::info)
                                .log(client2ControlLog::log);
                        // Empty args give a null request body, which the bean later sees through
                        // ImportConf.requestParam().
                        requestParamBody = Util.isEmpty(args) ? null : jobInTaskFlow.requestParamBody(args, si);
                    } catch (NoPrivilegeException e) {
                        importPreviewDataResponse.setSuccess(false);
                        importPreviewDataResponse.setDesc("no privilege");
                        throw new IllegalStateException("no privilege, reject the task: " + JSONAccessor.impl().format(args + ", session: " + JSONAccessor.impl().format(si)));
                    } catch (Exception e) {
                        // Flushes buffered lines, sends the stack trace line by line, then flushes
                        // again. The desc set here is later replaced by the outer catch.
                        client2ControlLog.flush();
                        Util.errorStackList(e).forEach(client2ControlLog::log);
                        client2ControlLog.flush();
                        importPreviewDataResponse.setSuccess(false);
                        importPreviewDataResponse.setDesc(e.getMessage());
                        log.error(e.getMessage(), e);
                        throw new IllegalStateException("error, reject the task: " + e.getMessage() + JSONAccessor.impl().format(args + ", session: " + JSONAccessor.impl().format(si)));
                    }


                    // The provider may be null; the logged name is then null.
                    JobInTaskFlow.ImportTaskInfoProvider importTaskInfoProvider = jobInTaskFlow.importTaskInfoProvider(requestParamBody, si);
                    String name = importTaskInfoProvider == null ? null : importTaskInfoProvider.name();
                    Stream.from("update import record  , import record id: " + 1 + ", pre name: " + name).subscribe(s -> {
                        log.info(s);
                        client2ControlLog.log(s);
                    });


                    // One register request is reused by every heartbeat. The io thread adds its
                    // thread name, and each beat adds fresh stats.
                    ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest = new ClientNodeTaskRegisterRequest();

                    clientNodeTaskRegisterRequest.setTaskId(taskId);
                    clientNodeTaskRegisterRequest.setApp(clientNode.app());
                    clientNodeTaskRegisterRequest.setNode(clientNode.node());
                    clientNodeTaskRegisterRequest.setWorkApp(worker.getApp());
                    clientNodeTaskRegisterRequest.setWorkNode(worker.getNode());
                    // Marks this task's heartbeats as belonging to a preview.
                    clientNodeTaskRegisterRequest.setPreview(true);


                    // The shared record of the task. After submit, the request thread fills
                    // taskId, future and the model fields; the io thread sets ioThread,
                    // transientFunc and processingRowData.
                    SubmitTask submitTask = new SubmitTask();
                    submitTask.setTaskModel(new TaskModel());
                    TaskModel taskModel = submitTask.getTaskModel();
                    taskModel.setJobMeta(importPreviewDataRequest.getJobMeta());
                    taskModel.setJobHint(importPreviewDataRequest.getJobHint());
                    taskModel.setImportClientStat(new TaskModel.ImportClientStat());
                    TaskModel.ImportClientStat importClientStat = taskModel.getImportClientStat();
                    // Holds the row count and position label. The stream loop writes them, and
                    // transientFunc reads them on heartbeat and taskList threads.
                    JobInTaskFlow.RuntimeStat runtimeStat = new RuntimeStatImpl();

                    try {
                        // In the map before the io thread can run, so its finally always removes it.
                        submitTaskMap.put(taskKey, submitTask);
                        // Because the queue holds a single task, submit throws
                        // RejectedExecutionException when every thread is busy and one task
                        // already waits. That case is handled below.
                        Future<?> future = jobExecutor.submit(Util.catchRunnable(() -> {
                            // Recorded so that getStack and capture can reach the thread running
                            // this task.
                            submitTask.setIoThread(Thread.currentThread());
                            JobLog jobLog2Control = new JobLogImpl(client2ControlTransport, taskKey, taskId);
                            taskModel.setIoThreadName(Thread.currentThread().getName());
                            // Turns the running counters into stat fields, where rowCountAdded is
                            // the gain since the previous call. For example, sumRowCount 100 and
                            // rowCount 250 give rowCountAdded 150 and a new sumRowCount of 250.
                            // Both heartbeats and taskList call it, so each call moves the base.
                            taskModel.setTransientFunc(() -> {
                                int sumRowCount = importClientStat.getSumRowCount();
                                int rowCount = runtimeStat.rowCount();
                                importClientStat.setRowCountAdded(rowCount - sumRowCount);
                                importClientStat.setSumRowCount(rowCount);
                                String currentSegment = runtimeStat.currentSegment();
                                importClientStat.setCurrentSegment(currentSegment);
                            });
                            clientNodeTaskRegisterRequest.setIoThreadName(Thread.currentThread().getName());
                            // Single-thread scheduler used only for this task's heartbeat. Core
                            // timeout is allowed with a 60 s keep-alive, so its thread ends after
                            // the heartbeat is cancelled and it has been idle that long.
                            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1,
                                    Util.newThreadFactory("tmp"), new ThreadPoolExecutor.CallerRunsPolicy());
                            scheduledThreadPoolExecutor.setKeepAliveTime(60L, TimeUnit.SECONDS);
                            scheduledThreadPoolExecutor.allowCoreThreadTimeOut(true);
                            // Set when the inner catch has already sent the stack trace to
                            // control, so the outer catch sends only its one-line error.
                            AtomicBoolean pushErrorFlag = new AtomicBoolean(false);
                            try {
                                // doTask keeps the heartbeat running only while this callable
                                // runs.
                                doTask(() -> {
                                    Stream.from("to import all data ").subscribe(s -> {
                                        log.info(s);
                                        jobLog2Control.log(s);
                                    });
                                    jobLog2Control.flush();


                                    // Each preview segment is wrapped together with the worker
                                    // transport and the snapshots. The same list goes to the
                                    // preview context, so a segment index means the same segment
                                    // object in both.
                                    List<PreviewSegment> previewSegmentList = importPreviewDataRequest.getPreviewSegmentList();
                                    List<RPCReadableSegmentImpl> segmentList = new ArrayList<>(previewSegmentList.size());
                                    for (int i = 0; i < previewSegmentList.size(); i++) {
                                        PreviewSegment previewSegment = previewSegmentList.get(i);
                                        RPCReadableSegmentImpl rpcSegment = new RPCReadableSegmentImpl(
                                                importPreviewDataRequest.getSessionId(),
                                                importPreviewDataRequest.getDataSnapshot(),
                                                previewSegment,
                                                client2WorkTransport,
                                                importPreviewDataRequest.getPreviewSnapshot(),
                                                importPreviewDataRequest.getTaskId()
                                        );
                                        segmentList.add(rpcSegment);
                                    }

                                    // Buffers preview rows per block and puts each finished block
                                    // to the worker through the same transport.
                                    PreviewContextImpl previewContext = new PreviewContextImpl(
                                            importPreviewDataRequest.getSessionId(),
                                            importPreviewDataRequest.getDataSnapshot(),
                                            segmentList,
                                            client2WorkTransport,
                                            importPreviewDataRequest.getPreviewSnapshot(),
                                            importPreviewDataRequest.getTaskId()
                                    );
                                    // Collects per-row results and counters from
                                    // ImportContext.replyWithSegment and mark. It is sent to the
                                    // worker in the finally below, whatever the outcome.
                                    ReplyModel replyModel = new ReplyModel();
                                    // With preview true and a context, each non-empty row gets a
                                    // PreviewWriterImpl and is fed to the context after the bean
                                    // has handled it.
                                    JobInTaskFlow.DataRowStream<RequestParamBody> dataRowStream =
                                            dataRowStream0(importPreviewDataRequest.getPreDefParam().getDataExistStrategy()
                                                    , segmentList, requestParamBody, jobLog2Control, si, submitTask, replyModel, runtimeStat, jobMeta, true, previewContext, importPreviewDataRequest.getTaskId());
                                    try {
                                        // The bean drives the stream by subscribing, so rows are
                                        // read, counted and previewed on this io thread.
                                        jobInTaskFlow.preparePreview(dataRowStream);
                                        Stream.from("prepare preview all data , then push reply to work").subscribe(s -> {
                                            log.info(s);
                                            jobLog2Control.log(s);
                                        });
                                        jobLog2Control.flush();
                                    } catch (Throwable e) {
                                        // Records status -1 and the message in replyModel before
                                        // the reply is sent from the finally.
                                        dataRowStream.mark(JobInTaskFlow.StreamProcessResult.FAIL, e.getMessage());
                                        log.error("job in task flow error: " + e.getMessage(), e);
                                        jobLog2Control.log("job in task flow error: " + e.getMessage());
                                        jobLog2Control.flush(true);
                                        Util.errorStackList(e).forEach(jobLog2Control::log);
                                        jobLog2Control.flush(true);
                                        pushErrorFlag.set(true);
                                        throw Util.convert2RuntimeException(e);
                                    } finally {
                                        // Drops any buffered block without putting it. Blocks are
                                        // only put by preview and commitSegment while the stream
                                        // runs.
                                        previewContext.close();
                                        jobLog2Control.flush();
                                        // A killed task ends here with a CancellationException. It
                                        // replaces any exception already in flight and skips the
                                        // reply.
                                        if (submitTask.killed) {
                                            throw new CancellationException("task is cancelled");
                                        }
                                        // The reply is sent after success and after failure alike;
                                        // after a failure, replyModel carries status -1.
                                        PreviewReplyRequest previewReplyRequest = new PreviewReplyRequest();
                                        previewReplyRequest.setTaskId(taskId);
                                        previewReplyRequest.setApp(clientNode.app());
                                        previewReplyRequest.setNode(clientNode.node());
                                        previewReplyRequest.setWorkApp(worker.getApp());
                                        previewReplyRequest.setWorkNode(worker.getNode());
                                        previewReplyRequest.setReplyModel(replyModel);
                                        previewReplyRequest.setSessionId(importPreviewDataRequest.getSessionId());
                                        previewReplyRequest.setDataSnapshot(importPreviewDataRequest.getDataSnapshot());
                                        previewReplyRequest.setPreviewSnapshot(importPreviewDataRequest.getPreviewSnapshot());
                                        // Lists every preview segment index, so 3 segments give
                                        // [0, 1, 2].
                                        List<Integer> segmentIndexList = new ArrayList<>();
                                        for (int i = 0; i < importPreviewDataRequest.getPreviewSegmentList().size(); i++) {
                                            segmentIndexList.add(i);
                                        }
                                        previewReplyRequest.setSegmentList(segmentIndexList);
                                        PreviewReplyResponse previewReplyResponse = client2WorkTransport.importPreviewReply(previewReplyRequest);
                                        Stream.from("preview reply result: " + JSONAccessor.impl().format(previewReplyResponse)).subscribe(s -> {
                                            log.info(s);
                                            jobLog2Control.log(s);
                                        });
                                        // A failed reply push is only logged, and the task still
                                        // ends normally.
                                        if (previewReplyResponse == null || !previewReplyResponse.isSuccess()) {
                                            Stream.from("push preview reply fail???").subscribe(s -> {
                                                log.info(s);
                                                jobLog2Control.log(s);
                                            });
                                        }
                                        Stream.from("preview task completed, and all reply pushed to worker???").subscribe(s -> {
                                            log.info(s);
                                            jobLog2Control.log(s);
                                        });
                                    }
                                    return null;
                                }, client2WorkTransport, clientNodeTaskRegisterRequest, scheduledThreadPoolExecutor, jobTaskManager, submitTask);
                            } catch (Throwable e) {
                                // Every error gets one line in the control log. The stack follows
                                // only when the inner catch has not already sent it.
                                jobLog2Control.log("error: " + e.getMessage());
                                if (!pushErrorFlag.get()) {
                                    jobLog2Control.flush(true);
                                    Util.errorStackList(e).forEach(jobLog2Control::log);
                                    jobLog2Control.flush(true);
                                }
                                throw Util.convert2RuntimeException(e);
                            } finally {
                                // Runs whenever the io task ends, including by
                                // CancellationException. Removing the map entry and the id lets
                                // the same task id be admitted again, and makes cancel, getStack
                                // and capture report the task as not found.
                                submitTaskMap.remove(taskKey);
                                executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                                try {
                                    // The final model, with stats and user data, is written to
                                    // both logs. A failure here is logged and does not stop the
                                    // bean from being closed.
                                    log.info(JSONAccessor.impl().format(submitTask.getTaskModel()));
                                    jobLog2Control.log(JSONAccessor.impl().format(submitTask.getTaskModel()));
                                    jobLog2Control.log(taskKey + " > completed: " + Util.formatTime(LocalDateTime.now()));
                                    jobLog2Control.flush();
                                    jobLog2Control.close();
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                                try {
                                    // The bean is closed on the io thread because admission handed
                                    // it over when taskSubmit became true.
                                    jobInTaskFlow.close();
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        }));
                        // These fields are set after submit returns, so the io thread may already
                        // be running before future and taskId are filled in. The cancel endpoint
                        // checks future for null.
                        taskSubmit = true;
                        submitTask.setTaskId(importPreviewDataRequest.getTaskId());
                        submitTask.setFuture(future);
                        taskModel.setJobTaskId(importPreviewDataRequest.getTaskId());
                        taskModel.setWorkNode(importPreviewDataRequest.getWorker().getNode());
                        taskModel.setClientNode(ClientNode.UUID_STR);
                        taskModel.setAcceptTime(System.currentTimeMillis());
                        taskModel.setAcceptTimeStr(Util.formatTime(LocalDateTime.now()));
                        taskModel.setExport(false);
                        taskModel.setUri(uri);
                        taskModel.setClientApp(clientNode.app());
                        taskModel.setSession(session);
                        taskModel.setUserId(si == null ? null : si.getUserId());
                        taskModel.setUserName(si == null ? null : si.getUserName());
                        taskModel.setUserGroupId(si == null ? null : si.getGroupId());
                        log.info("OK, preview task is scheduled: " + taskKey);
                        // The only place where success becomes true.
                        importPreviewDataResponse.setSuccess(true);
                    } catch (RejectedExecutionException e) {
                        // The pool refused the task, so the map entry and the id are undone. The
                        // outer finally also closes the bean, since taskSubmit is still false.
                        submitTaskMap.remove(taskKey);
                        executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                        importPreviewDataResponse.setSuccess(false);
                        importPreviewDataResponse.setDesc("Rejected, resource is unavailable ");
                        throw Util.convert2RuntimeException(e);
                    }
                } catch (Exception e) {
                    // Sends the stack of any admission failure to control, then rethrows so that
                    // Util.lock's caller reports failure.
                    client2ControlLog.flush();
                    Util.errorStackList(e).forEach(client2ControlLog::log);
                    client2ControlLog.flush();
                    throw Util.convert2RuntimeException(e);
                } finally {
                    // Cleans up only when the runnable never reached the pool. After a rejection
                    // the id is removed a second time, which Set.remove allows for an id that is
                    // already gone.
                    if (!taskSubmit) {
                        executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                        jobInTaskFlow.close();
                    }
                }
                // The value returned from the lock callable is not used; the response object is
                // filled in by side effects.
                return importPreviewDataRequest;
            }, 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Every admission failure ends here, and desc becomes the message of the caught
            // exception.
            log.error(e.getMessage(), e);
            importPreviewDataResponse.setSuccess(false);
            importPreviewDataResponse.setDesc(e.getMessage());
        } finally {
            try {
                // The request-side log is closed even on success; the io thread logs through its
                // own JobLogImpl.
                client2ControlLog.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                // MDC values belong to this thread, so removing them keeps them out of the next
                // request this servlet thread serves.
                MDC.remove("traceId");
                MDC.remove("requestId");
            }
        }
        // Returned immediately. The import's outcome is reported to the worker and the control
        // log, not in this response.
        return importPreviewDataResponse;
    }


    /**
     * Admits a real import task. Admission, cleanup and response rules match preparePreview,
     * except that there is no snapshot check. The io task imports rows and then pushes a reply and
     * a commit to the worker.
     */
    @RequestMapping(path = "/submit")
    @ResponseBody
    public ImportPushDataResponse submit(@RequestBody ImportPushDataRequest importPushDataRequest) {
        String taskKey = "task_" + importPushDataRequest.getTaskId();
        MDC.put("traceId", taskKey);
        MDC.put("requestId", taskKey);
        log.info("receive a new task, we can do it???: " + JSONAccessor.impl().format(importPushDataRequest));
        ImportPushDataResponse importPushDataResponse = new ImportPushDataResponse();
        // There is no snapshot check here. The response starts as failure and becomes true only
        // after the runnable is accepted.
        importPushDataResponse.setSuccess(false);
        JobLog client2ControlLog = new JobLogImpl(client2ControlTransport, taskKey, importPushDataRequest.getTaskId());
        try {
            // Same admission under Util.lock per task key as in preparePreview: duplicate check,
            // control lock, record the id, find the bean, parse args, build the SubmitTask, then
            // submit.
            Util.lock(taskKey, () -> {
                if (executingJobTaskIdSet.contains(importPushDataRequest.getTaskId())) {
                    importPushDataResponse.setSuccess(false);
                    importPushDataResponse.setDesc("Rejected,the previous task is executing");
                    throw new IllegalStateException("the previous task is executing, reject the task: " + JSONAccessor.impl().format(importPushDataRequest));
                }
                TaskLockRequest taskLockRequest = new TaskLockRequest();
                taskLockRequest.setTaskId(importPushDataRequest.getTaskId());
                taskLockRequest.setNode(ClientNode.UUID_STR);
                TaskLockResponse taskLockResponse = client2ControlTransport.lockClient(taskLockRequest);
                if (taskLockResponse == null || !taskLockResponse.isSuccess()) {
                    importPushDataResponse.setSuccess(false);
                    throw new IllegalStateException("cannot get lock: " + JSONAccessor.impl().format(taskLockRequest));
                }
                receivedTaskCount.incrementAndGet();
                executingJobTaskIdSet.add(importPushDataRequest.getTaskId());

                final long taskId = importPushDataRequest.getTaskId();
                final String uri = importPushDataRequest.getJobMeta().getUri();
                final String args = importPushDataRequest.getArgs();
                importPushDataRequest.getPreDefParam();
                final String session = importPushDataRequest.getSession();
                final JobMeta jobMeta = importPushDataRequest.getJobMeta();
                final AppNode worker = importPushDataRequest.getWorker();
                final JobHint jobHint = importPushDataRequest.getJobHint();
                // Per-task manager used by the heartbeat in doTask. It sets killed and cancels the
                // Future of the task found under its key.
                JobTaskManager jobTaskManager = new JobTaskManager() {
                    @Override
                    public void cancel(long taskId) {
                        SubmitTask submitTask = submitTaskMap.get("task_" + taskId);
                        submitTask.setKilled(true);
                        submitTask.future.cancel(true);
                        Util.logLink("cancel the task")
                                .log(log::info)
                                .log(client2ControlLog::log);
                    }
                };
                ClientNode clientNode = clientNodeProvider.clientNode();

                SessionImpl si = Util.isEmpty(session) ? null : JSONAccessor.impl().read(session, SessionImpl.class);
                SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
                factory.setReadTimeout(45 * 1000);
                factory.setConnectTimeout(15 * 1000);
                RestTemplate restTemplate = new RestTemplate(factory);
                restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
                Client2WorkTransport client2WorkTransport = new Client2WorkRestClient(worker, restTemplate);
                Util.logLink("accepted , to import data??? : ")
                        .log(log::info)
                        .log(client2ControlLog::log);
                String beanUri = jobHint != null && Util.isNotEmpty(jobHint.getRedirectUri()) ? jobHint.getRedirectUri() : uri;
                JobInTaskFlow<RequestParamBody> jobInTaskFlow = jobInTaskFlowProvider.find(beanUri);
                if (jobInTaskFlow == null) {
                    Util.logLink("cannot find bean: " + beanUri)
                            .log(log::info)
                            .log(client2ControlLog::log);
                    executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                    throw new IllegalArgumentException("cannot find bean: " + beanUri);
                }
                boolean taskSubmit = false;
                try {
                    Util.logLink("find class: " + jobInTaskFlow.getClass().getName())
                            .log(log::info)
                            .log(client2ControlLog::log);
                    jobInTaskFlow.prepared();
                    Util.logLink("prepare bean : ")
                            .log(log::info)
                            .log(client2ControlLog::log);
                    RequestParamBody requestParamBody;
                    try {
                        Util.logLink(" to parse args: " + args)
                                .log(log::info)
                                .log(client2ControlLog::log);
                        requestParamBody = Util.isEmpty(args) ? null : jobInTaskFlow.requestParamBody(args, si);
                    } catch (NoPrivilegeException e) {
                        importPushDataResponse.setSuccess(false);
                        importPushDataResponse.setDesc("no privilege");
                        throw new IllegalStateException("no privilege, reject the task: " + JSONAccessor.impl().format(args + ", session: " + JSONAccessor.impl().format(si)));
                    } catch (Exception e) {
                        client2ControlLog.flush();
                        Util.errorStackList(e).forEach(client2ControlLog::log);
                        client2ControlLog.flush();
                        importPushDataResponse.setSuccess(false);
                        importPushDataResponse.setDesc(e.getMessage());
                        log.error(e.getMessage(), e);
                        throw new IllegalStateException("error, reject the task: " + e.getMessage() + JSONAccessor.impl().format(args + ", session: " + JSONAccessor.impl().format(si)));
                    }


                    JobInTaskFlow.ImportTaskInfoProvider importTaskInfoProvider = jobInTaskFlow.importTaskInfoProvider(requestParamBody, si);
                    String name = importTaskInfoProvider == null ? null : importTaskInfoProvider.name();
                    Util.logLink("update import record  , import record id: " + 1 + ", pre name: " + name)
                            .log(log::info)
                            .log(client2ControlLog::log);

                    // Unlike the preview path, the register request leaves preview unset.
                    ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest = new ClientNodeTaskRegisterRequest();

                    clientNodeTaskRegisterRequest.setTaskId(taskId);
                    clientNodeTaskRegisterRequest.setApp(clientNode.app());
                    clientNodeTaskRegisterRequest.setNode(clientNode.node());
                    clientNodeTaskRegisterRequest.setWorkApp(worker.getApp());
                    clientNodeTaskRegisterRequest.setWorkNode(worker.getNode());
                    SubmitTask submitTask = new SubmitTask();
                    submitTask.setTaskModel(new TaskModel());
                    TaskModel taskModel = submitTask.getTaskModel();
                    taskModel.setJobMeta(importPushDataRequest.getJobMeta());
                    taskModel.setJobHint(importPushDataRequest.getJobHint());
                    taskModel.setImportClientStat(new TaskModel.ImportClientStat());
                    TaskModel.ImportClientStat importClientStat = taskModel.getImportClientStat();
                    JobInTaskFlow.RuntimeStat runtimeStat = new RuntimeStatImpl();


                    try {
                        // In the map before the io thread can run, so its finally always removes it.
                        submitTaskMap.put(taskKey, submitTask);
                        // Rejected when all jobExecutor threads are busy and one task already
                        // waits in the queue; see the catch below.
                        Future<?> future = jobExecutor.submit(Util.catchRunnable(() -> {
                            submitTask.setIoThread(Thread.currentThread());
                            JobLog jobLog2Control = new JobLogImpl(client2ControlTransport, taskKey, taskId);
                            taskModel.setIoThreadName(Thread.currentThread().getName());
                            taskModel.setTransientFunc(() -> {
                                int sumRowCount = importClientStat.getSumRowCount();
                                int rowCount = runtimeStat.rowCount();
                                importClientStat.setRowCountAdded(rowCount - sumRowCount);
                                importClientStat.setSumRowCount(rowCount);
                                String currentSegment = runtimeStat.currentSegment();
                                importClientStat.setCurrentSegment(currentSegment);
                            });
                            clientNodeTaskRegisterRequest.setIoThreadName(Thread.currentThread().getName());
                            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1,
                                    Util.newThreadFactory("tmp"), new ThreadPoolExecutor.CallerRunsPolicy());
                            scheduledThreadPoolExecutor.setKeepAliveTime(60L, TimeUnit.SECONDS);
                            scheduledThreadPoolExecutor.allowCoreThreadTimeOut(true);
                            AtomicBoolean pushErrorFlag = new AtomicBoolean(false);
                            try {
                                doTask(() -> {
                                    Util.logLink("to import all data ")
                                            .log(log::info)
                                            .log(jobLog2Control::log);
                                    jobLog2Control.flush();


                                    // Per-row results for the reply, filled by mark and
                                    // replyWithSegment while the bean runs.
                                    ReplyModel replyModel = new ReplyModel();
                                    // The request's segments are streamed directly, with preview
                                    // false and no context. Rows therefore get
                                    // NotSupportedPreviewWriterImpl, every method of which throws.
                                    JobInTaskFlow.DataRowStream<RequestParamBody> dataRowStream =
                                            dataRowStream0(importPushDataRequest.getPreDefParam().getDataExistStrategy()
                                                    , importPushDataRequest.getSegmentList(), requestParamBody, jobLog2Control, si, submitTask, replyModel, runtimeStat, jobMeta, false, null, importPushDataRequest.getTaskId());
                                    try {
                                        // The bean subscribes to the stream and imports rows on
                                        // this io thread.
                                        jobInTaskFlow.execute(dataRowStream);
                                        Util.logLink("import all data , then push reply to work")
                                                .log(log::info)
                                                .log(jobLog2Control::log);
                                        jobLog2Control.flush();
                                    } catch (Throwable e) {
                                        // Stores status -1 and the message so that the reply sent
                                        // in the finally reports the failure.
                                        dataRowStream.mark(JobInTaskFlow.StreamProcessResult.FAIL, e.getMessage());
                                        log.error("job in task flow error: " + e.getMessage(), e);
                                        jobLog2Control.log("job in task flow error: " + e.getMessage());
                                        jobLog2Control.flush(true);
                                        Util.errorStackList(e).forEach(jobLog2Control::log);
                                        jobLog2Control.flush(true);
                                        pushErrorFlag.set(true);
                                        throw Util.convert2RuntimeException(e);
                                    } finally {
                                        jobLog2Control.flush();
                                        // A killed task sends neither reply nor commit, and its
                                        // CancellationException replaces any exception in flight.
                                        if (submitTask.killed) {
                                            throw new CancellationException("task is cancelled");
                                        }
                                        // The reply goes first, then the commit. Both run after
                                        // success and after failure, and a failed push is only
                                        // logged.
                                        ImportReplyRequest importReplyRequest = new ImportReplyRequest();
                                        importReplyRequest.setTaskId(taskId);
                                        importReplyRequest.setApp(clientNode.app());
                                        importReplyRequest.setNode(clientNode.node());
                                        importReplyRequest.setWorkApp(worker.getApp());
                                        importReplyRequest.setWorkNode(worker.getNode());
                                        importReplyRequest.setReplyModel(replyModel);
                                        ImportReplyResponse importReplyResponse = client2WorkTransport.importReply(importReplyRequest);
                                        Util.logLink("reply result: " + JSONAccessor.impl().format(importReplyResponse))
                                                .log(log::info)
                                                .log(jobLog2Control::log);
                                        if (importReplyResponse == null || !importReplyResponse.isSuccess()) {
                                            Util.logLink("push reply fail???")
                                                    .log(log::info)
                                                    .log(jobLog2Control::log);
                                        }
                                        // The commit is sent even when the reply push failed.
                                        ImportCommitRequest importCommitRequest = new ImportCommitRequest();
                                        importCommitRequest.setTaskId(taskId);
                                        importCommitRequest.setApp(clientNode.app());
                                        importCommitRequest.setNode(clientNode.node());
                                        importCommitRequest.setWorkApp(worker.getApp());
                                        importCommitRequest.setWorkNode(worker.getNode());
                                        ImportCommitResponse importCommitResponse = client2WorkTransport.importCommit(importCommitRequest);
                                        Util.logLink("commit result: " + JSONAccessor.impl().format(importCommitResponse))
                                                .log(log::info)
                                                .log(jobLog2Control::log);
                                        if (importCommitResponse == null || !importCommitResponse.isSuccess()) {
                                            Util.logLink("push commit fail???")
                                                    .log(log::info)
                                                    .log(jobLog2Control::log);
                                        }
                                        Util.logLink("task completed, and all reply pushed to worker, wait worker generate xlsx???")
                                                .log(log::info)
                                                .log(jobLog2Control::log);
                                    }
                                    return null;
                                }, client2WorkTransport, clientNodeTaskRegisterRequest, scheduledThreadPoolExecutor, jobTaskManager, submitTask);
                            } catch (Throwable e) {
                                jobLog2Control.log("error: " + e.getMessage());
                                if (!pushErrorFlag.get()) {
                                    jobLog2Control.flush(true);
                                    Util.errorStackList(e).forEach(jobLog2Control::log);
                                    jobLog2Control.flush(true);
                                }
                                throw Util.convert2RuntimeException(e);
                            } finally {
                                // Cleanup for every way the io task can end. The id and the map
                                // entry are removed, so cancel, getStack and capture no longer
                                // find the task and the id can be admitted again.
                                submitTaskMap.remove(taskKey);
                                executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                                try {
                                    log.info(JSONAccessor.impl().format(submitTask.getTaskModel()));
                                    jobLog2Control.log(JSONAccessor.impl().format(submitTask.getTaskModel()));
                                    jobLog2Control.log(taskKey + " > completed: " + Util.formatTime(LocalDateTime.now()));
                                    jobLog2Control.flush();
                                    jobLog2Control.close();
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                                try {
                                    jobInTaskFlow.close();
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        }));
                        // From here on cleanup belongs to the io thread. The fields below are set
                        // after submit, so future may still be null if cancel runs early.
                        taskSubmit = true;
                        submitTask.setTaskId(importPushDataRequest.getTaskId());
                        submitTask.setFuture(future);
                        taskModel.setJobTaskId(importPushDataRequest.getTaskId());
                        taskModel.setWorkNode(importPushDataRequest.getWorker().getNode());
                        taskModel.setClientNode(ClientNode.UUID_STR);
                        taskModel.setAcceptTime(System.currentTimeMillis());
                        taskModel.setAcceptTimeStr(Util.formatTime(LocalDateTime.now()));
                        taskModel.setExport(false);
                        taskModel.setUri(uri);
                        taskModel.setClientApp(clientNode.app());
                        taskModel.setSession(session);
                        taskModel.setUserId(si == null ? null : si.getUserId());
                        taskModel.setUserName(si == null ? null : si.getUserName());
                        taskModel.setUserGroupId(si == null ? null : si.getGroupId());
                        log.info("OK, the task is scheduled: " + taskKey);
                        importPushDataResponse.setSuccess(true);
                    } catch (RejectedExecutionException e) {
                        // Undo after the pool refuses the task; the outer finally then closes the
                        // bean because taskSubmit stayed false.
                        submitTaskMap.remove(taskKey);
                        executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                        importPushDataResponse.setSuccess(false);
                        importPushDataResponse.setDesc("Rejected, resource is unavailable ");
                        throw Util.convert2RuntimeException(e);
                    }
                } catch (Exception e) {
                    client2ControlLog.flush();
                    Util.errorStackList(e).forEach(client2ControlLog::log);
                    client2ControlLog.flush();
                    throw Util.convert2RuntimeException(e);
                } finally {
                    // Only a task that never reached the pool is cleaned up here.
                    if (!taskSubmit) {
                        executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                        jobInTaskFlow.close();
                    }
                }
                return importPushDataRequest;
            }, 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            importPushDataResponse.setSuccess(false);
            importPushDataResponse.setDesc(e.getMessage());
        } finally {
            try {
                client2ControlLog.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                MDC.remove("traceId");
                MDC.remove("requestId");
            }
        }
        return importPushDataResponse;
    }

    /**
     * Builds the stream the bean reads rows through, plus the context, config and logger it
     * reaches from that stream. preview selects PreviewWriterImpl and pushes rows into
     * previewContext; submit passes false and null. The reply index and cancel flag captured here
     * live as long as the returned stream.
     */
    private JobInTaskFlow.DataRowStream<RequestParamBody> dataRowStream0(final DataExistStrategy dataExistStrategy,
                                                                         final List<? extends ReadableSegment> readableSegmentList,
                                                                         RequestParamBody requestParamBody,
                                                                         JobLog jobLog2Control
            , Session session
            , SubmitTask submitTask
            , ReplyModel replyModel
            , JobInTaskFlow.RuntimeStat runtimeStat, JobMeta jobMeta, boolean preview, PreviewContext previewContext, Long taskId) {
        // The stats written here are the ones that heartbeats and taskList report.
        TaskModel.ImportClientStat importClientStat = submitTask.getTaskModel().getImportClientStat();

        // The only predefined setting passed to the bean is the request's data-exist strategy.
        ImportPreDefConfImpl importPreDefConf = new ImportPreDefConfImpl();
        importPreDefConf.setDataExistStrategy(dataExistStrategy);

        // Reply rows keyed by "segment:fromRow:toRow", so segment 0, rows 5 to 5, gives "0:5:5".
        // Access is guarded by the synchronized replyWithSegment.
        Map<String, ReplyRowModel> replyModelIndex = new HashMap<>();
        // Set by the bean through ImportContext.cancel. subscribe stops quietly on this flag,
        // whereas a kill throws.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        JobInTaskFlow.ImportContext importContext = new JobInTaskFlow.ImportContext() {
            @Override
            public void cancel() {
                cancelled.set(true);
            }

            // The first reply for a range adds a row and counts it once by its result. Later
            // replies for the same range overwrite the result and add their desc, but the counters
            // keep the first result: a range first FAIL then SUCCESS stays in errorCount.
            // synchronized serializes calls on this context, which share the HashMap and
            // replyModel.
            @Override
            public synchronized void replyWithSegment(int segment, int fromRow, int toRow, String desc, JobInTaskFlow.Result result) {
                String key = segment + ":" + fromRow + ":" + toRow;
                ReplyRowModel rrm = replyModelIndex.get(key);
                if (rrm == null) {
                    replyModel.setReplyCallCount(replyModel.getReplyCallCount() + 1);
                    // Any other result still counts as a call but adds to none of the three
                    // counters.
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
                    rrm.setResult(result.name());
                    // The desc list stops growing once it holds more than 100 entries. The check
                    // runs before the add, so it tops out at 101 entries, while the result is
                    // still updated.
                    if (rrm.getDescList().size() > 100) {
                        return;
                    }
                    rrm.getDescList().add(desc);
                }
            }

        };
        // Gives the bean the parsed request body (null for empty args) and the predefined config.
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

        // Limit on the number of lines the limit logger forwards to control.
        int maxClientLogCount = jobMeta.getMaxClientLogCount();

        LimitLogger limitLogger = new LimitLogger() {
            final AtomicLong limit = new AtomicLong();

            @Override
            public void log(String content) {
                log.info(content);
                if (limit.incrementAndGet() > maxClientLogCount) {
                    Util.logLink("limit logger,cannot push log to control, exceed max log count: " + maxClientLogCount)
                            .log(log::info)
                            .log(jobLog2Control::log);
                    return;
                }
                jobLog2Control.log(content);
            }
        };

        // Totals are computed once from each segment's rowCount and stay fixed even if the stream
        // is read again.
        int segmentCount = readableSegmentList.size();
        int rowCount = 0;
        for (ReadableSegment segment : readableSegmentList) {
            rowCount = rowCount + segment.rowCount();
        }
        final int finalRowCount = rowCount;
        importClientStat.setMaxRowCount(finalRowCount);
        importClientStat.setSegmentCount(readableSegmentList.size());
        // The stream is single-pass until reset: subscribe needs reset to be true, and sets it
        // false when it finishes or is cancelled between rows.
        return new JobInTaskFlow.DataRowStream<RequestParamBody>() {
            // Starts true so that the first subscribe needs no reset call.
            final AtomicBoolean reset = new AtomicBoolean(true);
            final Long jobTaskId = taskId;

            // Allows another pass and marks resetStream in the stats. The row count in runtimeStat
            // is not cleared, so a second pass adds to the same total.
            @Override
            public JobInTaskFlow.DataRowStream<RequestParamBody> reset() {
                reset.set(true);
                importClientStat.setResetStream(true);
                return this;
            }

            // SUCCESS stores status 1, and FAIL stores -1 with the message. Any other value leaves
            // replyModel unchanged.
            @Override
            public void mark(JobInTaskFlow.StreamProcessResult streamProcessResult, String msg) {
                if (streamProcessResult == JobInTaskFlow.StreamProcessResult.SUCCESS) {
                    replyModel.setStatus(1);
                } else if (streamProcessResult == JobInTaskFlow.StreamProcessResult.FAIL) {
                    replyModel.setStatus(-1);
                    replyModel.setFailMsg(msg);
                }
            }

            // Walks every segment in order, header first and then each row. Kill checks throw
            // CancellationException, while the bean's own cancel ends the pass by returning.
            @Override
            public void subscribe(JobInTaskFlow.DataRowListener dataRowListener) {
                if (!reset.get()) {
                    throw new IllegalStateException("need reset stream before subscribe it.");
                }

                for (int segmentIndex = 0; segmentIndex < readableSegmentList.size(); segmentIndex++) {
                    // A kill comes from runtimeStat or from the killed flag set by the cancel
                    // paths, and is checked before each segment and each row.
                    if (runtimeStat.cancelled() || submitTask.killed) {
                        throw new CancellationException("task is cancelled");
                    }
                    if (cancelled.get()) {
                        Util.logLink("cancel the import flow, segment: " + segmentIndex)
                                .log(log::info)
                                .log(jobLog2Control::log);
                        reset.set(false);
                        return;
                    }
                    ReadableSegment segment = readableSegmentList.get(segmentIndex);
                    // Header cells are indexed by path and by scan order, so HeaderLookup can
                    // answer both lookup(path) and lookup(index).
                    Map<String, Segment.Header.Cell> headerCellMap = new HashMap<>();
                    List<Segment.Header.Cell> headerCellList = new ArrayList<>();
                    segment.header().scanUp2Down(new Segment.Header.Scan() {
                        @Override
                        public void scan(Segment.Header.Cell cell) {
                            headerCellMap.put(cell.path(), cell);
                            headerCellList.add(cell);
                        }
                    });
                    // The listener sees the header before any row and may refuse it by cancelling
                    // through importContext.
                    dataRowListener.onHeader(segmentIndex, segment.header(), importContext);
                    // A cancel during the header check stops the whole pass before any row of this
                    // segment is read.
                    if (cancelled.get()) {
                        Util.logLink("cannot pass header validation, break importing flow")
                                .log(log::info)
                                .log(jobLog2Control::log);
                        return;
                    }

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
                    // The row count comes from the segment itself, and row indexes run from 0 to
                    // size - 1.
                    int size = segment.rowCount();
                    for (int rowIndex = 0; rowIndex < size; rowIndex++) {
                        if (runtimeStat.cancelled() || submitTask.killed) {
                            throw new CancellationException("task is cancelled");
                        }
                        // Every row, empty or not, counts toward progress.
                        runtimeStat.rowCountAdd(1);
                        // Progress label of the form "segment#name: row/size"; segment 1, row 37
                        // of 200 gives "1#<name>: 37/200".
                        runtimeStat.currentSegment(segmentIndex + "#" + segment.name() + ": " + rowIndex + "/" + size);
                        if (cancelled.get()) {
                            Util.logLink("cancel the import flow, segment: " + segmentIndex)
                                    .log(log::info)
                                    .log(jobLog2Control::log);
                            reset.set(false);
                            return;
                        }
                        Map<String, Object> data = segment.getRow(rowIndex);
                        // a row counts as empty unless some string cell has non-blank text
                        boolean allEmpty = true;
                        // Only a String with non-blank text makes the row non-empty; null,
                        // numbers, arrays and lists all leave it empty. So {a: null, b: "  ", c:
                        // 5} is skipped.
                        for (Object v : data.values()) {
                            if (v == null) {

                            } else if (v instanceof String) {
                                String sv = (String) v;
                                if (sv != null && Util.isNotEmpty(sv.trim())) {
                                    allEmpty = false;
                                    break;
                                }
                            } else {
                                if (v.getClass().isArray()
                                        || List.class.isAssignableFrom(v.getClass())
                                ) {

                                }
                            }
                        }
                        // Skipped rows have already advanced progress above, but they reach no
                        // listener and no preview.
                        if (!allEmpty) {
                            JobInTaskFlow.DataRowImpl dataRow = new JobInTaskFlow.DataRowImpl();
                            // The preview row key, if present, moves from the user data onto the
                            // DataRow.
                            dataRow.setPreviewRowId((String) data.get("_preview_key_"));
                            dataRow.setSegment(segmentIndex);
                            dataRow.setRowNum(rowIndex);
                            // Works on a copy kept in insertion order, so removing the key leaves
                            // the original map, which capture shows, intact.
                            HashMap<String, Object> userDataMap = new LinkedHashMap<>(data);
                            userDataMap.remove("_preview_key_");
                            dataRow.setData(userDataMap);
                            dataRow.setHeaderLookup(headerLookup);
                            // Each row gets a fresh writer; in preview mode it keeps whatever data
                            // the listener passes to preview().
                            JobInTaskFlow.PreviewWriter previewWriter = preview ? new PreviewWriterImpl(previewContext, dataRow) : new NotSupportedPreviewWriterImpl();
                            dataRow.setPreviewWriter(previewWriter);

                            // Replaced on every row and keyed "segment#row", such as "0#12". It
                            // holds the original row, preview key included, and capture returns it
                            // to show the row currently being processed.
                            Map<String, List<Map<String, Object>>> processingRowData = new HashMap<>();
                            processingRowData.put(Util.convert2String(segmentIndex + "#" + rowIndex), Arrays.asList(data));
                            submitTask.setProcessingRowData(processingRowData);
                            // Rows reach the listener one at a time on the io thread, with segment
                            // and row index already set on the DataRow.
                            dataRowListener.onRow(dataRow, importContext);
                            // Once the listener returns, the writer's header and its data go into
                            // the context's block buffer. The header is created empty if the
                            // listener never asked for one, and the data is null if preview() was
                            // never called.
                            if (previewContext != null && preview) {
                                PreviewWriterImpl pw = (PreviewWriterImpl) previewWriter;
                                previewContext.preview(segmentIndex, rowIndex, pw.header(), pw.data);
                            }
                        }
                    }
                    // Puts the segment's last open block and clears the buffer, so the next
                    // segment starts empty.
                    if (previewContext != null && preview) {
                        previewContext.commitSegment(segmentIndex);
                    }
                }
                // A full pass ends the stream, so calling subscribe again needs reset().
                reset.set(false);
            }

            // Number of segments given, fixed when the stream was built.
            @Override
            public int segmentCount() {
                return segmentCount;
            }

            // Sum of rows over all segments, including blank rows that subscribe skips.
            @Override
            public long rowCount() {
                return finalRowCount;
            }

            // Reads the segment's own count; an index out of range throws from the list.
            @Override
            public long rowCount(int segment) {
                return readableSegmentList.get(segment).rowCount();
            }

            @Override
            public Session session() {
                return session;
            }

            @Override
            public JobInTaskFlow.ImportConf<RequestParamBody> importConf() {
                return importConf;
            }

            @Override
            public LimitLogger limitLogger() {
                return limitLogger;
            }

            @Override
            public Long jobTaskId() {
                return jobTaskId;
            }
        };
    }


    /**
     * Kills a task running on this node. found is true once the task is in both the id set and the
     * map, and success reports whether the Future is cancelled after cancel(true).
     */
    @RequestMapping(path = "/cancel")
    @ResponseBody
    public TaskCancelResponse cancel(@RequestBody TaskCancelRequest taskCancelRequest) {
        TaskCancelResponse taskCancelResponse = new TaskCancelResponse();
        taskCancelResponse.setApp(clientNodeProvider.clientNode().app());
        taskCancelResponse.setNode(ClientNode.UUID_STR);
        long taskId = taskCancelRequest.getTaskId();
        // An id missing from the set is reported as unknown, even if a map entry exists.
        if (!executingJobTaskIdSet.contains(taskId)) {
            taskCancelResponse.setFound(false);
            taskCancelResponse.setSuccess(false);
            taskCancelResponse.setDesc("cannot find task");
            return taskCancelResponse;
        }
        // Set membership alone is not enough, because the map entry holds the Future and the
        // flags.
        SubmitTask submitTask = submitTaskMap.get("task_" + taskId);
        if (submitTask == null) {
            taskCancelResponse.setFound(false);
            taskCancelResponse.setSuccess(false);
            taskCancelResponse.setDesc("cannot find task");
            return taskCancelResponse;
        }
        // killed is set before the Future check, so the row loops and the reply finally blocks
        // stop the task even when the Future is not set yet.
        submitTask.setKilled(true);
        taskCancelResponse.setFound(true);
        Future<?> future = submitTask.future;
        if (future == null) {
            taskCancelResponse.setSuccess(false);
            taskCancelResponse.setDesc("cannot find io thread");
            return taskCancelResponse;
        }
        // cancel(true) interrupts the io thread if it is running. isCancelled is true when the
        // cancel takes effect, and false when the task had already completed.
        future.cancel(true);
        taskCancelResponse.setSuccess(future.isCancelled());
        taskCancelResponse.setDesc("done cancel");
        return taskCancelResponse;
    }

    /**
     * Returns a snapshot of the io thread's current stack as strings. The task must be in the set
     * and the map, and its io thread must have started.
     */
    @RequestMapping(path = "/getStack")
    @ResponseBody
    public TaskStackGetResponse getStack(@RequestBody TaskStackGetRequest taskStackGetRequest) {
        TaskStackGetResponse taskStackGetResponse = new TaskStackGetResponse();
        long taskId = taskStackGetRequest.getTaskId();
        if (!executingJobTaskIdSet.contains(taskId)) {
            taskStackGetResponse.setFound(false);
            taskStackGetResponse.setSuccess(false);
            taskStackGetResponse.setDesc("cannot find task");
            return taskStackGetResponse;
        }
        SubmitTask submitTask = submitTaskMap.get("task_" + taskId);
        if (submitTask == null) {
            taskStackGetResponse.setFound(false);
            taskStackGetResponse.setSuccess(false);
            taskStackGetResponse.setDesc("cannot find task");
            return taskStackGetResponse;
        }
        // ioThread is set only once the io runnable starts, so a queued task reports no io thread.
        Thread ioThread = submitTask.ioThread;
        if (ioThread == null) {
            taskStackGetResponse.setFound(false);
            taskStackGetResponse.setSuccess(false);
            taskStackGetResponse.setDesc("cannot find io thread");
            return taskStackGetResponse;
        }
        taskStackGetResponse.setFound(true);
        taskStackGetResponse.setSuccess(true);
        // The stack is a point-in-time snapshot, and the thread keeps running.
        StackTraceElement[] stackTraceElements = ioThread.getStackTrace();
        List<String> stackList = new ArrayList<>(stackTraceElements.length);
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            stackList.add(stackTraceElement.toString());
        }
        taskStackGetResponse.setThread(ioThread.getName());
        taskStackGetResponse.setStackList(stackList);
        return taskStackGetResponse;
    }

    /**
     * Returns the raw row last handed to the listener, keyed "segment#row", or null when no
     * non-empty row has been reached yet.
     */
    @RequestMapping(path = "/capture")
    @ResponseBody
    public TaskCaptureResponse capture(@RequestBody TaskCaptureRequest taskCaptureRequest) {
        TaskCaptureResponse taskCaptureResponse = new TaskCaptureResponse();
        long taskId = taskCaptureRequest.getTaskId();
        if (!executingJobTaskIdSet.contains(taskId)) {
            taskCaptureResponse.setFound(false);
            taskCaptureResponse.setSuccess(false);
            taskCaptureResponse.setDesc("cannot find task");
            return taskCaptureResponse;
        }
        SubmitTask submitTask = submitTaskMap.get("task_" + taskId);
        if (submitTask == null) {
            taskCaptureResponse.setFound(false);
            taskCaptureResponse.setSuccess(false);
            taskCaptureResponse.setDesc("cannot find task");
            return taskCaptureResponse;
        }
        Thread ioThread = submitTask.ioThread;
        if (ioThread == null) {
            taskCaptureResponse.setFound(false);
            taskCaptureResponse.setSuccess(false);
            taskCaptureResponse.setDesc("cannot find io thread");
            return taskCaptureResponse;
        }
        taskCaptureResponse.setFound(true);
        taskCaptureResponse.setSuccess(true);
        taskCaptureResponse.setTaskId(taskId);
        taskCaptureResponse.setData(submitTask.getProcessingRowData());
        return taskCaptureResponse;
    }

    @Data
    public static class SubmitTask {
        private long taskId;
        private Future<?> future;
        private TaskModel taskModel;
        /**
         * Set by every cancel path. It is read by the row loops in subscribe and before the reply
         * in both io tasks.
         */
        private boolean killed;
        /**
         * Left out of both JSON and Java serialization, since it holds a live thread handle.
         */
        @JsonIgnore
        private transient Thread ioThread;
        /**
         * The last non-empty row given to the listener; see capture.
         */
        private Map<String, List<Map<String, Object>>> processingRowData;
    }

    /**
     * Task control as seen from outside this class. The per-request anonymous managers implement
     * only cancel, while the static instance also lists tasks and reports the received count.
     */
    public static interface JobTaskManager {
        void cancel(long taskId);

        /**
         * The default refuses; only SimpleJobTaskManager lists tasks.
         */
        default List<TaskModel> taskList() {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns the manager published by afterPropertiesSet, which is null until this bean has
         * been initialized. It creates nothing.
         */
        static JobTaskManager getOrCreate() {
            return instance;
        }

        /**
         * The default is 0; SimpleJobTaskManager returns the live counter.
         */
        default int receivedTaskCount() {
            return 0;
        }

    }

    /**
     * Static, so whichever ImportEndpoint finishes initialization last decides what getOrCreate
     * returns.
     */
    private static JobTaskManager instance;

    /**
     * Spring calls this after injection; it publishes this bean's manager to static callers.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        instance = simpleJobTaskManager;
    }


    /**
     * Bound to this bean instance, so it reads this bean's map and counter.
     */
    private final SimpleJobTaskManager simpleJobTaskManager = new SimpleJobTaskManager();

    private class SimpleJobTaskManager implements JobTaskManager {

        /**
         * Same effect as the cancel endpoint but found through the map alone. A missing task or a
         * missing Future makes it return quietly, and in the second case killed is still set.
         */
        @Override
        public void cancel(long taskId) {
            SubmitTask submitTask = submitTaskMap.get("task_" + taskId);
            if (submitTask == null) {
                return;
            }
            submitTask.setKilled(true);
            if (submitTask.future == null) {
                return;
            }
            submitTask.future.cancel(true);
            log.info("cancel the task");
        }

        /**
         * Refreshes each task's stats before listing, and the returned models are the live
         * objects. The refresh also moves the rowCountAdded base that heartbeats use. A task whose
         * io thread has not set transientFunc yet fails the refresh; the failure is logged and the
         * task is still listed.
         */
        @Override
        public List<TaskModel> taskList() {
            List<TaskModel> taskModelList = new ArrayList<>(submitTaskMap.size());
            for (SubmitTask submitTask : submitTaskMap.values()) {
                TaskModel taskModel = submitTask.getTaskModel();
                try {
                    TransientFunc transientFunc = taskModel.getTransientFunc();
                    transientFunc.run();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                taskModelList.add(taskModel);
            }
            return taskModelList;
        }

        @Override
        public int receivedTaskCount() {
            return receivedTaskCount.get();
        }
    }


    /**
     * Runs the callable on the calling io thread while a heartbeat beats on taskHeartbeat every 5
     * seconds, starting at once. The heartbeat stops when the callable ends, and checked
     * exceptions from the callable come out as runtime exceptions.
     */
    private <T> T doTask(Callable<T> callable
            , Client2WorkTransport client2WorkTransport
            , ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest
            , ScheduledExecutorService taskHeartbeat
            , JobTaskManager jobTaskManager
            , SubmitTask submitTask) {
        ScheduledFuture<?> scheduledFuture = taskHeartbeat.scheduleWithFixedDelay(Util.catchRunnable(new Util.CatchRunnable() {
            // Count of consecutive failed heartbeats. It lives in the single runnable, so it
            // persists across beats.
            int failCount = 0;

            @Override
            public void run() throws Exception {
                // Read on every beat because the request thread sets taskId only after submit.
                long taskId = submitTask.taskId;
                TaskModel taskModel = submitTask.getTaskModel();
                // Stats are refreshed first so that the beat carries current progress.
                try {
                    TransientFunc transientFunc = taskModel.getTransientFunc();
                    transientFunc.run();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                TaskModel.ImportClientStat importClientStat = taskModel.getImportClientStat();
                clientNodeTaskRegisterRequest.setImportClientStat(importClientStat);
                // A null or unsuccessful response counts as a failure. An exception thrown by the
                // call leaves the count unchanged, because the increment is never reached.
                ClientNodeTaskRegisterResponse clientNodeTaskRegisterResponse = client2WorkTransport.importHeartbeat(clientNodeTaskRegisterRequest);
                log.info("heartbeat from work(" + clientNodeTaskRegisterRequest.getWorkApp() + ":" + clientNodeTaskRegisterRequest.getWorkNode() + ") : " + JSONAccessor.impl().format(clientNodeTaskRegisterResponse));
                if (clientNodeTaskRegisterResponse != null && clientNodeTaskRegisterResponse.isSuccess()) {
                    failCount = 0;
                } else {
                    ++failCount;
                    // The sixth consecutive failure and every failure after it call cancel. With
                    // one beat every 5 s from time 0, that is about 25 s plus call time; a success
                    // in between restarts the count.
                    if (failCount > 5) {
                        jobTaskManager.cancel(taskId);
                    }
                }
            }
        }), 0, 5, TimeUnit.SECONDS);
        // The callable runs on the caller's thread, so interrupts from a Future cancel reach it
        // directly.
        try {
            return callable.call();
        } catch (Exception e) {
            throw Util.convert2RuntimeException(e);
        } finally {
            // true interrupts a beat in progress; the scheduler thread then ends after its 60 s
            // keep-alive.
            scheduledFuture.cancel(true);
            log.info("cancel heartbeat thread");
        }
    }


    /**
     * Progress counters for one task, written by the stream loop on the io thread and read by
     * heartbeat and taskList threads.
     */
    static class RuntimeStatImpl implements JobInTaskFlow.RuntimeStat {
        private final AtomicInteger rowCount = new AtomicInteger(0);
        /**
         * Last progress label set by subscribe, such as "1#<name>: 37/200".
         */
        String segment;

        @Override
        public void rowCountAdd(int added) {
            rowCount.addAndGet(added);
        }

        @Override
        public int rowCount() {
            return rowCount.get();
        }

        @Override
        public void currentSegment(String segment) {
            this.segment = segment;
        }

        @Override
        public String currentSegment() {
            return segment;
        }

        /**
         * volatile so that a cancel() from another thread is seen by the row loops, which check
         * cancelled() before each segment and each row.
         */
        private volatile boolean cancelled;

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public boolean cancelled() {
            return cancelled;
        }
    }


    /**
     * Writer handed to each row in preview mode. The listener sets the row's preview data here,
     * and subscribe then reads the data and header back into the context.
     */
    public static class PreviewWriterImpl implements JobInTaskFlow.PreviewWriter {

        private final PreviewContext previewContext;
        final transient JobInTaskFlow.DataRow dataRow;
        /**
         * Last map passed to preview, or null when the listener never called it.
         */
        private Map<String, Object> data;

        public PreviewWriterImpl(PreviewContext previewContext, JobInTaskFlow.DataRow dataRow) {
            this.previewContext = previewContext;
            this.dataRow = dataRow;
        }

        @Override
        public void preview(Map<String, Object> data) {
            this.data = data;
        }

        /**
         * Converts the model to a map by formatting it to JSON and reading it back.
         */
        @Override
        public void preview(Model model) {
            preview(JSONAccessor.impl().read(JSONAccessor.impl().format(model)));
        }

        /**
         * True once any writer of the same segment has created that segment's header.
         */
        @Override
        public boolean headerExists() {
            return previewContext.header(dataRow.segment()) != null;
        }

        /**
         * Returns the segment's header, creating an empty HeaderImpl on first use; all rows of a
         * segment share one header.
         */
        @Override
        public Segment.Header header() {
            if (headerExists()) {
                return previewContext.header(dataRow.segment());
            }
            return previewContext.createHeader(dataRow.segment());
        }


        public Map<String, Object> getData() {
            return data;
        }
    }


    /**
     * Writer used for real imports; every preview call throws UnsupportedOperationException.
     */
    public static class NotSupportedPreviewWriterImpl implements JobInTaskFlow.PreviewWriter {

        @Override
        public void preview(Map<String, Object> data) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void preview(Model model) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean headerExists() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Segment.Header header() {
            throw new UnsupportedOperationException();
        }

    }


    /**
     * Buffers the previewed rows of the current block and puts each finished block to the worker.
     * Rows arrive in order from subscribe. A block is put when a row from another block appears,
     * or when commitSegment ends the segment, and headers per segment are created on demand by
     * PreviewWriterImpl.
     */
    static class PreviewContextImpl implements PreviewContext, Closeable {
        private final String sessionId;

        private final long dataSnapshot;

        private final long previewSnapshot;
        final List<RPCReadableSegmentImpl> segmentList;
        final Client2WorkTransport client2WorkTransport;
        /**
         * Metadata copy of the block being filled, null before the first row of a segment.
         */
        PreviewBlock current;
        /**
         * Header per segment index, cast to HeaderImpl when sent; createHeader only ever stores
         * HeaderImpl.
         */
        final Map<Integer, Segment.Header> segmentHeader = new ConcurrentHashMap<>();
        /**
         * Buffered rows by row index for the current segment, cleared only by commitSegment and
         * close.
         */
        final Map<Integer, Row> rowMap = new ConcurrentHashMap<>();
        final long jobTaskId;

        public PreviewContextImpl(final String sessionId, final long dataSnapshot, List<RPCReadableSegmentImpl> segmentList, Client2WorkTransport client2WorkTransport, long previewSnapshot, long jobTaskId) {
            this.sessionId = sessionId;
            this.dataSnapshot = dataSnapshot;
            this.segmentList = segmentList;
            this.client2WorkTransport = client2WorkTransport;
            this.previewSnapshot = previewSnapshot;
            this.jobTaskId = jobTaskId;
        }

        /**
         * One buffered preview row; only its data is read when a block is built.
         */
        @Data
        class Row implements Model {
            int segment;
            int rowIndex;
            Segment.Header header;
            Map<String, Object> data;
        }

        /**
         * Stores the row, then finds its block from the segment. The first row only opens a block,
         * a row of the same block just stays buffered, and a row of a new block causes the current
         * block to be put. If a segment's blocks were rows 0-99 and 100-199, rows 0-99 are
         * buffered, then row 100 puts block 0 with those rows and opens block 100-199.
         */
        @Override
        public void preview(int segment, int rowIndex, Segment.Header header, Map<String, Object> data) {
            Row row = new Row();
            row.setSegment(segment);
            row.setRowIndex(rowIndex);
            row.setHeader(header);
            row.setData(data);
            // Stored before the block check, so a row that opens a new block stays buffered for
            // that block.
            rowMap.put(rowIndex, row);
            RPCReadableSegmentImpl rpcReadableSegment = segmentList.get(segment);
            // Block layout comes from the readable segment the row belongs to.
            PreviewBlock previewBlock = rpcReadableSegment.previewBlock(rowIndex);
            if (current == null) {
                current = previewBlock.cloneOnlyMeta();
                return;
            }
            if (current.getBlockIndex() == previewBlock.getBlockIndex()) {
                return;
            }
            // the row opens a new block: push the finished block to the worker
            PreviewBlockPutRequest previewBlockPutRequest = new PreviewBlockPutRequest();
            previewBlockPutRequest.setJobTaskId(jobTaskId);
            previewBlockPutRequest.setSessionId(sessionId);
            previewBlockPutRequest.setDataSnapshot(dataSnapshot);
            previewBlockPutRequest.setPreviewSnapshot(previewSnapshot);
            // The segment's header, or null when no writer created one.
            previewBlockPutRequest.setHeader((HeaderImpl) segmentHeader.get(segment));
            List<PreviewRow> rowList = new ArrayList<>();
            // Collects the buffered rows inside the finished block's range; rows of the new block
            // lie outside it and wait.
            for (int i = current.getFromRow(); i <= current.getToRow(); i++) {
                Row rw = rowMap.get(i);
                // a blank row was skipped by the stream and has no preview row
                if (rw == null) {
                    continue;
                }
                PreviewRow previewRow = new PreviewRow();
                previewRow.setData(rw.getData());
                // Row id built from the session, preview snapshot, segment and row index.
                previewRow.setRowId(PreviewDef.rowId(sessionId, previewSnapshot, segment, i));
                rowList.add(previewRow);
            }
            current.setRowList(rowList);
            previewBlockPutRequest.setPreviewBlock(current);
            PreviewBlockPutResponse previewBlockPutResponse = client2WorkTransport.previewBlockPut(previewBlockPutRequest);
            // A cancelled put ends the preview with a CancellationException, and any other failed
            // put throws a RuntimeException; either one ends the stream.
            if (previewBlockPutResponse.isCancelled()) {
                throw new CancellationException("preview task is cancelled, cannot put preview data: "
                        + previewBlockPutRequest.getPreviewBlock().path() + ":" + previewBlockPutRequest.getDataSnapshot()
                );
            }
            if (!previewBlockPutResponse.isSuccess()) {
                throw new RuntimeException("cannot put preview data: "
                        + previewBlockPutRequest.getPreviewBlock().path() + ":" + previewBlockPutRequest.getDataSnapshot());
            }
            // The new row's block becomes the current one.
            current = previewBlock.cloneOnlyMeta();
        }


        /**
         * Puts the segment's open block, if there is one, by the same rules as preview. The
         * finally then clears the buffer even when the put fails.
         */
        @Override
        public void commitSegment(int segment) {
            try {
                // no row of the segment was previewed: nothing to put
                if (current == null) {
                    return;
                }
                PreviewBlockPutRequest previewBlockPutRequest = new PreviewBlockPutRequest();
                previewBlockPutRequest.setJobTaskId(jobTaskId);
                previewBlockPutRequest.setSessionId(sessionId);
                previewBlockPutRequest.setDataSnapshot(dataSnapshot);
                previewBlockPutRequest.setPreviewSnapshot(previewSnapshot);
                previewBlockPutRequest.setHeader((HeaderImpl) segmentHeader.get(segment));
                List<PreviewRow> rowList = new ArrayList<>();
                for (int i = current.getFromRow(); i <= current.getToRow(); i++) {
                    Row rw = rowMap.get(i);
                    if (rw == null) {
                        continue;
                    }
                    PreviewRow previewRow = new PreviewRow();
                    previewRow.setData(rw.getData());
                    previewRow.setRowId(PreviewDef.rowId(sessionId, previewSnapshot, segment, i));
                    rowList.add(previewRow);
                }
                current.setRowList(rowList);
                previewBlockPutRequest.setPreviewBlock(current);
                PreviewBlockPutResponse previewBlockPutResponse = client2WorkTransport.previewBlockPut(previewBlockPutRequest);
                if (previewBlockPutResponse.isCancelled()) {
                    throw new CancellationException("preview task is cancelled, cannot put preview data: "
                            + previewBlockPutRequest.getPreviewBlock().path() + ":" + previewBlockPutRequest.getDataSnapshot()
                    );
                }
                if (!previewBlockPutResponse.isSuccess()) {
                    throw new RuntimeException("cannot put preview data: "
                            + previewBlockPutRequest.getPreviewBlock().path() + ":" + previewBlockPutRequest.getDataSnapshot());
                }
            } finally {
                // Reset so that the next segment opens a fresh block.
                current = null;
                rowMap.clear();
            }
        }

        @Override
        public Segment.Header header(int segment) {
            return segmentHeader.get(segment);
        }

        /**
         * computeIfAbsent creates the header once, and every caller for a segment gets that same
         * header.
         */
        @Override
        public Segment.Header createHeader(int segment) {
            return segmentHeader.computeIfAbsent(segment, integer -> new HeaderImpl());
        }

        /**
         * Discards the buffer without sending it.
         */
        @Override
        public void close() throws IOException {
            current = null;
            rowMap.clear();
        }
    }

    /**
     * Preview sink used by subscribe and PreviewWriterImpl: rows arrive per segment, a commit
     * follows each segment, and there is one header per segment index.
     */
    public static interface PreviewContext {

        void preview(int segment, int rowIndex, Segment.Header header, Map<String, Object> data);

        void commitSegment(int segment);

        Segment.Header header(int segment);

        Segment.Header createHeader(int segment);

    }

}
