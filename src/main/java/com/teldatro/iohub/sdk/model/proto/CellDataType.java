package com.teldatro.iohub.sdk.model.proto;

/**
 * Data type of a column. NONE means not given; HeaderImpl.all then derives it from the java type.
 */
public enum CellDataType {
    NONE, STRING, NUMERIC, BOOLEAN
}
