package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.RenderTaskModel;
import com.teldatro.iohub.sdk.model.TaskLockRequest;
import com.teldatro.iohub.sdk.model.TaskLockResponse;
import com.teldatro.iohub.sdk.model.TaskLogRequest;
import com.teldatro.iohub.sdk.model.TaskModel;
import com.teldatro.iohub.sdk.model.instream.ReadJobAssignWorkRequest;
import com.teldatro.iohub.sdk.model.instream.ReadJobAssignWorkResponse;
import com.teldatro.iohub.sdk.model.instream.ReadJobStartRequest;
import com.teldatro.iohub.sdk.model.outstream.RenderJobAssignWorkRequest;
import com.teldatro.iohub.sdk.model.outstream.RenderJobAssignWorkResponse;
import com.teldatro.iohub.sdk.model.outstream.RenderJobStartRequest;

/**
 * The calls this client makes to iohub-control.
 */
public interface Client2ControlTransport {

    /**
     * Asks control to grant the task to this node.
     */
    TaskLockResponse lockClient(TaskLockRequest taskLockRequest);

    /**
     * Sends a batch of a task's log lines.
     */
    void taskLog(TaskLogRequest taskLogRequest);

    ReadJobAssignWorkResponse assignWorkReadJob(ReadJobAssignWorkRequest readJobAssignWorkRequest);

    /**
     * Starts a read job of the uri: its task (task id, job meta, job hint), null when control refused it.
     */
    TaskModel startReadJob(ReadJobStartRequest readJobStartRequest);

    /**
     * Starts a render job: its render task (task id, job meta, job hint), null when control refused it.
     */
    RenderTaskModel startRenderJob(RenderJobStartRequest renderJobStartRequest);

    /**
     * Asks control for the worker that renders the job's data.
     */
    RenderJobAssignWorkResponse assignWorkRenderJob(RenderJobAssignWorkRequest renderJobAssignWorkRequest);
}
