package com.teldatro.iohub.sdk.model.proto;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.Map;

/**
 * One row of a preview block; rowId comes from PreviewDef.rowId.
 */
@Data
public class PreviewRow implements Model {
    private String rowId;
    private Map<String, Object> data;
}
