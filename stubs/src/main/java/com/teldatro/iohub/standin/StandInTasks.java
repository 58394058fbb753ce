// Stand-in for the task records of iohub-control and iohub-work (not rebuilt here): what the stand-in server
// receives, kept in memory per task.
package com.teldatro.iohub.standin;

import com.teldatro.iohub.sdk.model.JobMeta;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The tasks the stand-in server has heard of, by task id, shared by its control and worker sides; and the folder
 * results are written under ({@code standin.data-dir}).
 */
@Component
public class StandInTasks {

    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();

    @Value("${standin.data-dir:target/standin-data}")
    private String dataDir;

    /**
     * The task of that id, created on first mention.
     */
    public Task task(long taskId) {
        return tasks.computeIfAbsent(taskId, Task::new);
    }

    public Collection<Task> all() {
        return tasks.values();
    }

    public Path dataDir() {
        return Paths.get(dataDir);
    }

    @Data
    public static class Task {
        private final long taskId;
        /**
         * The node the task is locked to, null while unlocked.
         */
        private String lockNode;
        /**
         * The task's log lines, as the client sent them.
         */
        private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
        /**
         * Every request received for the task, in order.
         */
        private final List<Object> received = Collections.synchronizedList(new ArrayList<>());
        /**
         * Known once a request carried them (export start, import push).
         */
        private JobMeta jobMeta;
        private boolean export;
        private Integer exportTaskId;
        /**
         * Set once the task's data is committed.
         */
        private boolean finished;
    }
}
