/*
 * Accepts export job tasks pushed from the control side over HTTP and runs each one on a shared
 * pool. submit checks that the task id is not already running, takes a lock from the control
 * transport, reserves capacity on the worker, builds the request body and, on a first run, an
 * export record, then hands a job to jobExecutor. That job fills an OutStore through the matching
 * JobOutTaskFlow and pushes the result to the worker, while doTask sends heartbeats and can cancel
 * it. executingJobTaskIdSet and submitTaskMap are shared by request threads, job threads and the
 * JobTaskManager used for cancelling and listing.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterRequest;
import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterResponse;
import com.teldatro.iohub.sdk.model.CreateExportRecordRequest;
import com.teldatro.iohub.sdk.model.CreateExportRecordResponse;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.PushStartRequest;
import com.teldatro.iohub.sdk.model.PushStartResponse;
import com.teldatro.iohub.sdk.model.TaskLockRequest;
import com.teldatro.iohub.sdk.model.TaskLockResponse;
import com.teldatro.iohub.sdk.model.TaskModel;
import com.teldatro.iohub.sdk.model.TaskSubmitRequest;
import com.teldatro.iohub.sdk.model.TaskSubmitResponse;
import com.teldatro.iohub.sdk.model.proto.NoPrivilegeException;
import com.teldatro.kernel.shared.CachedExecutors;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.kv.CacheService;
import com.teldatro.module.shared.BaseResult;
import com.teldatro.module.shared.spring.rbac.SessionImpl;

import jakarta.annotation.PostConstruct;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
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
import java.util.function.Supplier;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@Slf4j
@JobClientActive
@RestController("com.teldatro.messagehub.sdk.job.JobEndpoint")
@RequestMapping("/feign/iohub-job/processing")
public class JobEndpoint {
    @Autowired
    private JobClient2ControlTransport jobClient2ControlTransport;
    /**
     * 线程池核心线程数
     * n = cpu number * 2
     * max(min(n, 64),ioThread)
     */
    private static final ExecutorService jobExecutor =
            new ThreadPoolExecutor(Math.max(Math.min(Runtime.getRuntime().availableProcessors() * 2, 64), Integer.parseInt(System.getProperty("MESSAGEHUB_JOB_IO", "0"))),
                    /**
                     * 线程池中允许同时运行的最大的线程数量
                     * m = 1024
                     * max(n, m, ioThread)
                     */
                    Math.max(
                            Math.max(Runtime.getRuntime().availableProcessors() * 2, 1024),
                            Integer.parseInt(System.getProperty("MESSAGEHUB_JOB_IO", "0"))
                    ),
                    600,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(1), // 任务阻塞队列最大容量为1
                    Util.newThreadFactory("messagehub-job-io"),
                    new ThreadPoolExecutor.AbortPolicy()
            );
    /**
     * Static, so it is shared by every JobEndpoint instance; submit keys it by the same "task_" +
     * id string it locks on, and runs its whole acceptance path as the supplier given to C.
     */
    private static final CacheService<String, TaskSubmitRequest> C = new CacheService.MapCacheService<>(true, CachedExecutors.impl("messagehub-job-io-c", 1, 1));

    /**
     * 正在执行任务ID
     */
    private final Set<Long> executingJobTaskIdSet = ConcurrentHashMap.newKeySet();

    /**
     * Keyed "task_" + id, the same key both cancel methods build. An entry exists from just before
     * the job is handed to jobExecutor until the job ends or is rejected, so taskList reports
     * exactly these tasks.
     */
    final Map<String, SubmitTask> submitTaskMap = new ConcurrentHashMap<>();

    @Autowired
    private IOHubClientConfig ioHubClientConfig;

    @Autowired
    private JobOutTaskFlowProvider jobOutTaskFlowProvider;

    @Autowired
    private ClientNodeRegister.ClientNodeProvider clientNodeProvider;

    @RequestMapping("/submit")
    @ResponseBody
    public BaseResult<TaskSubmitResponse> submit(@RequestBody TaskSubmitRequest taskSubmitRequest) {
        // This one key ties together the lock, the C entry, the MDC ids, both job logs and the
        // submitTaskMap entry.
        final String taskKey = "task_" + taskSubmitRequest.getTaskId();
        // 放入 traceId 和 requestId
        MDC.put("traceId", taskKey);
        MDC.put("requestId", taskKey);
        log.info("receive a new task, we can do it???: " + JSONAccessor.impl().format(taskSubmitRequest));

        final TaskSubmitResponse taskSubmitResponse = new TaskSubmitResponse();
        // 默认未提交
        taskSubmitResponse.setSubmitted(false);
        // Request-scoped log; it is closed before submit returns, which is why the async job
        // builds a separate one.
        final JobLog jobLog = new JobLogImpl(jobClient2ControlTransport, 300, taskKey);
        try {
            // Runs under Util.lock on taskKey with a 10 s argument; any exception raised inside
            // ends up in the catch near the end of submit.
            Util.lock(taskKey, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    C.putIfAbsentAndGet(taskKey, new Supplier<TaskSubmitRequest>() {
                        @Override
                        public TaskSubmitRequest get() {
                            // 如果当前任务正在执行中，则拒绝
                            if (executingJobTaskIdSet.contains(taskSubmitRequest.getTaskId())) {
                                taskSubmitResponse.setSubmitted(false);
                                taskSubmitResponse.setDesc("Rejected,the previous task is executing");
                                throw new IllegalStateException("the previous task is executing, reject the task: " + JSONAccessor.impl().format(taskSubmitRequest));
                            }

                            // 锁定任务
                            final TaskLockRequest taskLockRequest = new TaskLockRequest();
                            taskLockRequest.setTaskId(taskSubmitRequest.getTaskId());
                            taskLockRequest.setNode(ClientNode.UUID_STR);
                            // Sends this process's ClientNode.UUID_STR as the node. A null or
                            // failed reply rejects before the id is marked as executing, so
                            // nothing needs undoing on this path.
                            final TaskLockResponse taskLockResponse = jobClient2ControlTransport.lockClient(taskLockRequest);
                            if (taskLockResponse == null || !taskLockResponse.isSuccess()) {
                                throw new IllegalStateException("cannot get lock: " + JSONAccessor.impl().format(taskLockRequest));
                            }

                            // From here on every exit must remove the id again, either on a
                            // rejection path or in the job's finally block.
                            executingJobTaskIdSet.add(taskSubmitRequest.getTaskId());

                            final long taskId = taskSubmitRequest.getTaskId();
                            final String uri = taskSubmitRequest.getUri();
                            final String args = taskSubmitRequest.getArgs();
                            final String session = taskSubmitRequest.getSession();
                            final boolean retry = taskSubmitRequest.isRetry();
                            final Integer exportTaskId = taskSubmitRequest.getExportTaskId();
                            final JobMeta jobMeta = taskSubmitRequest.getJobMeta();
                            final AppNode worker = taskSubmitRequest.getWorker();

                            // Given to doTask so the heartbeat can stop the job. It builds the
                            // same "task_" key as SimpleJobTaskManager but has no null checks, so
                            // it expects the map entry and its future to be present.
                            final JobTaskManager jobTaskManager = new JobTaskManager() {
                                @Override
                                public void cancel(long taskId) {
                                    SubmitTask submitTask = submitTaskMap.get("task_" + taskId);
                                    submitTask.future.cancel(true);
                                    log.info("cancel the task");
                                    jobLog.log("cancel the task");
                                }
                            };

                            final ClientNode clientNode = clientNodeProvider.clientNode();

                            // An empty session string gives a null SessionImpl; the user and group
                            // ids in the export record are then null.
                            final SessionImpl si = Util.isEmpty(session) ? null : JSONAccessor.impl().read(session, SessionImpl.class);

                            // request resource
                            final SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
                            // Calls to the worker through this template fail after 15 s without a
                            // connection or 45 s without data.
                            factory.setReadTimeout(45 * 1000);
                            factory.setConnectTimeout(15 * 1000);
                            RestTemplate restTemplate = new RestTemplate(factory);
                            final JobClient2WorkTransport jobClient2WorkTransport = new JobClient2WorkRestClient(worker, restTemplate);
                            final PushStartRequest pushStartRequest = new PushStartRequest();
                            pushStartRequest.setTaskId(taskId);
                            pushStartRequest.setApp(clientNode.app());
                            pushStartRequest.setClientNode(clientNode.node());
                            pushStartRequest.setWorkApp(worker.getApp());
                            pushStartRequest.setWorkNode(worker.getNode());
                            pushStartRequest.setExportTaskId(exportTaskId);
                            log.info("to request resource : ");
                            jobLog.log("to request resource : ");
                            // Asks the worker to reserve capacity for this task. On a null or
                            // failed reply the id is freed right here, because the finally that
                            // frees it later is only entered once the flow is looked up.
                            PushStartResponse pushStartResponse = jobClient2WorkTransport.start(pushStartRequest);
                            if (pushStartResponse == null || !pushStartResponse.isSuccess()) {
                                jobLog.log("cannot get enough resource , break the export task.");
                                log.info("cannot get enough resource , break the export task.");
                                taskSubmitResponse.setSubmitted(false);
                                taskSubmitResponse.setDesc("resource limit");
                                executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                                throw new IllegalStateException("resource limit, reject the task: " + JSONAccessor.impl().format(taskSubmitRequest));
                            }

                            log.info("get request resource : ");
                            jobLog.log("get request resource : ");

                            // The flow is chosen by the request uri. Any failure after this point
                            // goes through the finally below, which frees the id and closes the
                            // flow when the job was not handed over.
                            final JobOutTaskFlow<RequestParamBody> jobOutTaskFlow = jobOutTaskFlowProvider.find(uri);
                            // once the executor has the task, its thread closes the flow and frees the task id
                            boolean taskSubmit = false;
                            try {
                                jobOutTaskFlow.prepared();
                                log.info("prepare bean : ");
                                jobLog.log("prepare bean : ");

                                RequestParamBody requestParamBody = null;
                                // A retry reads args directly as the flow's paramType. It skips
                                // the privilege check done in requestParamBody and creates no new
                                // export record, so the response carries no exportTaskId.
                                if (retry) {
                                    requestParamBody = JSONAccessor.impl().read(args, jobOutTaskFlow.paramType());
                                } else {
                                    try {
                                        // NoPrivilegeException is reported as "no privilege"; any
                                        // other failure puts its own message into desc.
                                        requestParamBody = jobOutTaskFlow.requestParamBody(args, si);
                                    } catch (NoPrivilegeException noPrivilegeException) {
                                        taskSubmitResponse.setSubmitted(false);
                                        taskSubmitResponse.setDesc("no privilege");
                                        throw new java.lang.IllegalStateException("no privilege, reject the task: " + JSONAccessor.impl().format(taskSubmitRequest));
                                    } catch (Exception e) {
                                        taskSubmitResponse.setSubmitted(false);
                                        taskSubmitResponse.setDesc(e.getMessage());
                                        log.error(e.getMessage(), e);
                                        throw new java.lang.IllegalStateException("error, reject the task: " + e.getMessage() + JSONAccessor.impl().format(taskSubmitRequest));
                                    }

                                    final JobOutTaskFlow.ExportTaskInfoProvider exportTaskInfoProvider =
                                            jobOutTaskFlow.exportTaskInfoProvider(requestParamBody, si);


                                    final CreateExportRecordRequest createExportRecordRequest = new CreateExportRecordRequest();
                                    createExportRecordRequest.setRequestParamBody(requestParamBody);
                                    // The default exportTaskInfoProvider returns null, and such
                                    // flows send a null export task name.
                                    createExportRecordRequest.setExportTaskName(exportTaskInfoProvider == null ? null : exportTaskInfoProvider.name());
                                    createExportRecordRequest.setTaskId(taskId);
                                    createExportRecordRequest.setApp(clientNode.app());
                                    createExportRecordRequest.setNode(clientNode.node());
                                    createExportRecordRequest.setWorkApp(worker.getApp());
                                    createExportRecordRequest.setWorkNode(worker.getNode());
                                    createExportRecordRequest.setUserId(si == null ? null : si.getUserId());
                                    createExportRecordRequest.setGroupId(si == null ? null : si.getGroupId());
                                    createExportRecordRequest.setJobMeta(jobMeta);

                                    final CreateExportRecordResponse exportRecord = jobClient2WorkTransport.createExportRecord(createExportRecordRequest);
                                    jobLog.log("createExportRecord: " + JSONAccessor.impl().format(exportRecord));

                                    // A successful reply without an id is treated like a failed
                                    // call, since that id is what the response hands back to the
                                    // caller.
                                    if (exportRecord == null || !exportRecord.isSuccess() || exportRecord.getExportTaskId() == null) {
                                        jobLog.log("cannot get exportRecord id , break the export task.");
                                        log.info("cannot get exportRecord id , break the export task.");
                                        taskSubmitResponse.setSubmitted(false);
                                        taskSubmitResponse.setDesc("cannot create exportRecord");
                                        throw new java.lang.IllegalStateException("cannot create exportRecord: " + JSONAccessor.impl().format(taskSubmitRequest));
                                    }

                                    log.info("created export record  , export record id: " + exportRecord.getExportTaskId());
                                    jobLog.log("created export record , export record id: " + exportRecord.getExportTaskId());
                                    taskSubmitResponse.setExportTaskId(exportRecord.getExportTaskId());
                                }

                                final OutStore outStore;
                                // NFS output goes under a per-client directory named from the node
                                // UUID. Otherwise the in-memory store's argument is capped at 10:
                                // 25 segments give 10, and 4 give 4.
                                if (jobMeta.isNfs()) {
                                    final String nfsPath = ioHubClientConfig.nfsPath() + "/client-" + ClientNode.UUID_STR;
                                    outStore = new NFSOutStore(nfsPath, 1);
                                } else {
                                    outStore = new InMemoryOutStore(Math.min(jobMeta.getSegmentCount(), 10));
                                }
                                log.info("create out store , nfs ? : " + jobMeta.isNfs());
                                jobLog.log("create out store , nfs ? : " + jobMeta.isNfs());


                                // One heartbeat thread per task. Because core time-out is allowed,
                                // the thread exits 60 s after doTask cancels the heartbeat.
                                final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, Util.newThreadFactory("tmp"), new ThreadPoolExecutor.CallerRunsPolicy());
                                scheduledThreadPoolExecutor.allowCoreThreadTimeOut(true);
                                scheduledThreadPoolExecutor.setKeepAliveTime(60, TimeUnit.SECONDS);
                                // Identifies client and worker in every heartbeat doTask sends.
                                final ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest = new ClientNodeTaskRegisterRequest();
                                clientNodeTaskRegisterRequest.setTaskId(taskId);
                                clientNodeTaskRegisterRequest.setApp(clientNode.app());
                                clientNodeTaskRegisterRequest.setNode(clientNode.node());
                                clientNodeTaskRegisterRequest.setWorkApp(worker.getApp());
                                clientNodeTaskRegisterRequest.setWorkNode(worker.getNode());


                                // Effectively final copy so the lambda can capture the body set in
                                // either branch.
                                final RequestParamBody finalRequestParamBody = requestParamBody;
                                try {
                                    // in the map before the task can run, so its finally always removes it
                                    SubmitTask submitTask = new SubmitTask();
                                    submitTask.setTaskId(taskSubmitRequest.getTaskId());
                                    submitTask.setTaskModel(new TaskModel());
                                    submitTask.getTaskModel().setJobTaskId(taskSubmitRequest.getTaskId());
                                    submitTask.getTaskModel().setExportTaskId(taskSubmitRequest.getExportTaskId());
                                    submitTask.getTaskModel().setWorkNode(taskSubmitRequest.getWorker().getNode());
                                    submitTask.getTaskModel().setClientNode(ClientNode.UUID_STR);
                                    // The accept time is kept both as epoch millis and as
                                    // formatted text for taskList.
                                    submitTask.getTaskModel().setAcceptTime(System.currentTimeMillis());
                                    submitTask.getTaskModel().setAcceptTimeStr(Util.formatTime(LocalDateTime.now()));

                                    submitTaskMap.put(taskKey, submitTask);
                                    // The job thread uses s to name its own log and to remove its
                                    // map entry.
                                    final String s = taskKey;
                                    // Throws RejectedExecutionException when the pool and its
                                    // one-slot queue are full. The job may start running before
                                    // its future is stored below.
                                    final Future<?> future = jobExecutor.submit(Util.catchRunnable(() -> {
                                        // 异步任务单独构建一个 jobLog
                                        final JobLog taskJobLog = new JobLogImpl(jobClient2ControlTransport, 300, s);
                                        try {
                                            // 开始-result业务处理
                                            doTask(new Callable<Void>() {
                                                @Override
                                                public Void call() throws Exception {
                                                    log.info("to get all data ");
                                                    taskJobLog.log("to get all data ");
                                                    taskJobLog.flush();
                                                    try {
                                                        // The flow writes all results into outStore. commit
                                                        // only follows a normal return, and the store is
                                                        // closed in both cases before anything is pushed.
                                                        jobOutTaskFlow.execute(finalRequestParamBody, outStore);
                                                        outStore.commit();
                                                    } catch (Exception e) {
                                                        throw Util.convert2RuntimeException(e);
                                                    } finally {
                                                        outStore.close();
                                                    }
                                                    log.info("got all data , then push meta to work");
                                                    taskJobLog.log("got all data , then push meta to work");
                                                    taskJobLog.flush();

                                                    final HttpWriter httpWriter = new HttpWriter(jobClient2WorkTransport);
                                                    // Pushes outStore.sdList() and the store contents to
                                                    // the worker for taskId. An exception here still
                                                    // passes through doTask's finally and the job's
                                                    // finally.
                                                    httpWriter.writeAndCommit(outStore.sdList(), outStore, taskId, clientNode, worker);

                                                    log.info("task completed, and all data pushed to worker, wait worker generate xlsx???");
                                                    taskJobLog.log("task completed, and all data pushed to worker, wait worker generate xlsx???");
                                                    return null;
                                                }
                                            }, jobClient2WorkTransport, clientNodeTaskRegisterRequest, scheduledThreadPoolExecutor, taskId, jobMeta, jobTaskManager);
                                            // 结束-result业务处理
                                        } finally {
                                            // Each cleanup step has its own try, so a failure in
                                            // one does not skip the rest. The map entry and the
                                            // executing id are released first, so the same task id
                                            // can be submitted again.
                                            try {
                                                submitTaskMap.remove(s);
                                            } catch (Exception e) {
                                                log.error(e.getMessage(), e);
                                            }
                                            executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                                            try {
                                                taskJobLog.log(s + " > completed: " + Util.formatTime(LocalDateTime.now()));
                                                taskJobLog.flush();
                                                taskJobLog.close();
                                            } catch (Exception e) {
                                                log.error(e.getMessage(), e);
                                            }
                                            try {
                                                jobOutTaskFlow.close();
                                            } catch (Exception e) {
                                                log.error(e.getMessage(), e);
                                            }
                                        }
                                    }));
                                    // Set as soon as submit returns, so the finally below leaves
                                    // freeing the id and closing the flow to the job thread.
                                    taskSubmit = true;
                                    // Stored only after submit returns. Until then the entry has
                                    // no future, and SimpleJobTaskManager.cancel does nothing.
                                    submitTask.setFuture(future);
                                    log.info("OK, the task is scheduled: " + taskKey);
                                    taskSubmitResponse.setSubmitted(true);
                                } catch (RejectedExecutionException e) {
                                    submitTaskMap.remove(taskKey);
                                    executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                                    taskSubmitResponse.setSubmitted(false);
                                    taskSubmitResponse.setDesc("Rejected, resource is unavailable ");
                                    throw Util.convert2RuntimeException(e);
                                }
                            } catch (Exception e) {
                                // Records the reason in the control-side task log before the
                                // rethrow.
                                jobLog.log("error : " + e.getMessage());
                                throw Util.convert2RuntimeException(e);
                            } finally {
                                if (!taskSubmit) {
                                    executingJobTaskIdSet.remove(taskLockRequest.getTaskId());
                                    jobOutTaskFlow.close();
                                }
                                // The acceptance path is over. The job thread writes only to its
                                // own log, never to this one.
                                jobLog.close();
                            }
                            // The returned request is the value handed to C for taskKey; submit
                            // itself does not use it.
                            return taskSubmitRequest;
                        }
                    }, 60, TimeUnit.SECONDS);

                    return null;
                }
            }, 10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Every rejection arrives here as an exception and is only logged. The reply below is
            // therefore always a success BaseResult, and the caller must read submitted and desc
            // set by the rejecting step.
            log.error(e.getMessage(), e);
        } finally {
            try {
                jobLog.close();
            } finally {
                // MDC is per thread, so the ids are removed to keep them off later requests served
                // by this thread.
                MDC.remove("traceId");
                MDC.remove("requestId");
            }
        }

        return BaseResult.success(taskSubmitResponse);
    }


    /**
     * Cancels and lists this endpoint's tasks. getOrCreate returns the bean's SimpleJobTaskManager
     * once post has run, and null before that. taskList throws unless overridden, as it is in the
     * per-task manager built in submit.
     */
    public interface JobTaskManager {
        void cancel(long taskId);

        default List<TaskModel> taskList() {
            throw new UnsupportedOperationException();
        }

        static JobTaskManager getOrCreate() {
            return instance;
        }
    }

    /**
     * Static so getOrCreate can reach the bean's manager without injection; it is set in post.
     */
    private static JobTaskManager instance;

    @PostConstruct
    private void post() {
        // Runs after injection. The simpleJobTaskManager field initializer has already created the
        // manager by then.
        instance = simpleJobTaskManager;
    }


    private final SimpleJobTaskManager simpleJobTaskManager = new SimpleJobTaskManager();

    private class SimpleJobTaskManager implements JobTaskManager {

        @Override
        public void cancel(long taskId) {
            // Unknown or finished ids, and tasks whose future is not stored yet, are ignored.
            // cancel(true) interrupts the job thread if it is running.
            final SubmitTask submitTask = submitTaskMap.get("task_" + taskId);
            if (submitTask == null) {
                return;
            }
            if (submitTask.future == null) {
                return;
            }
            submitTask.future.cancel(true);
            log.info("cancel the task");
        }

        @Override
        public List<TaskModel> taskList() {
            // Copies the models of the entries present while iterating the live map; the list can
            // be stale as soon as it is returned.
            final List<TaskModel> taskModelList = new ArrayList<>(submitTaskMap.size());
            for (final SubmitTask submitTask : submitTaskMap.values()) {
                taskModelList.add(submitTask.getTaskModel());
            }

            return taskModelList;
        }
    }

    /**
     * Runs callable on the current job thread while taskHeartbeat sends a heartbeat to the worker
     * right away and then every 5 s after each run ends. The heartbeat is cancelled in finally
     * whatever the outcome, and checked exceptions from callable are rethrown as runtime
     * exceptions.
     */
    private <T> T doTask(
            Callable<T> callable, JobClient2WorkTransport jobClient2WorkTransport,
            ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest,
            ScheduledExecutorService taskHeartbeat, long taskId,
            JobMeta jobMeta,
            JobTaskManager jobTaskManager
    ) {
        final ScheduledFuture<?> scheduledFuture = taskHeartbeat.scheduleWithFixedDelay(Util.catchRunnable(new Util.CatchRunnable() {
            // Counts consecutive failed heartbeats; only the single heartbeat thread touches it.
            int failCount = 0;

            @Override
            public void run() throws Exception {
                final ClientNodeTaskRegisterResponse clientNodeTaskRegisterResponse = jobClient2WorkTransport.heartbeat(clientNodeTaskRegisterRequest);
                log.info("heartbeat from work(" + clientNodeTaskRegisterRequest.getWorkApp() + ":" + clientNodeTaskRegisterRequest.getWorkNode() + ") : " + JSONAccessor.impl().format(clientNodeTaskRegisterResponse));
                if (clientNodeTaskRegisterResponse != null && clientNodeTaskRegisterResponse.isSuccess()) {
                    // A successful reply resets the count, so only failures in a row lead to
                    // cancel.
                    failCount = 0;
                    return;
                } else {
                    failCount++;
                }

                // Cancels on the fourth failure in a row: counts 1, 2 and 3 pass, and 4 exceeds 3.
                // With 5 s between runs, that is at least about 15 s after the first failure. Each
                // further failure calls cancel again.
                if (failCount > 3) {
                    jobTaskManager.cancel(taskId);
                }
            }
        }), 0, 5, TimeUnit.SECONDS);

        try {
            return callable.call();
        } catch (Exception e) {
            throw Util.convert2RuntimeException(e);
        } finally {
            // cancel(true) also interrupts a heartbeat call that is in progress.
            scheduledFuture.cancel(true);
            log.info("cancel heartbeat thread");
        }
    }


    @Data
    public static class SubmitTask {
        private long taskId;
        private Future<?> future;
        private TaskModel taskModel;
    }

}
