/*
 * Lombok generates accessors, equals, hashCode and toString for these fields; nothing here keeps
 * the four boolean render flags mutually exclusive.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class RenderJobHeartbeatResponse implements Model {

    private boolean success;

    private String desc;

    private boolean rendering;

    private boolean renderCompleted;

    private boolean renderCancelled;

    private boolean renderError;

    private String renderErrorDesc;

    private String outFileUrl;

}
