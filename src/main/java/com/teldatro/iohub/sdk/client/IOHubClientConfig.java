package com.teldatro.iohub.sdk.client;

import com.teldatro.kernel.shared.Config;

/**
 * The client's settings.
 */
public class IOHubClientConfig {

    /**
     * The folder the NFS store writes under, from iohub.client.io.nfsPath.
     */
    public String nfsPath() {
        return Config.ConfigPriority.option().getString("iohub.client.io.nfsPath", null);
    }
}
