package com.teldatro.iohub.sdk.client;

import com.teldatro.kernel.shared.vclient.ClientNode;

/**
 * Gives the node this client runs as.
 */
public interface ClientNodeProvider {

    ClientNode clientNode();
}
