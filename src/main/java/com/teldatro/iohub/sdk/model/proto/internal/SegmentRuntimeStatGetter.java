/*
 * Lets an object expose its SegmentRuntimeStat through one accessor.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

public interface SegmentRuntimeStatGetter {
    SegmentRuntimeStat segmentRuntimeStat();
}
