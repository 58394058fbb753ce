/*
 * Answer to an export data push, carrying only a success flag.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ExportPushDataResponse implements Model {
    private boolean success;
}
