package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * Asks iohub-control for the client's control config; answered by ClientConfigResponse.
 */
@Data
public class ClientConfigRequest implements Model {
    private String app;
    private String node;
}
