/*
 * Seeds three task records through hold, then checks each IOHubApi answer against them, keyed by
 * module type 71 and a task type.
 */
package com.teldatro.iohub.example;

import com.teldatro.iohub.control.sdk.IOHubApi;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.standin.StandInTasks;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Each IOHubApi call, through the bean the SDK registers, is answered by the stand-in control from the tasks it
 * holds.
 */
class IOHubApiTest extends StandInSupport {

    @Autowired
    private IOHubApi ioHubApi;

    @Test
    void answersFromHeldTasks() {
        // Type 2 is finished, so exists and checkImportIfReject are false for it, while the
        // unfinished type 3 import rejects. retryExportTask maps export task id 501 back to 7101,
        // and the unheld 502 gives null.
        hold(7101, true, 501, 71, 1, false);
        hold(7102, false, null, 71, 2, true);
        hold(7103, false, null, 71, 3, false);

        assertThat(ioHubApi.exists(71, 1).getData()).isTrue();
        assertThat(ioHubApi.exists(71, 2).getData()).isFalse();
        assertThat(ioHubApi.checkIfReject(71, 1).getData()).isTrue();
        assertThat(ioHubApi.checkIfReject(71, 9).getData()).isFalse();
        assertThat(ioHubApi.checkImportIfReject(71, 2).getData()).isFalse();
        assertThat(ioHubApi.checkImportIfReject(71, 3).getData()).isTrue();
        assertThat(ioHubApi.retryExportTask(501).getData()).isEqualTo(7101L);
        assertThat(ioHubApi.retryExportTask(502).getData()).isNull();
    }

    private static void hold(long taskId, boolean export, Integer exportTaskId, int moduleType, int taskType,
                             boolean finished) {
        final JobMeta jobMeta = new JobMeta();
        jobMeta.setModuleType(moduleType);
        jobMeta.setTaskType(taskType);
        // Changes the record that tasks().task(taskId) returns in place, so nothing is stored
        // back.
        final StandInTasks.Task task = tasks().task(taskId);
        task.setJobMeta(jobMeta);
        task.setExport(export);
        task.setExportTaskId(exportTaskId);
        task.setFinished(finished);
    }
}
