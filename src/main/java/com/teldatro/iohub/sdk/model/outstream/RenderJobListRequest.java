/*
 * Holds two primitive int fields, from and size, which read as zero until set.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class RenderJobListRequest implements Model {

    private int from;

    private int size;

}
