/*
 * Adapts the shared kernel job log to this SDK's JobLog type, tying each log to a transport, a
 * trace id and a task id, with this process's node id.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.kernel.shared.vclient.ClientNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobLogImpl extends com.teldatro.kernel.shared.vclient.JobLogImpl implements JobLog {

    private static final Logger log = LoggerFactory.getLogger(JobLogImpl.class);

    public JobLogImpl(Client2ControlTransport jobClient2ControlTransport, String traceId, long taskId) {
        super(jobLogExecutor, jobClient2ControlTransport, traceId, taskId, ClientNode.UUID_STR);
    }
}
