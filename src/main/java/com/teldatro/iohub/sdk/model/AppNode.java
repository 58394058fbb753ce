package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * An application node: its app and node names, and where its HTTP service listens.
 */
@Data
public class AppNode implements Model {
    private String app;
    private String node;
    private String ip;
    private int port;
    private int fileChannelPort;
    /**
     * Context path of the node's servlet, without slashes, e.g. "iohub-work".
     */
    private String servletPath;
}
