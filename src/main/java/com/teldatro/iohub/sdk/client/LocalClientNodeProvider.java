package com.teldatro.iohub.sdk.client;

import com.teldatro.kernel.shared.vclient.ClientNode;

public class LocalClientNodeProvider implements ClientNodeProvider {

    /**
     * A single shared node for local runs. It uses a loopback address and port 80, and takes its
     * app and servlet path from the process UUID.
     */
    static final ClientNode.ClientNodeImpl clientNode = new ClientNode.ClientNodeImpl();

    static {
        clientNode.setApp("local-" + ClientNode.UUID_STR);
        clientNode.setNode(ClientNode.UUID_STR);
        clientNode.setIp("127.0.0.1");
        clientNode.setPort(80);
        clientNode.setServletPath("local-" + ClientNode.UUID_STR);
    }

    @Override
    public ClientNode clientNode() {
        return clientNode;
    }
}
