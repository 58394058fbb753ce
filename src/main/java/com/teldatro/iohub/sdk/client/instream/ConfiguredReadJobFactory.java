package com.teldatro.iohub.sdk.client.instream;

import com.teldatro.iohub.sdk.client.Client2ControlTransport;
import com.teldatro.iohub.sdk.client.IOHubClientConfig;
import com.teldatro.iohub.sdk.client.LocalClientNodeProvider;
import com.teldatro.iohub.sdk.model.TaskModel;
import com.teldatro.iohub.sdk.model.instream.ReadJobStartRequest;
import com.teldatro.kernel.shared.vclient.ClientNode;

/**
 * Creates read jobs through the given control: control starts the job of a uri (task id, job meta, job hint).
 * test marks the jobs as test jobs when control assigns their worker.
 */
public class ConfiguredReadJobFactory {

    private final Client2ControlTransport client2ControlTransport;
    private final boolean test;

    public ConfiguredReadJobFactory(Client2ControlTransport client2ControlTransport, boolean test) {
        this.client2ControlTransport = client2ControlTransport;
        this.test = test;
    }

    /**
     * A read job of the uri, started at control; IllegalArgumentException when control does not start it.
     */
    public ReadJob newJob(String uri) {
        ClientNode clientNode = new LocalClientNodeProvider().clientNode();

        ReadJobStartRequest readJobStartRequest = new ReadJobStartRequest();
        readJobStartRequest.setClientApp(clientNode.app());
        readJobStartRequest.setClientNode(clientNode.node());
        readJobStartRequest.setUri(uri);

        TaskModel taskModel = client2ControlTransport.startReadJob(readJobStartRequest);
        if (taskModel == null) {
            throw new IllegalArgumentException("cannot start read job: " + uri);
        }
        return new ReadJobImpl(taskModel.getJobTaskId(), uri,
                taskModel.getJobMeta() != null && taskModel.getJobMeta().isNfs(),
                taskModel.getJobMeta(), taskModel.getJobHint(),
                new IOHubClientConfig(), client2ControlTransport, clientNode, test);
    }
}
