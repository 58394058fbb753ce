package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.DataExistStrategy;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * Import settings sent by control with the task; they become the flow's ImportPreDefConf.
 */
@Data
public class ImportPreDefParam implements Model {
    private DataExistStrategy dataExistStrategy;
}
