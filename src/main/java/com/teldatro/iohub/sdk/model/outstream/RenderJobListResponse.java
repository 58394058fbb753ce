/*
 * Pairs a primitive int task count with a single RenderJobTask reference, which stays null until
 * set.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.iohub.sdk.model.RenderJobTask;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class RenderJobListResponse implements Model {

    private int taskCount;

    private RenderJobTask renderJobTask;

}
