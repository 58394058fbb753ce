/*
 * Response wrapping a list of render task models; the list is null until set.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;

@Data
public class WaitingRenderTaskListResponse implements Model {
    private List<RenderTaskModel> renderTaskModelList;
}
