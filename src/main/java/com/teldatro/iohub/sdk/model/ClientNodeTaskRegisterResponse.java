package com.teldatro.iohub.sdk.model;

/**
 * Answer to a task heartbeat (ClientNodeTaskRegisterRequest); adds nothing to ClientNodeRegisterResponse.
 */
public class ClientNodeTaskRegisterResponse extends ClientNodeRegisterResponse {
}
