/*
 * Runs one export render on a worker for a task that control has already started. The caller fills
 * the in-memory store, and render2Excel commits and closes it, asks control for a worker, pushes
 * the data through HttpWriter and returns a future. A shared scheduler then polls the worker in
 * RenderFutureTask. A shared TTL map keyed by task id fails the future with a TimeoutException if
 * the entry is still there after 15 minutes. Polling, TTL expiry and the caller's cancel are the
 * ways the future ends, and polling removes the entry whenever it stops.
 */
package com.teldatro.iohub.sdk.client.outstream;

import com.teldatro.iohub.sdk.client.Client2ControlTransport;
import com.teldatro.iohub.sdk.client.Client2WorkRestClient;
import com.teldatro.iohub.sdk.client.JobLog;
import com.teldatro.iohub.sdk.client.JobLogImpl;
import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.outstream.RenderJobAssignWorkRequest;
import com.teldatro.iohub.sdk.model.outstream.RenderJobAssignWorkResponse;
import com.teldatro.iohub.sdk.model.outstream.RenderJobHeartbeatRequest;
import com.teldatro.iohub.sdk.model.outstream.RenderJobHeartbeatResponse;
import com.teldatro.iohub.sdk.model.proto.LimitLogger;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.iohub.sdk.model.proto.internal.InMemoryOutStore;
import com.teldatro.kernel.shared.Config;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.concurrent.ListenerFuture;
import com.teldatro.kernel.shared.kv.KVEngine;
import com.teldatro.kernel.shared.vclient.ClientNode;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * A render job, the counterpart of the read job: control assigns a worker, the store's data is pushed to it
 * (HttpWriter) and committed, then the worker is polled every 5 seconds until the file is rendered.
 */
class RenderJobImpl implements RenderJob {
    private static final Logger log = LoggerFactory.getLogger(RenderJobImpl.class);

    /**
     * Sent to control as the test flag when a worker is assigned.
     */
    final boolean renderJobTest;
    /**
     * Keys the TTL entry and names this job's log; it is sent in every heartbeat.
     */
    final Long taskId;
    final JobMeta jobMeta;
    private final Client2ControlTransport client2ControlTransport;
    final ClientNode clientNode;
    /**
     * One store per job, handed out by outStore() and read again by render2Excel; its limit logger
     * is set in the constructor.
     */
    private final InMemoryOutStore outStore = new InMemoryOutStore(1);

    /**
     * Pool size is min(cores * 2, 8), raised to IOHUB_RENDER_JOB_HEARTBEAT_IO when that is larger.
     */
    private static final ScheduledExecutorService jobHeartbeatExecutor = new ScheduledThreadPoolExecutor(
            Math.max(Math.min(Runtime.getRuntime().availableProcessors() * 2, 8),
                    Config.ConfigPriority.option().getInt("IOHUB_RENDER_JOB_HEARTBEAT_IO", 0)),
            Util.newThreadFactory("iohub_render_job_heartbeat_io"),
            new ThreadPoolExecutor.AbortPolicy()
    );

    /**
     * Only keeps the arguments; nothing is sent to control or a worker until render2Excel.
     */
    RenderJobImpl(Long taskId, JobMeta jobMeta, Client2ControlTransport client2ControlTransport,
                  ClientNode clientNode, boolean renderJobTest) {
        this.taskId = taskId;
        this.jobMeta = jobMeta;
        this.client2ControlTransport = client2ControlTransport;
        this.clientNode = clientNode;
        this.renderJobTest = renderJobTest;
        // Store limit messages go only to the class logger, not to a job log, which does not exist
        // at this point.
        this.outStore.setLimitLogger(new LimitLogger() {
            @Override
            public void log(String content) {
                log.info(content);
            }
        });
    }

    @Override
    public OutStore outStore() {
        return outStore;
    }

    /**
     * The steps run in order: commit the store, get a worker from control, push the data to it and commit, then
     * start polling. No polling or TTL entry is created when a step fails.
     */
    @Override
    public RenderFuture render2Excel() {
        // Commit then close, so the segment list read for the push below is final.
        outStore.commit();
        outStore.close();

        RenderJobAssignWorkRequest renderJobAssignWorkRequest = new RenderJobAssignWorkRequest();
        renderJobAssignWorkRequest.setTaskId(taskId);
        renderJobAssignWorkRequest.setClientApp(clientNode.app());
        renderJobAssignWorkRequest.setClientNode(clientNode.node());
        renderJobAssignWorkRequest.setTest(renderJobTest);

        RenderJobAssignWorkResponse renderJobAssignWorkResponse = client2ControlTransport.assignWorkRenderJob(renderJobAssignWorkRequest);

        log.info("renderJobAssignWorkResponse: " + JSONAccessor.impl().format(renderJobAssignWorkResponse));

        // A null response, a failure flag or a missing worker all end here, before any data leaves
        // the client.
        if (renderJobAssignWorkResponse == null ||
                !renderJobAssignWorkResponse.isSuccess() ||
                renderJobAssignWorkResponse.getWorker() == null) {
            throw new IllegalArgumentException("cannot assign work for render job: "
                    + JSONAccessor.impl().format(renderJobAssignWorkResponse));
        }

        AppNode worker = renderJobAssignWorkResponse.getWorker();
        // The log reports to control under the task id, and the finally closes it even when the
        // push throws.
        JobLog jobLog = new JobLogImpl(client2ControlTransport, "render-job-" + taskId, taskId);
        try {
            // A failed push or refused commit throws from here, so no future, no polling and no
            // TTL entry exist for that task.
            new HttpWriter(new Client2WorkRestClient(worker, restTemplate))
                    .writeAndCommit(outStore.sdList(), outStore, taskId, clientNode, worker, jobLog, jobMeta);
        } finally {
            jobLog.close();
        }

        RenderFutureImpl renderFuture = new RenderFutureImpl();
        // The first poll runs 5 seconds later, and Util.catchRunnable adapts the task, whose run
        // may throw, for the executor.
        jobHeartbeatExecutor.schedule(Util.catchRunnable(new RenderFutureTask(taskId, worker, clientNode, renderFuture)), 5, TimeUnit.SECONDS);
        // the expiry handler notifies the stored future with a timeout
        renderFutureTtl.putIfAbsentAndGet(String.valueOf(taskId), k -> renderFuture, 15L * 60, TimeUnit.SECONDS);
        // Returned only after the entry is stored with a life of 15L * 60 = 900 seconds, which
        // bounds the whole wait for the render.
        return renderFuture;
    }

    /**
     * Completed one way: by the heartbeat task (url, error or cancel), by the TTL expiry (TimeoutException) or by
     * the caller's cancel.
     */
    static class RenderFutureImpl implements RenderFuture {
        /**
         * Holds the result; every method below forwards to it, so value, error and cancel all
         * reach the same listeners.
         */
        private final ListenerFuture.ListenerFutureSetter<String> futureSetter = ListenerFuture.newFuture();

        void setUrlAndNotify(String outFileUrl, Throwable t) {
            futureSetter.setValueAndNotify(outFileUrl, t);
        }

        void cancelAndNotify() {
            futureSetter.cancelAndNotify();
        }

        @Override
        public String get(long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException, ExecutionException {
            return futureSetter.get(timeout, timeUnit);
        }

        @Override
        public boolean cancelled() {
            return futureSetter.isCancelled();
        }

        @Override
        public void cancel() {
            // Only marks the future cancelled; the next heartbeat sees that, stops polling and
            // removes the TTL entry, and no request goes to the worker or control.
            futureSetter.cancel(true);
        }

        @Override
        public void setRenderListener(RenderListener renderListener) {
            // Adapts the two-argument listener, which is called with the url or the error once the
            // future ends.
            futureSetter.addListener(renderListener::onRender);
        }
    }

    /**
     * Polls the worker every 5 seconds until the render finishes, fails or is cancelled.
     */
    static class RenderFutureTask implements Util.CatchRunnable {

        final Long taskId;
        final AppNode worker;
        final ClientNode clientNode;
        final RenderFutureImpl renderFuture;
        /**
         * Counts failed heartbeats over the whole poll, since a "still rendering" reply does not
         * reset it. The task reschedules itself only at the end of a run, so one run at a time
         * touches it.
         */
        int failCount;

        RenderFutureTask(Long taskId, AppNode worker, ClientNode clientNode, RenderFutureImpl renderFuture) {
            this.taskId = taskId;
            this.worker = worker;
            this.clientNode = clientNode;
            this.renderFuture = renderFuture;
        }

        @Override
        public void run() throws Exception {
            // A caller's cancel is seen here at the next poll, up to 5 seconds later; deleting the
            // entry keeps the TTL expiry from notifying the cancelled future.
            if (renderFuture.cancelled()) {
                log.info("cancel job render by client: " + taskId);
                renderFutureTtl.delete(String.valueOf(taskId));
                return;
            }

            RenderJobHeartbeatRequest renderJobHeartbeatRequest = new RenderJobHeartbeatRequest();
            renderJobHeartbeatRequest.setTaskId(taskId);
            renderJobHeartbeatRequest.setClientApp(clientNode.app());
            renderJobHeartbeatRequest.setClientNode(clientNode.node());
            renderJobHeartbeatRequest.setWorkNode(worker.getNode());

            // A new client per poll, sharing the static restTemplate and its timeouts.
            RenderJobHeartbeatResponse renderJobHeartbeatResponse = new Client2WorkRestClient(worker, restTemplate)
                    .heartbeatRenderJob(renderJobHeartbeatRequest);

            // A null reply counts as a failure, and the resulting error then carries an empty
            // description.
            if (renderJobHeartbeatResponse == null || !renderJobHeartbeatResponse.isSuccess()) {
                log.info("response job render heartbeat: " + JSONAccessor.impl().format(renderJobHeartbeatResponse));
                // the seventh failed heartbeat fails the future
                if (failCount++ > 5) {
                    renderFutureTtl.delete(String.valueOf(taskId));
                    renderFuture.setUrlAndNotify(null, new RuntimeException("render server error: "
                            + (renderJobHeartbeatResponse == null ? "" : renderJobHeartbeatResponse.getDesc())));
                    return;
                }
                // A failed heartbeat below the limit is retried after the same 5 seconds.
                jobHeartbeatExecutor.schedule(Util.catchRunnable(this), 5, TimeUnit.SECONDS);
                return;
            }
            if (renderJobHeartbeatResponse.isRendering()) {
                // Still rendering, so polled again with failCount left as it is.
                jobHeartbeatExecutor.schedule(Util.catchRunnable(this), 5, TimeUnit.SECONDS);
                return;
            }
            // Every final state below removes the entry first, so the expiry handler does not fire
            // for a finished task.
            renderFutureTtl.delete(String.valueOf(taskId));
            // Cancelled is checked before error and completed, so a reply with several flags set
            // takes the first match.
            if (renderJobHeartbeatResponse.isRenderCancelled()) {
                log.info("render job ( " + taskId + " ) was cancelled by work: "
                        + JSONAccessor.impl().format(renderJobHeartbeatResponse));
                renderFuture.cancelAndNotify();
            } else if (renderJobHeartbeatResponse.isRenderError()) {
                renderFuture.setUrlAndNotify(null, new RuntimeException(renderJobHeartbeatResponse.getRenderErrorDesc()));
            } else if (renderJobHeartbeatResponse.isRenderCompleted()) {
                renderFuture.setUrlAndNotify(renderJobHeartbeatResponse.getOutFileUrl(), null);
            } else {
                // A successful reply with none of the three states set becomes an error instead of
                // another poll.
                renderFuture.setUrlAndNotify(null, new RuntimeException("render server error: no render state: "
                        + JSONAccessor.impl().format(renderJobHeartbeatResponse)));
            }
        }
    }

    /**
     * Shared by every RenderJobImpl and keyed by the taskId as a string; an entry lives from a successful push
     * until the heartbeat task deletes it or it expires.
     */
    static final KVEngine.TtlFunc<String> renderFutureTtl = KVEngine.newTtl(RenderJob.class.getName());

    static {
        // The predicate accepts every entry, so each expiry fails its future; a ttlMillis of
        // 900000 reports "seconds: 900".
        renderFutureTtl.subscribeTtl(t -> true, (getResult, expireAt, ttlMillis) -> {
            log.info("onExpired: " + getResult.key());
            // Only render2Excel puts values, so every entry is a RenderFutureImpl.
            RenderFutureImpl renderFuture = (RenderFutureImpl) getResult.value();
            renderFuture.setUrlAndNotify(null, new TimeoutException("seconds: " + TimeUnit.MILLISECONDS.toSeconds(ttlMillis)));
        });
    }

    /**
     * Used for the push and the heartbeats: 45 second read and 15 second connect timeouts, String bodies as UTF-8.
     */
    static final RestTemplate restTemplate;

    static {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // 45 * 1000 = 45000 ms read and 15000 ms connect, so a silent worker fails that push or
        // heartbeat instead of holding the scheduler thread.
        factory.setReadTimeout(45 * 1000);
        factory.setConnectTimeout(15 * 1000);
        restTemplate = new RestTemplate(factory);
        // Inserted at index 0 so it is tried before RestTemplate's default converters, whose
        // String converter uses ISO-8859-1.
        restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
    }
}
