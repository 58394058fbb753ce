/*
 * Three string fields with Lombok-generated accessors; each stays null until set, since nothing
 * initializes them.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class RenderJobStartRequest implements Model {

    private String clientApp;

    private String clientNode;

    private String uri;

}
