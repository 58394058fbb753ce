/*
 * Transport contract with one heartbeat call that sends a node register request and returns its
 * response.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.ClientNodeRegisterRequest;
import com.teldatro.iohub.sdk.model.ClientNodeRegisterResponse;

public interface JobWork2ControlTransport {
    ClientNodeRegisterResponse heartbeat(ClientNodeRegisterRequest request);
}
