package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.Segment;

import java.util.Map;

/**
 * A readable segment of rows
 */
public interface ReadableSegment {
    /**
     * Returns name of handle segment
     *
     * @return segment name
     */
    String name();
    /**
     * Gets row data by row number
     *
     * @param row Row number
     * @return map of row data, key is column name value is column data
     */
    Map<String, Object> getRow(int row);

    /**
     * Returns row number.
     *
     * @return the row number
     */
    int rowCount();
    /**
     * Returns the Segment.Header associated with the readable segment.
     * @return the Segment.Header associated with the readable segment
     */
    Segment.Header header();
}
