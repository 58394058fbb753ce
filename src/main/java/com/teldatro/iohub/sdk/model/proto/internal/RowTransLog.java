package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.kernel.shared.DBOpeException;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

/**
 * Extends Closeable, so callers should close instances, for example with try-with-resources.
 */
public interface RowTransLog extends Closeable {

    /**
     * fsync transaction data to disk.
     *
     * @throws DBOpeException
     */
    void fsync() throws DBOpeException;

    /**
     * append transaction log.
     *
     * @param rowData     transaction rowData
     */
    void append(Map<String, Object> rowData);

    /**
     * transaction log batching.
     *
     * @param rowDataList list of rowData
     */
    void append(List<Map<String, Object>> rowDataList);

    /**
     * disk size of current transaction logs.
     */
    long byteSize();

    /**
     * capture the commited logs.
     *
     * @param adviseRowCount  count of advising logs.
     */
    List<Map<String, Object>> capture(int adviseRowCount);
}
