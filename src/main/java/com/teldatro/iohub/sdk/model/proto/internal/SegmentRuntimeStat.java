/*
 * Segment runtime stats, mostly exposed as same-named setter and getter pairs: rendered rows, UTC
 * start and end millis, range-merge flag and count, last row and file bytes.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

public interface SegmentRuntimeStat {

    void completedRenderRowCount(int renderCount);

    int completedRenderRowCount();

    void startMs(long utcMillis);

    long startMs();

    void endMs(long utcMillis);

    long endMs();

    boolean rangeMerge();

    void rangeMerge(boolean marker);

    void lastRowNum(int segmentRows);

    int lastRowNum();

    long incrementRangeMergeCount();

    long rangeMergeCount();

    long fileByteSize();

    void fileByteSize(long byteSize);
}
