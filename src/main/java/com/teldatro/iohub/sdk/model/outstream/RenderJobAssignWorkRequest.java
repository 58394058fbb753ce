/*
 * Lombok data bean pairing a client app and node with a URI, task id and test flag.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class RenderJobAssignWorkRequest implements Model {
    private String clientApp;
    private String clientNode;
    private String uri;
    private long taskId;
    private boolean test;
}
