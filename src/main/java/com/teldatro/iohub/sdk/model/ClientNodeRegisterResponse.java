package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * Answer to a node register / heartbeat.
 */
@Data
public class ClientNodeRegisterResponse implements Model {
    private boolean success;
}
