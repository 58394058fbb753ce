/*
 * Runs export tasks that a control node hands to this client node. submit takes the task lock from
 * control, asks the chosen worker for resources and, unless the task is a retry, creates an export
 * record on the worker. It then builds an NFS or in-memory OutStore and hands the export to a
 * shared io thread pool. That thread fills the store, sends heartbeats with row statistics to the
 * worker, and pushes the segments to the worker through HttpWriter. Each running task is tracked
 * by id in executingJobTaskIdSet and under "task_<id>" in submitTaskMap, and cancel, getStack,
 * capture and JobTaskManager read both.
 */
package com.teldatro.iohub.sdk.client.outstream;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.teldatro.iohub.sdk.client.Client2ControlTransport;
import com.teldatro.iohub.sdk.client.Client2WorkRestClient;
import com.teldatro.iohub.sdk.client.Client2WorkTransport;
import com.teldatro.iohub.sdk.client.ClientNodeProvider;
import com.teldatro.iohub.sdk.client.IOHubClientActive;
import com.teldatro.iohub.sdk.client.IOHubClientConfig;
import com.teldatro.iohub.sdk.client.JobLog;
import com.teldatro.iohub.sdk.client.JobLogImpl;
import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterRequest;
import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterResponse;
import com.teldatro.iohub.sdk.model.CreateExportRecordRequest;
import com.teldatro.iohub.sdk.model.CreateExportRecordResponse;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.TaskCancelRequest;
import com.teldatro.iohub.sdk.model.TaskCancelResponse;
import com.teldatro.iohub.sdk.model.TaskCaptureRequest;
import com.teldatro.iohub.sdk.model.TaskCaptureResponse;
import com.teldatro.iohub.sdk.model.TaskLockRequest;
import com.teldatro.iohub.sdk.model.TaskLockResponse;
import com.teldatro.iohub.sdk.model.TaskModel;
import com.teldatro.iohub.sdk.model.TaskStackGetRequest;
import com.teldatro.iohub.sdk.model.TaskStackGetResponse;
import com.teldatro.iohub.sdk.model.TaskSubmitRequest;
import com.teldatro.iohub.sdk.model.TaskSubmitResponse;
import com.teldatro.iohub.sdk.model.outstream.ExportPushStartRequest;
import com.teldatro.iohub.sdk.model.outstream.ExportPushStartResponse;
import com.teldatro.iohub.sdk.model.proto.IO;
import com.teldatro.iohub.sdk.model.proto.LimitLogger;
import com.teldatro.iohub.sdk.model.proto.NoPrivilegeException;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.iohub.sdk.model.proto.internal.InMemoryOutStore;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.iohub.sdk.model.proto.internal.NFSOutStore;
import com.teldatro.iohub.sdk.model.proto.internal.RowTransLogConfig;
import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vclient.ClientNode;
import com.teldatro.module.shared.spring.rbac.SessionImpl;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * Each endpoint looks a task up in two steps: the executing id set first, then the map entry. A
 * task that passes the first check can still be missing from the map for a moment, and the
 * endpoint then reports "cannot find task".
 */
@IOHubClientActive
@RestController("com.teldatro.iohub.sdk.client.outstream.ExportEndpoint")
@RequestMapping("/feign/iohub-job/processing")
public class ExportEndpoint implements InitializingBean {

    private final static Logger log = LoggerFactory.getLogger(ExportEndpoint.class);

    /**
     * Used to take the task lock at control and to carry every JobLogImpl line for a task back to
     * control.
     */
    @Autowired
    private Client2ControlTransport jobClient2ControlTransport;

    /**
     * Worked sizing: with 8 processors and IOHUB_EXPORT_IO unset (0), the core size is max(min(16,
     * 64), 0) = 16 and the maximum is max(max(16, 1024), 0) = 1024. The queue holds a single
     * waiting task, so beyond the core threads the pool starts new threads up to the maximum. Once
     * it is full, AbortPolicy throws RejectedExecutionException, which submit turns into a
     * "resource unavailable" answer. Threads above the core count idle out after 600 seconds. The
     * field is static, so every instance shares the pool.
     */
    private final static ExecutorService jobExecutor = new ThreadPoolExecutor(
            Math.max(Math.min(Runtime.getRuntime().availableProcessors() * 2, 64), Config.ConfigPriority.option().getInt("IOHUB_EXPORT_IO", 0)),
            Math.max(Math.max(Runtime.getRuntime().availableProcessors() * 2, 1024), Config.ConfigPriority.option().getInt("IOHUB_EXPORT_IO", 0)), 600, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1),
            Util.newThreadFactory("iohub-export-io"),
            new ThreadPoolExecutor.AbortPolicy()
    );

    /**
     * A task id is added once control grants the lock and removed on every path that ends the
     * task. While present it blocks a second submit for the same id.
     */
    private final Set<Long> executingJobTaskIdSet = ConcurrentHashMap.newKeySet();

    /**
     * Keyed "task_" + taskId. The io thread's finally removes the entry, and the rejected-submit
     * handler removes it too.
     */
    final Map<String, SubmitTask> submitTaskMap = new ConcurrentHashMap<>();

    @Data
    public static class SubmitTask {
        private long taskId;
        private Future<?> future;
        private TaskModel taskModel;
        /**
         * Set by either cancel path. The io thread checks it after the store is closed and before
         * any data is pushed to the worker.
         */
        private boolean killed;
        @JsonIgnore
        private transient OutStore.RuntimeStat runtimeStat;
        @JsonIgnore
        private transient Thread ioThread;
        @JsonIgnore
        private transient OutStore outStore;
    }

    /**
     * Counts submits that won the control lock, even ones that later fail.
     * SimpleJobTaskManager.receivedTaskCount exposes it.
     */
    final AtomicInteger receivedTaskCount = new AtomicInteger(0);

    @RequestMapping("/submit")
    @ResponseBody
    public TaskSubmitResponse submit(@RequestBody TaskSubmitRequest taskSubmitRequest) {
        // The same key serves as the MDC trace id, the Util.lock key, the submitTaskMap key and
        // the JobLog key.
        String taskKey = "task_" + taskSubmitRequest.getTaskId();
        MDC.put("traceId", taskKey);
        MDC.put("requestId", taskKey);
        log.info("receive a new task, we can do it???: " + JSONAccessor.impl().format(taskSubmitRequest));
        TaskSubmitResponse taskSubmitResponse = new TaskSubmitResponse();
        // Starts as false. Only the line after a successful executor submit sets it to true, so
        // every failure returns false together with whatever desc the failing step set.
        taskSubmitResponse.setSubmitted(false);
        // This log covers the submit phase only. The io thread opens its own JobLog for the
        // execution phase.
        JobLog client2ControlLog = new JobLogImpl(jobClient2ControlTransport, taskKey, taskSubmitRequest.getTaskId());
        try {
            // The body runs through Util.lock keyed by the task key with a 10-second limit. Any
            // exception it throws ends up in the outer catch, which logs it and still returns the
            // response.
            Util.lock(taskKey, () -> {
                // Refuses a duplicate submit while this node is still running the same task id.
                if (executingJobTaskIdSet.contains(taskSubmitRequest.getTaskId())) {
                    taskSubmitResponse.setSubmitted(false);
                    taskSubmitResponse.setDesc("Rejected,the previous task is executing");
                    throw new IllegalStateException("the previous task is executing, reject the task: " + JSONAccessor.impl().format(taskSubmitRequest));
                }
                TaskLockRequest taskLockRequest = new TaskLockRequest();
                taskLockRequest.setTaskId(taskSubmitRequest.getTaskId());
                taskLockRequest.setNode(ClientNode.UUID_STR);
                // Control grants the lock to this node's UUID. A null reply counts as a refusal.
                TaskLockResponse taskLockResponse = jobClient2ControlTransport.lockClient(taskLockRequest);
                if (taskLockResponse == null || !taskLockResponse.isSuccess()) {
                    taskSubmitResponse.setSubmitted(false);
                    throw new IllegalStateException("cannot get lock: " + JSONAccessor.impl().format(taskLockRequest));
                }
                receivedTaskCount.incrementAndGet();
                // From here on the id must be removed on every failure path. The resource check
                // below does this by hand because the guarding finally is not yet in place.
                executingJobTaskIdSet.add(taskSubmitRequest.getTaskId());

                final long taskId = taskSubmitRequest.getTaskId();
                final String uri = taskSubmitRequest.getUri();
                final String args = taskSubmitRequest.getArgs();
                final String session = taskSubmitRequest.getSession();
                final boolean retry = taskSubmitRequest.isRetry();
                final Integer exportTaskId = taskSubmitRequest.getExportTaskId();
                final JobMeta jobMeta = taskSubmitRequest.getJobMeta();
                final AppNode worker = taskSubmitRequest.getWorker();
                final JobHint jobHint = taskSubmitRequest.getJobHint();

                // Per-task manager handed to the heartbeat. It cancels through the map entry and
                // also writes the cancellation to the control log of this submit.
                JobTaskManager jobTaskManager = new JobTaskManager() {
                    @Override
                    public void cancel(long taskId) {
                        SubmitTask submitTask = submitTaskMap.get("task_" + taskId);
                        submitTask.setKilled(true);
                        submitTask.future.cancel(true);
                        Util.logLink("cancel the task").log(log::info).log(client2ControlLog::log);
                    }
                };

                final ClientNode clientNode = clientNodeProvider.clientNode();
                // An empty session string gives a null session, and every user, group and name
                // field derived from it then becomes null.
                final SessionImpl session0 = Util.isEmpty(session) ? null : JSONAccessor.impl().read(session, SessionImpl.class);

                SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
                // The read timeout is 45 s and the connect timeout 15 s, for every call this task
                // makes to the worker.
                simpleClientHttpRequestFactory.setReadTimeout(45 * 1000);
                simpleClientHttpRequestFactory.setConnectTimeout(15 * 1000);

                final RestTemplate restTemplate = new RestTemplate(simpleClientHttpRequestFactory);
                // Placing a UTF-8 StringHttpMessageConverter at index 0 makes it win over the
                // default string converter for String bodies.
                restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));

                // All worker calls for this task go through this client: start,
                // createExportRecord, exportHeartbeat and the HttpWriter push.
                Client2WorkTransport client2WorkTransport = new Client2WorkRestClient(worker, restTemplate);
                // Asks the worker to reserve resources. The request carries the user fields from
                // the session and an MD5 of the raw args.
                ExportPushStartRequest exportPushStartRequest = new ExportPushStartRequest();
                exportPushStartRequest.setTaskId(taskId);
                exportPushStartRequest.setApp(clientNode.app());
                exportPushStartRequest.setClientNode(clientNode.node());
                exportPushStartRequest.setWorkApp(worker.getApp());
                exportPushStartRequest.setWorkNode(worker.getNode());
                exportPushStartRequest.setExportTaskId(exportTaskId);
                exportPushStartRequest.setJobHint(jobHint);
                exportPushStartRequest.setSession(session);
                exportPushStartRequest.setUserId(session0 == null ? null : session0.getUserId());
                exportPushStartRequest.setUserName(session0 == null ? null : session0.getUserName());
                exportPushStartRequest.setUserGroupId(session0 == null ? null : session0.getGroupId());
                exportPushStartRequest.setArgs(args);
                exportPushStartRequest.setArgsMd5(Util.md5(args));
                exportPushStartRequest.setUri(uri);
                exportPushStartRequest.setJobMeta(jobMeta);
                exportPushStartRequest.setLocalStorage(taskSubmitRequest.isLocalStorage());

                Util.logLink("to request resource : ").log(log::info).log(client2ControlLog::log);
                ExportPushStartResponse exportPushStartResponse = client2WorkTransport.start(exportPushStartRequest);
                // Fails on a null reply as well. The desc then becomes "resource limit," with
                // nothing after the comma.
                if (exportPushStartResponse == null || !exportPushStartResponse.isSuccess()) {
                    Util.logLink("cannot get enough resource , break the export task.").log(log::info).log(client2ControlLog::log);
                    taskSubmitResponse.setSubmitted(false);
                    taskSubmitResponse.setDesc("resource limit," + (exportPushStartResponse == null ? "" : exportPushStartResponse.getDesc()));
                    executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                    throw new IllegalStateException("resource limit, reject the task: " + JSONAccessor.impl().format(taskSubmitRequest));
                }
                Util.logLink("get request resource : ").log(log::info).log(client2ControlLog::log);
                // A non-empty redirectUri in the job hint takes priority over the request uri when
                // the flow is chosen.
                JobOutTaskFlow<RequestParamBody> jobOutTaskFlow = jobOutTaskFlowProvider.find(
                        jobHint != null && Util.isNotEmpty(jobHint.getRedirectUri()) ? jobHint.getRedirectUri() : uri);
                // Tracks who must close jobOutTaskFlow and free the task id. While it is false, the
                // finally block below does. Once the executor has accepted the task, the io
                // thread's finally does instead.
                boolean taskSubmit = false;
                try {
                    // prepared() runs before parsing. From here on the finally below closes the
                    // flow when the task never reaches the executor.
                    jobOutTaskFlow.prepared();
                    Util.logLink("prepare bean : ").log(log::info).log(client2ControlLog::log);

                    RequestParamBody requestParamBody = null;
                    // On retry, args are read as JSON straight into the flow's paramType, and no
                    // export name is fetched and no export record is created. Otherwise the flow
                    // parses args against the session, names the export, and the worker records
                    // it.
                    if (retry) {
                        requestParamBody = JSONAccessor.impl().read(args, jobOutTaskFlow.paramType());
                    } else {
                        try {
                            requestParamBody = jobOutTaskFlow.requestParamBody(args, session0);
                            Util.logLink("param parsed : " + JSONAccessor.impl().format(requestParamBody)).log(log::info).log(client2ControlLog::log);
                        } catch (NoPrivilegeException e) {
                            taskSubmitResponse.setSubmitted(false);
                            taskSubmitResponse.setDesc("no privilege");
                            throw new IllegalStateException("no privilege, reject the task: " + JSONAccessor.impl().format(taskSubmitRequest));
                        } catch (Throwable t) {
                            client2ControlLog.flush();
                            Util.errorStackList(t).forEach(client2ControlLog::log);
                            client2ControlLog.flush(true);
                            taskSubmitResponse.setSubmitted(false);
                            taskSubmitResponse.setDesc(t.getMessage());
                            log.error(t.getMessage(), t);
                            throw new IllegalStateException("error, reject the task: " + t.getMessage() + JSONAccessor.impl().format(taskSubmitRequest));
                        }

                        Util.logLink("to get export name").log(log::info).log(client2ControlLog::log);
                        JobOutTaskFlow.ExportTaskInfoProvider exportTaskInfoProvider;
                        try {
                            // The provider may be null, in which case the export name sent to the
                            // worker is null.
                            exportTaskInfoProvider = jobOutTaskFlow.exportTaskInfoProvider(requestParamBody, session0);
                            Util.logLink("completedly get export name : " + (exportTaskInfoProvider == null ? null : exportTaskInfoProvider.name())).log(log::info).log(client2ControlLog::log);
                        } catch (Exception e) {
                            client2ControlLog.flush();
                            Util.errorStackList(e).forEach(client2ControlLog::log);
                            client2ControlLog.flush(true);
                            taskSubmitResponse.setSubmitted(false);
                            taskSubmitResponse.setDesc(e.getMessage());
                            log.error(e.getMessage(), e);
                            throw new IllegalStateException("error, cannot get export name: " + e.getMessage() + JSONAccessor.impl().format(taskSubmitRequest));
                        }
                        CreateExportRecordRequest createExportRecordRequest = new CreateExportRecordRequest();
                        createExportRecordRequest.setRequestParamBody(requestParamBody);
                        createExportRecordRequest.setExportTaskName(exportTaskInfoProvider == null ? null : exportTaskInfoProvider.name());
                        createExportRecordRequest.setTaskId(taskId);
                        createExportRecordRequest.setApp(clientNode.app());
                        createExportRecordRequest.setNode(clientNode.node());
                        createExportRecordRequest.setWorkApp(worker.getApp());
                        createExportRecordRequest.setWorkNode(worker.getNode());
                        createExportRecordRequest.setUserId(session0 == null ? null : session0.getUserId());
                        createExportRecordRequest.setGroupId(session0 == null ? null : session0.getGroupId());
                        createExportRecordRequest.setJobMeta(jobMeta);
                        createExportRecordRequest.setLocalStorage(taskSubmitRequest.isLocalStorage());
                        CreateExportRecordResponse exportRecord = client2WorkTransport.createExportRecord(createExportRecordRequest);
                        Util.logLink("createExportRecord: " + JSONAccessor.impl().format(exportRecord)).log(log::info).log(client2ControlLog::log);
                        // A successful reply without an export task id still counts as a failure.
                        // On success the id goes back to control in the submit response.
                        if (exportRecord == null || !exportRecord.isSuccess() || exportRecord.getExportTaskId() == null) {
                            Util.logLink("cannot get exportRecord id , break the export task.").log(log::info).log(client2ControlLog::log);
                            taskSubmitResponse.setSubmitted(false);
                            taskSubmitResponse.setDesc("cannot create exportRecord");
                            throw new IllegalStateException("cannot create exportRecord: " + JSONAccessor.impl().format(taskSubmitRequest));
                        }
                        Util.logLink("created export record  , export record id: " + exportRecord.getExportTaskId()).log(log::info).log(client2ControlLog::log);
                        taskSubmitResponse.setExportTaskId(exportRecord.getExportTaskId());
                    }

                    // jobMeta chooses the store type unless the hint names one. For example, an
                    // outStore of "NAS" picks NFS, while "memory" picks the in-memory store even
                    // when jobMeta.isNfs() is true.
                    boolean nfs = jobMeta.isNfs();

                    if (jobHint != null) {
                        if (Util.isNotEmpty(jobHint.getOutStore())) {
                            nfs = "nfs".equalsIgnoreCase(jobHint.getOutStore()) || "nas".equalsIgnoreCase(jobHint.getOutStore());
                        }
                    }

                    OutStore outStore;
                    if (nfs) {
                        RowTransLogConfig rowTransLogConfig = new RowTransLogConfig();
                        // Worked example: jobMeta region row count 0 with no hint gives 1000, and
                        // jobMeta 0 with a hint of 500 gives 500. A positive hint value always
                        // overrides jobMeta.
                        int regionRowCount = jobMeta.getRegionRowCount() > 0 ? jobMeta.getRegionRowCount() : 1_000;
                        if (jobHint != null && jobHint.getRegionRowCount() > 0) {
                            regionRowCount = jobHint.getRegionRowCount();
                        }
                        rowTransLogConfig.setRegionRowCount(regionRowCount);
                        rowTransLogConfig.setCompressed(jobMeta.isCompressed());
                        // Each task writes under <nfsPath>/client-<node uuid>/export/<taskId>, so
                        // tasks and nodes never share a directory.
                        outStore = new NFSOutStore(
                                ioHubClientConfig.nfsPath() + "/client-" + ClientNode.UUID_STR + "/export/" + taskId,
                                1,
                                rowTransLogConfig, jobMeta.isClientDataCut(), jobMeta.getMaxRowCountPerSegmentAtClientDataCut()
                        );
                    } else {
                        Util.logLink("create memory out store, maxRowCountInMemory: " + jobMeta.getMaxRowCountInMemory()).log(log::info).log(client2ControlLog::log);
                        // The segment count is capped at 10, so a jobMeta segmentCount of 16 gives
                        // 10 segments.
                        outStore = new InMemoryOutStore(Math.min(jobMeta.getSegmentCount(), 10), jobMeta.getMaxRowCountInMemory());
                    }
                    Util.logLink("create out store , nfs ? : " + nfs).log(log::info).log(client2ControlLog::log);

                    // One request object is reused for every heartbeat of this task. The heartbeat
                    // runnable attaches fresh stats to it before each send.
                    final ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest = new ClientNodeTaskRegisterRequest();
                    clientNodeTaskRegisterRequest.setTaskId(taskId);
                    clientNodeTaskRegisterRequest.setApp(clientNode.app());
                    clientNodeTaskRegisterRequest.setNode(clientNode.node());
                    clientNodeTaskRegisterRequest.setWorkApp(worker.getApp());
                    clientNodeTaskRegisterRequest.setWorkNode(worker.getNode());
                    clientNodeTaskRegisterRequest.setVersion(14);
                    clientNodeTaskRegisterRequest.setMinVersion(2);
                    clientNodeTaskRegisterRequest.setPatch(0);
                    clientNodeTaskRegisterRequest.setBt(IO.BUILD_TIME);

                    // Effectively final copy, needed because requestParamBody is assigned on more
                    // than one path and the lambda below must capture it.
                    RequestParamBody finalRequestParamBody = requestParamBody;

                    // The TaskModel is what taskList returns and what the io thread logs at the
                    // end. exportClientStat inside it is refreshed in place by transientFunc.
                    SubmitTask submitTask = new SubmitTask();
                    submitTask.setTaskModel(new TaskModel());
                    TaskModel taskModel = submitTask.getTaskModel();
                    taskModel.setJobMeta(taskSubmitRequest.getJobMeta());
                    taskModel.setJobHint(taskSubmitRequest.getJobHint());
                    taskModel.setExportClientStat(new TaskModel.ExportClientStat());
                    TaskModel.ExportClientStat exportClientStat = taskModel.getExportClientStat();
                    submitTask.setRuntimeStat(outStore.runtimeStat());
                    submitTask.setTaskId(taskSubmitRequest.getTaskId());
                    taskModel.setJobTaskId(taskSubmitRequest.getTaskId());
                    taskModel.setExportTaskId(taskSubmitRequest.getExportTaskId());
                    taskModel.setWorkNode(taskSubmitRequest.getWorker().getNode());
                    taskModel.setClientNode(ClientNode.UUID_STR);
                    taskModel.setExport(true);
                    taskModel.setUri(uri);
                    taskModel.setClientApp(clientNode.app());
                    taskModel.setSession(session);
                    taskModel.setUserId(session0 == null ? null : session0.getUserId());
                    taskModel.setUserName(session0 == null ? null : session0.getUserName());
                    taskModel.setUserGroupId(session0 == null ? null : session0.getGroupId());
                    exportClientStat.setArgs(args);
                    exportClientStat.setArgsMd5(Util.md5(args));
                    exportClientStat.setConvertArgs(JSONAccessor.impl().format(finalRequestParamBody));

                    try {
                        // The task enters the map before the io thread can run, so the io
                        // thread's finally always removes it. Until the future is set, cancel
                        // answers "cannot find io thread".
                        submitTaskMap.put(taskKey, submitTask);
                        // Util.catchRunnable wraps the io body. The body also catches every
                        // Throwable itself, so control reaches its cleanup finally on any outcome.
                        final Future<?> future = jobExecutor.submit(Util.catchRunnable(() -> {
                            // Recording the thread and store here lets /getStack and /capture
                            // inspect the live task.
                            submitTask.setIoThread(Thread.currentThread());
                            submitTask.setOutStore(outStore);
                            JobLog jobLog2Control = new JobLogImpl(jobClient2ControlTransport, taskKey, taskId);
                            taskModel.setIoThreadName(Thread.currentThread().getName());
                            // Recomputes the stats from the store's current runtime values.
                            // rowCountAdded is the change since the last refresh: a previous sum
                            // of 1200 and a current count of 1500 give 300 added and a new sum of
                            // 1500.
                            taskModel.setTransientFunc(() -> {
                                OutStore.RuntimeStat runtimeStat = outStore.runtimeStat();
                                int sumRowCount = exportClientStat.getSumRowCount();
                                int rowCount = runtimeStat.rowCount();
                                exportClientStat.setRowCountAdded(rowCount - sumRowCount);
                                exportClientStat.setSumRowCount(rowCount);
                                exportClientStat.setCurrentSegment(runtimeStat.currentSegment());
                                exportClientStat.setSegmentCount(runtimeStat.segmentCount());
                                exportClientStat.setLastIoTimeStr(Util.formatTime(Util.dateTime(runtimeStat.lastIoTimeMs())));
                                exportClientStat.setByteSize(runtimeStat.byteSize());
                                exportClientStat.setJsonByteSize(runtimeStat.jsonByteSize());
                                exportClientStat.setCompressedByteSize(runtimeStat.compressedByteSize());
                                exportClientStat.setMaxRowRegionByteSize(runtimeStat.maxRowRegionByteSize());

                                exportClientStat.setFollowedSegmentList(runtimeStat.followedSegmentList());
                            });

                            clientNodeTaskRegisterRequest.setIoThreadName(Thread.currentThread().getName());
                            // A private one-thread scheduler carries this task's heartbeats.
                            // CallerRunsPolicy runs a rejected submission on the calling thread,
                            // and the core thread may exit after 60 idle seconds. It is shut down
                            // in the finally below.
                            final ScheduledExecutorService taskHeartbeat = new ScheduledThreadPoolExecutor(1, Util.newThreadFactory("tmp"), new ThreadPoolExecutor.CallerRunsPolicy());
                            ((ScheduledThreadPoolExecutor) taskHeartbeat).setKeepAliveTime(60, TimeUnit.SECONDS);
                            ((ScheduledThreadPoolExecutor) taskHeartbeat).allowCoreThreadTimeOut(true);
                            // Set once the execute failure has already sent its stack to control,
                            // so the outer catch does not send it again.
                            AtomicBoolean pushErrorFlag = new AtomicBoolean(false);
                            try {
                                doTask(() -> {
                                    int maxClientLogCount = jobMeta.getMaxClientLogCount();
                                    Util.logLink("create limit logger, maxClientLogCount: " + maxClientLogCount).log(log::info).log(jobLog2Control::log);
                                    ((LimitLogger.LimitLoggerSetter) outStore).setLimitLogger(
                                            new LimitLogger() {
                                                final AtomicLong limit = new AtomicLong();

                                                @Override
                                                public void log(String content) {
                                                    log.info(content);
                                                    // Every call is counted and logged locally. With a
                                                    // limit of 100, the 101st and later messages stay
                                                    // local and each one logs a warning.
                                                    if (limit.incrementAndGet() > maxClientLogCount) {
                                                        log.warn("limit logger,cannot push log to control, exceed max client log count: " + maxClientLogCount);
                                                        return;
                                                    }
                                                    jobLog2Control.log(content);
                                                }
                                            }
                                    );
                                    Util.logLink("to get all data ").log(log::info).log(jobLog2Control::log);
                                    jobLog2Control.flush();
                                    try {
                                        // commit runs only when execute returns normally. The
                                        // finally sends one more heartbeat and closes the store
                                        // even after a failure.
                                        jobOutTaskFlow.execute(finalRequestParamBody, outStore);
                                        outStore.commit();
                                    } catch (Throwable t) {
                                        log.error("job out task flow error: " + t.getMessage(), t);
                                        jobLog2Control.log("job out task flow error: " + t.getMessage());
                                        jobLog2Control.flush(true);
                                        Util.errorStackList(t).forEach(jobLog2Control::log);
                                        jobLog2Control.flush(true);
                                        pushErrorFlag.set(true);
                                        throw Util.convert2RuntimeException(t);
                                    } finally {
                                        // A fresh runnable with its own failCount of zero is built
                                        // here, so this single beat can never reach the
                                        // more-than-5 cancel threshold.
                                        submitClientStatRunnable0(submitTask, clientNodeTaskRegisterRequest, client2WorkTransport, jobTaskManager).run();
                                        outStore.close();
                                    }

                                    Util.logLink("got all data , then push meta to work").log(log::info).log(jobLog2Control::log);
                                    jobLog2Control.flush();

                                    // Builds a per-segment row summary. For example, two segments
                                    // of 500 and 300 rows give ",s0: 500,s1: 300".
                                    OutStore.Stat stat = outStore.stat();
                                    if (Util.isNotEmpty(stat.getSegmentStatList())) {
                                        StringBuilder stringBuilder = new StringBuilder();
                                        for (int i = 0; i < stat.getSegmentStatList().size(); i++) {
                                            OutStore.SegmentStat segmentStat = stat.getSegmentStatList().get(i);
                                            stringBuilder.append(",s" + i + ": " + segmentStat.getRowCount());
                                        }
                                        log.info(stringBuilder.toString());
                                        jobLog2Control.log(stringBuilder.toString());
                                    }
                                    jobLog2Control.flush();

                                    // Checked after the store is closed. A task cancelled during
                                    // execution stops here and pushes nothing to the worker.
                                    if (submitTask.killed) {
                                        throw new CancellationException("task is cancelled");
                                    }
                                    jobLog2Control.flush();
                                    HttpWriter httpWriter = new HttpWriter(client2WorkTransport);
                                    // Sends every segment in outStore.sdList() to the worker and
                                    // then commits, all under this task's id.
                                    httpWriter.writeAndCommit(outStore.sdList(), outStore, taskId, clientNode, worker, jobLog2Control, jobMeta);

                                    Util.logLink("task completed, and all data pushed to worker, wait worker generate xlsx???").log(log::info).log(jobLog2Control::log);
                                    return null;
                                }, client2WorkTransport, clientNodeTaskRegisterRequest, taskHeartbeat, jobTaskManager, submitTask);
                            } catch (Throwable t) {
                                // Nothing is rethrown from here, so a failed export ends in this
                                // catch. Control learns of it only through these log lines.
                                if (!pushErrorFlag.get()) {
                                    jobLog2Control.flush(true);
                                    Util.errorStackList(t).forEach(jobLog2Control::log);
                                    jobLog2Control.flush(true);
                                }
                                Util.logLink("error: " + t.getMessage(), t).logError(log::error).log(jobLog2Control::log);
                            } finally {
                                // Cleanup steps follow one another and each one catches its own
                                // errors, so a failure in one step does not skip the later ones.
                                try {
                                    taskHeartbeat.shutdown();
                                } catch (Exception e) {
                                    Util.logLink("error: " + e.getMessage(), e).logError(log::error).log(jobLog2Control::log);
                                }

                                // After these two removals the status endpoints answer "cannot
                                // find task", and a new submit for this id passes the duplicate
                                // check.
                                submitTaskMap.remove(taskKey);
                                executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                                try {
                                    log.info(JSONAccessor.impl().format(submitTask.getTaskModel()));
                                    jobLog2Control.log(JSONAccessor.impl().format(submitTask.getTaskModel()));
                                    jobLog2Control.log(taskKey + " > completed: " + Util.formatTime(LocalDateTime.now()));
                                    jobLog2Control.flush();
                                    jobLog2Control.close();
                                } catch (Exception e) {
                                    Util.logLink("error: " + e.getMessage(), e).logError(log::error).log(jobLog2Control::log);
                                }
                                try {
                                    jobOutTaskFlow.close();
                                } catch (Exception e) {
                                    Util.logLink("error: " + e.getMessage(), e).logError(log::error).log(jobLog2Control::log);
                                }
                            }
                        }));
                        // Marks the handoff of the flow and the task id to the io thread, so the
                        // finally below no longer frees them.
                        taskSubmit = true;
                        // The future is set only after submit returns, so the io thread may
                        // already be running, or even finished, by then.
                        submitTask.setFuture(future);
                        taskModel.setAcceptTime(System.currentTimeMillis());
                        taskModel.setAcceptTimeStr(Util.formatTime(LocalDateTime.now()));
                        Util.logLink("OK, the task is scheduled: " + taskKey).log(log::info).log(client2ControlLog::log);
                        taskSubmitResponse.setSubmitted(true);
                        return null;
                    } catch (RejectedExecutionException e) {
                        // The io thread never ran, so its map entry and executing id are undone
                        // here.
                        submitTaskMap.remove(taskKey);
                        executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                        taskSubmitResponse.setSubmitted(false);
                        taskSubmitResponse.setDesc("Rejected, resource is unavailable ");
                        throw Util.convert2RuntimeException(e);
                    }
                } catch (Exception e) {
                    Util.logLink("error: " + e.getMessage(), e).logError(log::error).log(client2ControlLog::log);
                    client2ControlLog.flush();
                    Util.errorStackList(e).forEach(client2ControlLog::log);
                    client2ControlLog.flush();
                    throw Util.convert2RuntimeException(e);
                } finally {
                    // Frees the id and closes the flow only when the task never reached the
                    // executor.
                    if (!taskSubmit) {
                        executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                        jobOutTaskFlow.close();
                    }
                    client2ControlLog.close();
                }
            }, 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            client2ControlLog.flush();
            Util.errorStackList(e).forEach(client2ControlLog::log);
            client2ControlLog.flush();
        } finally {
            try {
                client2ControlLog.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                // MDC values are bound to the thread, so they are removed to keep later work on
                // this request thread from carrying this task's ids.
                MDC.remove("traceId");
                MDC.remove("requestId");
            }
        }
        return taskSubmitResponse;
    }

    /**
     * Each call creates a separate heartbeat with its own failure counter. It refreshes the stats
     * and sends them to the worker via exportHeartbeat. A successful reply resets the counter.
     * After six failures in a row it cancels the task, and it cancels again on each further
     * failure. For example, fail, fail, success leaves the count at 0.
     */
    private Runnable submitClientStatRunnable0(SubmitTask submitTask,
                                               ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest,
                                               Client2WorkTransport client2WorkTransport,
                                               JobTaskManager jobTaskManager) {
        return Util.catchRunnable(new Util.CatchRunnable() {
            int failCount = 0;

            @Override
            public void run() throws Exception {
                long taskId = submitTask.taskId;
                final TaskModel taskModel = submitTask.taskModel;
                try {
                    // A failed stats refresh is only logged, and the heartbeat then sends whatever
                    // the stats already held.
                    taskModel.getTransientFunc().run();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                TaskModel.ExportClientStat exportClientStat = taskModel.getExportClientStat();
                clientNodeTaskRegisterRequest.setExportClientStat(exportClientStat);
                ClientNodeTaskRegisterResponse clientNodeTaskRegisterResponse = client2WorkTransport.exportHeartbeat(clientNodeTaskRegisterRequest);
                log.info("heartbeat from work(" + clientNodeTaskRegisterRequest.getWorkApp() + ":" + clientNodeTaskRegisterRequest.getWorkNode() + ") : " + JSONAccessor.impl().format(clientNodeTaskRegisterResponse));
                if (clientNodeTaskRegisterResponse == null || !clientNodeTaskRegisterResponse.isSuccess()) {
                    failCount++;
                    if (failCount > 5) {
                        jobTaskManager.cancel(taskId);
                    }
                } else {
                    failCount = 0;
                }
            }
        });
    }

    /**
     * Marks the task killed and cancels its store's runtime stat even before the future exists,
     * then interrupts the io thread through the future. Success reflects future.isCancelled(), so
     * a future that already finished reports false.
     */
    @RequestMapping("/cancel")
    @ResponseBody
    public TaskCancelResponse cancel(@RequestBody TaskCancelRequest taskCancelRequest) {


        TaskCancelResponse taskCancelResponse = new TaskCancelResponse();
        taskCancelResponse.setApp(clientNodeProvider.clientNode().app());
        taskCancelResponse.setNode(ClientNode.UUID_STR);

        long taskId = taskCancelRequest.getTaskId();
        if (!executingJobTaskIdSet.contains(taskId)) {
            taskCancelResponse.setFound(false);
            taskCancelResponse.setSuccess(false);
            taskCancelResponse.setDesc("cannot find task");
            return taskCancelResponse;
        }

        SubmitTask submitTask = submitTaskMap.get("task_" + taskId);

        if (submitTask == null) {
            taskCancelResponse.setFound(false);
            taskCancelResponse.setSuccess(false);
            taskCancelResponse.setDesc("cannot find task");
            return taskCancelResponse;
        }

        submitTask.setKilled(true);
        // runtimeStat is always present here because it is set before the entry goes into the map.
        submitTask.runtimeStat.cancel();

        taskCancelResponse.setFound(true);

        Future<?> future = submitTask.future;
        if (future == null) {
            taskCancelResponse.setSuccess(false);
            taskCancelResponse.setDesc("cannot find io thread");
            return taskCancelResponse;
        }
        future.cancel(true);
        taskCancelResponse.setSuccess(future.isCancelled());
        taskCancelResponse.setDesc("done cancel");
        return taskCancelResponse;
    }

    /**
     * Returns a snapshot of the io thread's current stack, taken with Thread.getStackTrace, as one
     * string per frame.
     */
    @RequestMapping("/getStack")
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

        Thread ioThread = submitTask.ioThread;
        if (ioThread == null) {
            taskStackGetResponse.setFound(false);
            taskStackGetResponse.setSuccess(false);
            taskStackGetResponse.setDesc("cannot find io thread");
            return taskStackGetResponse;
        }
        taskStackGetResponse.setFound(true);
        taskStackGetResponse.setSuccess(true);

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
     * Passes the request's N to the live store's capture. A failure still reports found=true, with
     * success false and the message as desc.
     */
    @RequestMapping("/capture")
    @ResponseBody
    public TaskCaptureResponse capture(@RequestBody TaskCaptureRequest taskCaptureRequest) {
        TaskCaptureResponse taskCaptureResponse = new TaskCaptureResponse();

        long taskId = taskCaptureRequest.getTaskId();
        taskCaptureResponse.setTaskId(taskId);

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

        OutStore outStore = submitTask.outStore;
        if (outStore == null) {
            taskCaptureResponse.setFound(false);
            taskCaptureResponse.setSuccess(false);
            taskCaptureResponse.setDesc("cannot find out store");
            return taskCaptureResponse;
        }

        taskCaptureResponse.setFound(true);
        taskCaptureResponse.setSuccess(true);
        try {
            taskCaptureResponse.setData(outStore.capture(taskCaptureRequest.getN()));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            taskCaptureResponse.setSuccess(false);
            taskCaptureResponse.setDesc(e.getMessage());
        }
        return taskCaptureResponse;
    }

    /**
     * Provides the NFS base path for file-backed stores.
     */
    @Autowired
    private IOHubClientConfig ioHubClientConfig;

    /**
     * Resolves a JobOutTaskFlow from the redirect uri or the task uri.
     */
    @Autowired
    private JobOutTaskFlowProvider jobOutTaskFlowProvider;

    /**
     * Static access point for task control. getOrCreate returns null until afterPropertiesSet has
     * run. By default taskList throws and receivedTaskCount returns 0, and the per-task manager in
     * submit overrides only cancel.
     */
    public interface JobTaskManager {
        void cancel(long taskId);

        default List<TaskModel> taskList() {
            throw new UnsupportedOperationException();
        }

        static JobTaskManager getOrCreate() {
            return instance;
        }

        default int receivedTaskCount() {
            return 0;
        }
    }

    /**
     * Provides the app and node identity that is sent to the worker and returned by cancel.
     */
    @Autowired
    private ClientNodeProvider clientNodeProvider;

    /**
     * Static, so if more than one endpoint bean exists, the one initialized last wins.
     */
    private static JobTaskManager instance;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after injection, which publishes the manager through
        // JobTaskManager.getOrCreate.
        instance = simpleJobTaskManager;
    }

    private final SimpleJobTaskManager simpleJobTaskManager = new SimpleJobTaskManager();

    /**
     * Unlike the per-task manager, this cancel does nothing when the entry or its future is
     * missing. It also leaves runtimeStat untouched, unlike /cancel.
     */
    private class SimpleJobTaskManager implements JobTaskManager {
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

        @Override
        public List<TaskModel> taskList() {
            List<TaskModel> taskModelList = new ArrayList<>(submitTaskMap.size());
            for (SubmitTask submitTask : submitTaskMap.values()) {
                TaskModel taskModel = submitTask.getTaskModel();
                // Refreshes each model's stats before listing it. A model whose io thread has not
                // yet set transientFunc fails here, which is logged, and the model is listed
                // without fresh stats.
                try {
                    taskModel.getTransientFunc().run();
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
     * Starts the heartbeat immediately and then every 5 seconds, counted from the end of one run
     * to the start of the next, and then runs the export body. Checked exceptions leave wrapped by
     * Util.convert2RuntimeException. This runnable shares its failure counter with the scheduled
     * runs.
     */
    private <T> T doTask(Callable<T> callable, Client2WorkTransport client2WorkTransport, ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest, ScheduledExecutorService taskHeartbeat, JobTaskManager jobTaskManager, SubmitTask submitTask) {
        final Runnable runnable = submitClientStatRunnable0(submitTask, clientNodeTaskRegisterRequest, client2WorkTransport, jobTaskManager);
        ScheduledFuture<?> scheduledFuture = taskHeartbeat.scheduleWithFixedDelay(runnable, 0, 5, TimeUnit.SECONDS);
        try {
            T t = callable.call();
            // On success the heartbeat runs here and again in finally, so the worker gets two
            // final reports. On failure only the run in finally happens.
            runnable.run();
            return t;
        } catch (Exception e) {
            throw Util.convert2RuntimeException(e);
        } finally {
            try {
                runnable.run();
            } finally {
                // cancel(true) also interrupts a scheduled heartbeat that is in progress, and the
                // finally around the final run ensures this happens even if that run throws.
                scheduledFuture.cancel(true);
                log.info("cancel heartbeat thread");
            }
        }
    }
}
