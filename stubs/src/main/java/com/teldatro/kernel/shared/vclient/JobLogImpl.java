// Stand-in for the maker's shared library class vclient.JobLogImpl: only the members this project calls.
package com.teldatro.kernel.shared.vclient;

import com.teldatro.iohub.sdk.client.Client2ControlTransport;
import com.teldatro.iohub.sdk.model.TaskLogRequest;
import com.teldatro.kernel.shared.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task's log lines, gathered and sent to control in batches on the executor.
 */
public class JobLogImpl {

    private static final Logger log = LoggerFactory.getLogger(JobLogImpl.class);

    /**
     * One thread sends the batches of all tasks, so a task's batches arrive in order.
     */
    protected static final ExecutorService jobLogExecutor = Executors.newSingleThreadExecutor(Util.newThreadFactory("iohub-job-log"));

    /**
     * Lines that make a batch for flush().
     */
    private static final int BATCH_SIZE = 100;

    private final Executor executor;
    private final Client2ControlTransport transport;
    private final String traceId;
    private final long taskId;
    private final String node;
    private final List<String> lines = new ArrayList<>();

    public JobLogImpl(Executor executor, Client2ControlTransport transport, String traceId, long taskId, String node) {
        this.executor = executor;
        this.transport = transport;
        this.traceId = traceId;
        this.taskId = taskId;
        this.node = node;
    }

    public void log(String line) {
        synchronized (lines) {
            lines.add(line);
        }
    }

    /**
     * Sends the gathered lines once they make a batch.
     */
    public void flush() {
        send(false);
    }

    /**
     * With force, sends whatever is gathered.
     */
    public void flush(boolean force) {
        send(force);
    }

    /**
     * Sends the rest.
     */
    public void close() {
        send(true);
    }

    private void send(boolean force) {
        List<String> batch;
        synchronized (lines) {
            if (lines.isEmpty() || (!force && lines.size() < BATCH_SIZE)) {
                return;
            }
            batch = new ArrayList<>(lines);
            lines.clear();
        }
        TaskLogRequest request = new TaskLogRequest();
        request.setLogList(batch);
        request.setNode(node);
        request.setTaskId(taskId);
        executor.execute(() -> {
            try {
                transport.taskLog(request);
            } catch (Exception e) {
                log.warn(traceId + ": cannot send " + batch.size() + " log lines to control: " + e.getMessage());
            }
        });
    }
}
