// Stand-in for the read-job and render-job calls of iohub-control (not rebuilt here): control starts the jobs and
// assigns this server as their worker.
package com.teldatro.iohub.standin;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.RenderTaskModel;
import com.teldatro.iohub.sdk.model.TaskModel;
import com.teldatro.iohub.sdk.model.instream.ReadJobAssignWorkRequest;
import com.teldatro.iohub.sdk.model.instream.ReadJobAssignWorkResponse;
import com.teldatro.iohub.sdk.model.instream.ReadJobStartRequest;
import com.teldatro.iohub.sdk.model.outstream.RenderJobAssignWorkRequest;
import com.teldatro.iohub.sdk.model.outstream.RenderJobAssignWorkResponse;
import com.teldatro.iohub.sdk.model.outstream.RenderJobStartRequest;
import com.teldatro.kernel.shared.JSONAccessor;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Control starts a read job (a task id and a job meta of the uri) or a render job (a task id) and assigns this
 * server as the job's worker; the worker's side (upload and read heartbeats, data push, commit and render
 * heartbeats) is {@link StandInWork}'s.
 */
@RestController
public class StandInJobs {

    private final StandInTasks tasks;

    /**
     * Job task ids, in a range apart from the stand-in's other task ids.
     */
    private final AtomicLong jobTaskIds = new AtomicLong(System.currentTimeMillis() * 1000);

    public StandInJobs(StandInTasks tasks) {
        this.tasks = tasks;
    }

    @PostMapping(value = "/iohub-control/readJob/start", produces = MediaType.APPLICATION_JSON_VALUE)
    public String readJobStart(@RequestBody String body) {
        final ReadJobStartRequest request = JSONAccessor.impl().read(body, ReadJobStartRequest.class);
        final JobMeta jobMeta = new JobMeta();
        jobMeta.setUri(request.getUri());
        final TaskModel taskModel = new TaskModel();
        taskModel.setJobTaskId(jobTaskIds.incrementAndGet());
        taskModel.setUri(request.getUri());
        taskModel.setClientApp(request.getClientApp());
        taskModel.setClientNode(request.getClientNode());
        taskModel.setJobMeta(jobMeta);
        final StandInTasks.Task task = tasks.task(taskModel.getJobTaskId());
        task.getReceived().add(request);
        task.setJobMeta(jobMeta);
        return JSONAccessor.impl().format(taskModel);
    }

    @PostMapping(value = "/iohub-control/readJob/assignWork", produces = MediaType.APPLICATION_JSON_VALUE)
    public String readJobAssignWork(@RequestBody String body, HttpServletRequest http) {
        final ReadJobAssignWorkRequest request = JSONAccessor.impl().read(body, ReadJobAssignWorkRequest.class);
        tasks.task(request.getTaskId()).getReceived().add(request);
        final ReadJobAssignWorkResponse response = new ReadJobAssignWorkResponse();
        response.setSuccess(true);
        response.setWorker(self(http));
        return JSONAccessor.impl().format(response);
    }

    @PostMapping(value = "/iohub-control/renderJob/start", produces = MediaType.APPLICATION_JSON_VALUE)
    public String renderJobStart(@RequestBody String body) {
        final RenderJobStartRequest request = JSONAccessor.impl().read(body, RenderJobStartRequest.class);
        final RenderTaskModel renderTaskModel = new RenderTaskModel();
        renderTaskModel.setTaskId(jobTaskIds.incrementAndGet());
        renderTaskModel.setClientNode(request.getClientNode());
        renderTaskModel.setStart(LocalDateTime.now().withNano(0));
        renderTaskModel.setJobMeta(new JobMeta());
        final StandInTasks.Task task = tasks.task(renderTaskModel.getTaskId());
        task.getReceived().add(request);
        task.setExport(true);
        return JSONAccessor.impl().format(renderTaskModel);
    }

    @PostMapping(value = "/iohub-control/renderJob/assignWork", produces = MediaType.APPLICATION_JSON_VALUE)
    public String renderJobAssignWork(@RequestBody String body, HttpServletRequest http) {
        final RenderJobAssignWorkRequest request = JSONAccessor.impl().read(body, RenderJobAssignWorkRequest.class);
        tasks.task(request.getTaskId()).getReceived().add(request);
        final RenderJobAssignWorkResponse response = new RenderJobAssignWorkResponse();
        response.setSuccess(true);
        response.setWorker(self(http));
        return JSONAccessor.impl().format(response);
    }

    /**
     * This server as a worker: the address and port the request came in on, under /iohub-work.
     */
    private static AppNode self(HttpServletRequest http) {
        final AppNode worker = new AppNode();
        worker.setApp("iohub-work");
        worker.setNode("standin-work");
        worker.setIp(http.getLocalAddr());
        worker.setPort(http.getLocalPort());
        worker.setServletPath("iohub-work");
        return worker;
    }
}
