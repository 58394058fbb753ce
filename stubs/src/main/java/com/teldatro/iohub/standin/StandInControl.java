// Stand-in for iohub-control (not rebuilt here): answers the SDK's calls to control from the tasks the stand-in holds.
package com.teldatro.iohub.standin;

import com.teldatro.iohub.sdk.model.ClientConfigRequest;
import com.teldatro.iohub.sdk.model.ClientConfigResponse;
import com.teldatro.iohub.sdk.model.TaskLockRequest;
import com.teldatro.iohub.sdk.model.TaskLockResponse;
import com.teldatro.iohub.sdk.model.TaskLogRequest;
import com.teldatro.module.shared.BaseResult;

import jakarta.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Control's side: task lock, task log lines, the client's control-config, and the IOHubApi calls.
 */
@RestController
public class StandInControl {

    private static final Logger log = LoggerFactory.getLogger(StandInControl.class);

    private final StandInTasks tasks;

    public StandInControl(StandInTasks tasks) {
        this.tasks = tasks;
    }

    /**
     * Grants the task to the asking node unless another node holds it.
     */
    @PostMapping("/iohub-control/jobClient/lock")
    public TaskLockResponse lock(@RequestBody TaskLockRequest request) {
        final StandInTasks.Task task = tasks.task(request.getTaskId());
        task.getReceived().add(request);
        final TaskLockResponse response = new TaskLockResponse();
        synchronized (task) {
            if (task.getLockNode() == null || task.getLockNode().equals(request.getNode())) {
                task.setLockNode(request.getNode());
                response.setSuccess(true);
            }
        }
        return response;
    }

    @PostMapping("/iohub-control/jobClient/taskLog")
    public void taskLog(@RequestBody TaskLogRequest request) {
        if (request.getLogList() != null) {
            request.getLogList().forEach(line -> log.info("task {} log: {}", request.getTaskId(), line));
            tasks.task(request.getTaskId()).getLogs().addAll(request.getLogList());
        }
    }

    /**
     * Control's address for the client: the address and port this request came in on.
     */
    @PostMapping("/iohub-control/jobClient/control-config")
    public ClientConfigResponse controlConfig(@RequestBody ClientConfigRequest request, HttpServletRequest http) {
        log.info("control-config asked by {} / {}", request.getApp(), request.getNode());
        final ClientConfigResponse response = new ClientConfigResponse();
        response.setControlIp(http.getLocalAddr());
        response.setControlPort(http.getLocalPort());
        response.setControlUiPort(http.getLocalPort());
        return response;
    }

    /**
     * Gives back the id of the held export task of that export task id.
     */
    @PostMapping("/iohub-control/export/retryExportTask")
    public BaseResult<Long> retryExportTask(@RequestParam("taskId") Integer taskId) {
        return tasks.all().stream()
                .filter(task -> task.isExport() && taskId.equals(task.getExportTaskId()))
                .findFirst()
                .map(task -> BaseResult.success(task.getTaskId()))
                .orElseGet(() -> BaseResult.error(null, "cannot find export task: " + taskId));
    }

    /**
     * True when an export task of that module and task type is held.
     */
    @PostMapping("/iohub-control/export/exists")
    public BaseResult<Boolean> exists(@RequestParam("moduleType") Integer moduleType,
                                      @RequestParam("taskType") Integer taskType) {
        return BaseResult.success(tasks.all().stream()
                .anyMatch(task -> task.isExport() && ofType(task, moduleType, taskType)));
    }

    /**
     * An export is refused while an unfinished export task of that module and task type is held.
     */
    @PostMapping("/iohub-control/export/checkIfReject")
    public BaseResult<Boolean> checkIfReject(@RequestParam("moduleType") Integer moduleType,
                                             @RequestParam("taskType") Integer taskType) {
        return BaseResult.success(tasks.all().stream()
                .anyMatch(task -> task.isExport() && !task.isFinished() && ofType(task, moduleType, taskType)));
    }

    /**
     * An import is refused while an unfinished import task of that module and task type is held.
     */
    @PostMapping("/iohub-control/import/checkIfReject")
    public BaseResult<Boolean> checkImportIfReject(@RequestParam("moduleType") Integer moduleType,
                                                   @RequestParam("taskType") Integer taskType) {
        return BaseResult.success(tasks.all().stream()
                .anyMatch(task -> !task.isExport() && !task.isFinished() && ofType(task, moduleType, taskType)));
    }

    private static boolean ofType(StandInTasks.Task task, Integer moduleType, Integer taskType) {
        return task.getJobMeta() != null
                && task.getJobMeta().getModuleType() == moduleType
                && task.getJobMeta().getTaskType() == taskType;
    }
}
