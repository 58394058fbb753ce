package com.teldatro.iohub.sdk.client.outstream;

import com.teldatro.iohub.sdk.client.Client2ControlTransport;
import com.teldatro.iohub.sdk.client.IOHubClientActive;

/**
 * Gives render jobs: test jobs through the instant (test) control, other jobs through the host's control. The SDK
 * configuration creates the one instance, which hands the host's control to the static {@link #newJob(boolean)}.
 */
@IOHubClientActive
public class RenderJobManager {

    private static volatile ConfiguredRenderJobFactory configuredRenderJobFactory;

    public RenderJobManager(Client2ControlTransport client2ControlTransport) {
        configuredRenderJobFactory = new ConfiguredRenderJobFactory(client2ControlTransport, false);
    }

    public static RenderJob newJob(boolean test) {
        if (test) {
            return new InstantRenderJobFactory().newJob();
        }
        if (configuredRenderJobFactory == null) {
            throw new IllegalStateException("the SDK is not started: no control for render jobs");
        }
        return configuredRenderJobFactory.newJob();
    }
}
