/*
 * Holds a segment's remark text; remark(String) and the Lombok setter both write this one field.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

/**
 * Remark text of a segment.
 */
@Data
public class RemarkImpl implements Segment.Remark, Model {
    private String remark;

    @Override
    public void remark(String remark) {
        // Overwrites any earlier remark; null is kept as given.
        this.remark = remark;
    }

    @Override
    public String remark() {
        return remark;
    }
}
