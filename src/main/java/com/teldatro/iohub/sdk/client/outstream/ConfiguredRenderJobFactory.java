package com.teldatro.iohub.sdk.client.outstream;

import com.teldatro.iohub.sdk.client.Client2ControlTransport;
import com.teldatro.iohub.sdk.client.LocalClientNodeProvider;
import com.teldatro.iohub.sdk.model.RenderTaskModel;
import com.teldatro.iohub.sdk.model.outstream.RenderJobStartRequest;
import com.teldatro.kernel.shared.vclient.ClientNode;

/**
 * Creates render jobs through the given control: control starts each job (task id, job meta). test marks the
 * jobs as test jobs when control assigns their worker.
 */
public class ConfiguredRenderJobFactory {

    private final Client2ControlTransport client2ControlTransport;
    private final boolean test;

    public ConfiguredRenderJobFactory(Client2ControlTransport client2ControlTransport, boolean test) {
        this.client2ControlTransport = client2ControlTransport;
        this.test = test;
    }

    /**
     * A render job started at control; IllegalArgumentException when control does not start it.
     */
    public RenderJob newJob() {
        ClientNode clientNode = new LocalClientNodeProvider().clientNode();

        RenderJobStartRequest renderJobStartRequest = new RenderJobStartRequest();
        renderJobStartRequest.setClientApp(clientNode.app());
        renderJobStartRequest.setClientNode(clientNode.node());

        RenderTaskModel renderTaskModel = client2ControlTransport.startRenderJob(renderJobStartRequest);
        if (renderTaskModel == null) {
            throw new IllegalArgumentException("cannot start render job");
        }
        return new RenderJobImpl(renderTaskModel.getTaskId(), renderTaskModel.getJobMeta(),
                client2ControlTransport, clientNode, test);
    }
}
