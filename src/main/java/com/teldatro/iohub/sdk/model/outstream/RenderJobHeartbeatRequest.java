/*
 * Lombok data bean holding a client app, client node, work node, URI and task id.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class RenderJobHeartbeatRequest implements Model {
    private String clientApp;
    private String clientNode;
    private String workNode;
    private String uri;
    private long taskId;
}
