package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * A node's register / heartbeat: who it is and which SDK build it runs.
 */
@Data
public class ClientNodeRegisterRequest implements Model {
    private String app;
    private String node;
    private int version;
    private int minVersion;
    private int patch;
    /**
     * Build time of the SDK, epoch millis (IO.BUILD_TIME).
     */
    private long bt;
}
